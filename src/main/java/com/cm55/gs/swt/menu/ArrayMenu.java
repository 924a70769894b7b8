/*
 * Flat selection menu of a given array, where each item is labelled by the string supplied for it
 * or else by the object's toString.
 */
package com.cm55.gs.swt.menu;

import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class ArrayMenu<T> extends SelectionDialog<T> {

  public ArrayMenu(Shell shell, T[] objects) {
    this(shell, objects, new Converter<T,String>(String.class) {
      @Override
      public String convert(T object) {
        return object.toString();
      }
    }.toTypedArray(objects));
  }

  public ArrayMenu(Shell shell, T[] objects, String[] labels) {
    super(shell);
    // Labels are matched to objects by index, so both arrays must have the same length.
    assert labels.length == objects.length;
    addItems(createTopMenu(), objects, labels);
  }
}
