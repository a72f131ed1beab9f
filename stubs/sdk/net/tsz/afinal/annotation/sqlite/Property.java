/*
 * Stand-in for the afinal ORM (net.tsz.afinal), written for this project from the app's callers.
 * Marks a stored field; fields of simple types are stored without it too.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
	/** Column name; empty means the field's name. */
	String column() default "";
}
