// Stand-in for the handheld device's format: writes commands in a plain byte form of this
// stand-in, not the real device's. Each command is its opcode's ordinal (1 byte), the operand
// count (1 byte) and the operands, each an 'I' with a 4-byte int or an 'S' with a 2-byte length
// and Shift_JIS bytes. PhlProgram reads the same form back. Written from the project's callers.
package com.cm55.third.phl.a;

import com.cm55.third.sjis.PhlDefs.Opcode;
import com.cm55.third.sjis.SymbolName;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class BinaryWriter {

  private final OutputStream out;
  private int position;
  private ByteArrayOutputStream operands = new ByteArrayOutputStream();
  private DataOutputStream data = new DataOutputStream(operands);
  private int count;

  public BinaryWriter(OutputStream out) {
    this.out = out;
  }

  /** これまでに書き込んだバイト数 */
  public int getPosition() {
    return position;
  }

  public void writeInt(int value) {
    try {
      data.writeByte('I');
      data.writeInt(value);
    } catch (IOException ex) { throw new UncheckedIOException(ex); }
    count++;
  }

  public void writeText(SymbolName text) {
    byte[] bytes = text.getBytes();
    try {
      data.writeByte('S');
      data.writeShort(bytes.length);
      data.write(bytes);
    } catch (IOException ex) { throw new UncheckedIOException(ex); }
    count++;
  }

  /** 書きためたオペランドを一つのコマンドとして出力する */
  public void endCommand(Opcode opcode) {
    byte[] body = operands.toByteArray();
    try {
      out.write(opcode.ordinal());
      out.write(count);
      out.write(body);
    } catch (IOException ex) { throw new UncheckedIOException(ex); }
    position += 2 + body.length;
    operands.reset();
    count = 0;
  }
}
