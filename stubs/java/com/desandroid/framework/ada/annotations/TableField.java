/*
 * Stand-in for the ADA framework's @TableField annotation: maps an entity field to a column.
 * Every field the app maps is text, so datatype is kept only as the callers write it.
 */
package com.desandroid.framework.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
	String name();

	int datatype();
}
