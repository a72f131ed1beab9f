/*
 * Stand-in for the afinal ORM (net.tsz.afinal), written for this project from the app's callers.
 * Marks the primary-key field; an int or long id is an autoincrement key.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
	/** Column name; empty means the field's name. */
	String column() default "";
}
