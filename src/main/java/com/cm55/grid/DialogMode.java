/*
 * Modality of an SWT Dialog; Dialog turns it into SWT style bits.
 */
package com.cm55.grid;

public enum DialogMode {
  APPLICATION_MODAL, PRIMARY_MODAL, SYSTEM_MODAL;
}
