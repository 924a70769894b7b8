package com.cm55.ui;

/**
 * A caption-bearing element whose setCaption returns itself for chaining.
 */
public interface Label2 extends Element {

  Label2 setCaption(String caption);

}
