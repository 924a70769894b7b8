package com.cm55.ui;

/**
 * A progress control with a settable maximum and a readable current value.
 */
public interface ProgressBar2 extends Control2 {

  ProgressBar2 setMaximum(int max);

  int getValue();
  
}
