/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.cm55.third.marker;

public class Marker {
}
