/*
 * The digested element under the name the report elements extend; all of it is in Element2.
 */
package com.cm55.third.digester;

public abstract class BaseElement extends Element2 {
}
