/*
 * Sent by a selection menu (SelectionDialog and its subclasses) to its listeners after its pop-up
 * has been hidden, chosen from or not; a choice is sent before it.
 */
package com.cm55.gs.swt.menu;

public class MenuHideEvent {
}
