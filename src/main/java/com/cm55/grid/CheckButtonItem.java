/*
 * Check box definition under the name some screens use; same as ButtonItem2.
 */
package com.cm55.grid;

public class CheckButtonItem extends ButtonItem2 {
  public CheckButtonItem(String name, String text, String method) {
    super(name, text, method);
  }
}
