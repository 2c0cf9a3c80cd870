/*
 * Stand-in for the ADA framework's @Table annotation (the framework is not served by any
 * registry): names the SQLite table an Entity class is stored in.
 */
package com.desandroid.framework.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String name();
}
