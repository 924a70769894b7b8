/*
 * Marks a class whose instances DbSession.queryBean fills by field name and whose @ExternalName setters AttributeMap accepts.
 */
package com.cm55.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BeanMarker {
}
