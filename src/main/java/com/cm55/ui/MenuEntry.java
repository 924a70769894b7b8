/*
 * A clickable entry (button or menu item) that dispatches a ControlRef to its receiver.
 */
package com.cm55.ui;

public interface MenuEntry extends Control2 {
}
