/*
 * A control that the toolkit builds around one native component.
 */
package com.cm55.ui;

public interface Widget extends Control2 {
}
