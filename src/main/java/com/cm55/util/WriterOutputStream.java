/*
 * Adapts a Writer to an OutputStream. Written bytes go into an in-process pipe, and the other end
 * of the pipe is read through an InputStreamReader in the default charset. Each decoded character
 * is then written to the target. Both writing and draining happen on the caller's thread inside
 * write. close ends the stream and drains whatever is left, so the last characters reach the
 * target only through close.
 */
package com.cm55.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * Writerに出力するOutputStream。
 * 
 * 書き込まれたバイト列をパイプ経由で文字に変換し、Writerに出力する。
 *
 */
public class WriterOutputStream extends OutputStream {

  private final int PIPE_SIZE = 1024;
  private final int HALF_SIZE = PIPE_SIZE / 2;

  /** 実際の出力先Writer */
  private final Writer target;

  /** OutputStreamとしての出力先（つまり入力元） */
  private final PipedOutputStream pipeOut;
  /** OutputStreamとしての入力元（つまり出力先）をReader化したもの */
  private final Reader pipeReader;

  /** 文字の区切りを判定するためのデコーダ（pipeReaderと同じデフォルト文字セット） */
  private final CharsetDecoder boundaryDecoder = Charset.defaultCharset().newDecoder()
      .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
  /** まだ文字として完結していないバイト列 */
  private byte[] pending = new byte[0];

  /**
   * インスタンス化
   * @param extWriter OutputStream化したいWriter
   * @throws IOException
   */
  public WriterOutputStream(Writer extWriter) throws IOException {
    this.target = extWriter;
    pipeOut = new PipedOutputStream();
    PipedInputStream pipeInput = new PipedInputStream(pipeOut);
    pipeReader = new InputStreamReader(pipeInput);
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      // At most half of the pipe's size goes in at once, then the reader drains what it can, so
      // the same thread that fills the pipe empties it before the next chunk.
      int thisTime = Math.min(len, HALF_SIZE);
      
      writeComplete(b, off, thisTime);
      off += thisTime;
      len -= thisTime;
      // ready() only reports characters that can be read without blocking. Bytes of a character
      // not yet complete are held back from the pipe until more arrive or close is called.
      while (pipeReader.ready()) {
        int c = pipeReader.read();
        if (c < 0)
          break;
        target.write(c);
      }
    }
  }

  private void writeComplete(byte[] b, int off, int len) throws IOException {
    byte[] all = new byte[pending.length + len];
    System.arraycopy(pending, 0, all, 0, pending.length);
    System.arraycopy(b, off, all, pending.length, len);
    ByteBuffer in = ByteBuffer.wrap(all);
    CharBuffer out = CharBuffer.allocate((int) (all.length * boundaryDecoder.maxCharsPerByte()) + 2);
    boundaryDecoder.decode(in, out, false);
    pipeOut.write(all, 0, in.position());
    pending = Arrays.copyOfRange(all, in.position(), all.length);
  }

  @Override
  public void flush() throws IOException {
    // Flushes the pipe end only; characters reach target only in write and close.
    pipeOut.flush();
  }

  /**
   * OutputStreamが閉じられたこと<br>
   * つまりOutputStream直接書き込み処理が終わったことを意味する。<br>
   * それ以後の出力はない。 内部パイプを全て吐き出して終了
   */
  @Override
  public void close() throws IOException {
    // Closing the writing end makes read return -1 once the pipe is empty, which ends the loop.
    pipeOut.write(pending);
    pending = new byte[0];
    pipeOut.close();
    while (true) {
      int c = pipeReader.read();
      if (c < 0)
        break;
      target.write(c);
    }
  }

  /**
   * このクラスの動作確認用。
   */
  public static void main(String[] args) throws IOException {

    // Writerを出力先にする
    System.out.println("hello");
    Writer writer = new Writer() {
      @Override
      public void write(char[] cbuf, int off, int len) {
        System.err.println(new String(cbuf, off, len));
      }
      @Override
      public void flush() {
      }
      @Override
      public void close() {
      }
    };

    OutputStream out = new WriterOutputStream(writer);
    // The PrintStream encodes with the default charset, the same one the reader decodes with, so
    // the Japanese text arrives intact. The hello printed above still went to the real standard
    // output.
    System.setOut(new PrintStream(out, true));
    System.out.print("東京都特許許可局");

  }
}
