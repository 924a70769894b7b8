/*
 * Integer input field under the name some screens use; same as IntegerField.
 */
package com.cm55.grid;

public class NumberTextEdit extends IntegerField {
}
