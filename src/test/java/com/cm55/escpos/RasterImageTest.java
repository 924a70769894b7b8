/*
 * RasterImage: bytes that are no image are refused with an IOException, which the receipt
 * printer's printImage catches to skip the picture and go on printing.
 */
package com.cm55.escpos;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class RasterImageTest {

  @Test public void bytesThatAreNoImageGiveAnIOException() {
    try {
      new RasterImage("not an image".getBytes());
      fail();
    } catch (IOException expected) {
    }
  }
}
