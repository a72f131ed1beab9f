/*
 * Stand-in for the afinal ORM (net.tsz.afinal), written for this project from the app's callers.
 * Second name under which the app's files mark a field as not stored; FinalDb treats it like
 * Transient.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a_2 {
}
