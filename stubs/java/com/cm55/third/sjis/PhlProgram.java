// Stand-in for the handheld device's program loading: reads the plain byte form that
// BinaryWriter writes (a Title, the Label records of the header, then the body's commands) back
// into instructions for the simulator's stand-in emulator. Not the real device's format. Written
// from the project's callers.
package com.cm55.third.sjis;

import com.cm55.third.sjis.Command.Title;
import com.cm55.third.sjis.PhlDefs.Machine;
import com.cm55.third.sjis.PhlDefs.Opcode;
import com.cm55.third.sjis.PhlDefs.PhlFontSize;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhlProgram {

  /** 読込んだ命令。operandsはIntegerかSymbolName */
  public static class Instruction {
    public final Opcode opcode;
    public final Object[] operands;
    public final int offset;

    Instruction(Opcode opcode, Object[] operands, int offset) {
      this.opcode = opcode;
      this.operands = operands;
      this.offset = offset;
    }

    public int intAt(int i) { return (Integer)operands[i]; }
    public SymbolName textAt(int i) { return (SymbolName)operands[i]; }

    @Override public String toString() {
      StringBuilder s = new StringBuilder(opcode.name());
      for (int i = 0; i < operands.length; i++) s.append(i == 0? " ": ":").append(operands[i]);
      return s.toString();
    }
  }

  private final byte[] bytes;
  private Title title;
  private final List<Instruction> header = new ArrayList<Instruction>();
  private final List<Instruction> body = new ArrayList<Instruction>();
  /** ラベル番号から本体中のオフセット */
  private final Map<Integer, Integer> labels = new HashMap<Integer, Integer>();

  public PhlProgram(InputStream in) throws IOException {
    bytes = PhlIo.readBytes(in);
    DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
    int position = 0, bodyStart = -1;
    while (position < bytes.length) {
      int start = position;
      int op = data.readUnsignedByte();
      int count = data.readUnsignedByte();
      position += 2;
      if (op >= Opcode.values().length) throw new IOException("unknown opcode " + op + " at " + start);
      Object[] operands = new Object[count];
      for (int i = 0; i < count; i++) {
        int tag = data.readUnsignedByte();
        if (tag == 'I') {
          operands[i] = data.readInt();
          position += 5;
        } else if (tag == 'S') {
          byte[] text = new byte[data.readUnsignedShort()];
          data.readFully(text);
          operands[i] = new SymbolName(text);
          position += 3 + text.length;
        } else throw new IOException("bad operand at " + start);
      }
      Opcode opcode = Opcode.values()[op];
      if (title == null) {
        if (opcode != Opcode.Title) throw new IOException("no title");
        title = new Title(Machine.values()[(Integer)operands[0]], PhlFontSize.values()[(Integer)operands[1]],
          operands[2].toString());
        header.add(new Instruction(opcode, operands, start));
        continue;
      }
      if (bodyStart < 0 && opcode == Opcode.Label) {
        labels.put((Integer)operands[0], (Integer)operands[1]);
        header.add(new Instruction(opcode, operands, start));
        continue;
      }
      if (bodyStart < 0) bodyStart = start;
      body.add(new Instruction(opcode, operands, start - bodyStart));
    }
    if (title == null) throw new EOFException("empty program");
  }

  public Title getTitle() {
    return title;
  }

  public List<Instruction> getBody() {
    return body;
  }

  /** ラベル番号の指す命令の位置。1は先頭 */
  public int indexOfLabel(int number) {
    if (number == 1) return 0;
    Integer offset = labels.get(number);
    if (offset == null) throw new IllegalStateException("no label " + number);
    for (int i = 0; i < body.size(); i++) if (body.get(i).offset >= offset) return i;
    return body.size();
  }

  /** 読込んだバイト列そのまま */
  public void writeHtc(OutputStream out) throws IOException {
    out.write(bytes);
  }

  /** 命令を１行ずつのテキストで */
  public void writeText(OutputStream out) throws IOException {
    StringBuilder s = new StringBuilder();
    for (Instruction i: header) s.append(i).append("\r\n");
    for (Instruction i: body) s.append(i.offset).append(": ").append(i).append("\r\n");
    out.write(s.toString().getBytes(SymbolName.ENCODING));
  }
}
