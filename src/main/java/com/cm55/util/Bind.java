/*
 * Marks a public panel field that the layout fills with the control of the same name, as Bound
 * does for DialogBuilder.
 */
package com.cm55.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bind {
}
