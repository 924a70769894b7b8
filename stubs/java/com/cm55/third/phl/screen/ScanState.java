// Stand-in for the handheld terminal emulator: whether the running program is reading a barcode
// (the simulator takes the code from the keyboard then). Written from the project's callers.
package com.cm55.third.phl.screen;

public class ScanState {
  public volatile boolean scanning;
}
