/*
 * Pairs a matched folder name with its parsed number for sorting.
 */
package com.cm55.gs.swt.anydb.dos;

class FolderSlot {

  public FolderSlot(DosRestorer owner) {
    this.owner = owner;
  }

  String name;

  int number;

  final DosRestorer owner;

}
