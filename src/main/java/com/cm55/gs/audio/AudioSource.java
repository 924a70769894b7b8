/*
 * Supplies audio data as an input stream; the byte-array variant wraps a held array.
 */
package com.cm55.gs.audio;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 音声のソース。
 */
public interface AudioSource {

  InputStream getInputStream();

  /**
   * 任意のバイト列。
   */
  static class ByteArraySource implements AudioSource {

    private byte[] bytes;

    public ByteArraySource(byte[] bytes) {
      this.bytes = bytes;
    }

    @Override
    public InputStream getInputStream() {
      // Each call returns a new stream that starts at the first byte.
      return new ByteArrayInputStream(bytes);
    }
  }
}
