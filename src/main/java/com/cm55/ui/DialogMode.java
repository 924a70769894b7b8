/*
 * A configurable window whose setters all return DialogMode, so style, modality, icon and behavior
 * can be set in one chain before calling open.
 */
package com.cm55.ui;

import java.util.EnumSet;

public interface DialogMode extends Shell2<DialogMode> {

  DialogMode setTitle(String caption);

  DialogMode setStyles(EnumSet<WindowStyle> styles);

  public enum WindowStyle {
    HAS_BORDER, CLOSE_BUTTON, HAS_TITLE, RESIZABLE, MIN_BUTTON, MAX_BUTTON;
  }

  DialogMode setModality(Modality modality);

  public enum Modality {
    APPLICATION_MODAL, PRIMARY_MODAL, SYSTEM_MODAL
  }

  DialogMode setAlwaysOnTop(boolean on);

  DialogMode setResizable(boolean resize);

  DialogMode setIcon(Picture picture);

  DialogMode setDefaults();

  DialogMode open();

}
