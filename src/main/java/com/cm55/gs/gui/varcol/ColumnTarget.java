/*
 * Runtime field annotation naming a target class, read through reflection.
 */
package com.cm55.gs.gui.varcol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColumnTarget {
	Class<?> target();
}
