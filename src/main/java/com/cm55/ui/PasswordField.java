package com.cm55.ui;

/**
 * A masked input that hands back its content as a char array instead of a String.
 */
public interface PasswordField extends Control2 {

  PasswordField setPlaceholder(String holder);
  
  char[] getPassword();
}
