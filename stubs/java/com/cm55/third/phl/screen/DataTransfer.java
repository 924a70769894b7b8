// Stand-in for the handheld terminal emulator: runs a PhlProgram in the plain form of this
// stand-in on a thread, drawing into the ScreenBuffer and taking keys from the KeyboardState.
// Its data files live in memory; Q1 asks the host for files to load (onDownloadRequest) and Q2
// hands each file to the host (onUploadRequest). It does not pretend to be the real device.
// Written from the project's callers.
package com.cm55.third.phl.screen;

import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.PhlDefs.CompareOp;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.Register;
import com.cm55.third.sjis.PhlProgram;
import com.cm55.third.sjis.PhlProgram.Instruction;
import com.cm55.third.sjis.SymbolName;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataTransfer {

  /** ホストとやりとりするファイルの組 */
  public static class TransferFile {
    public boolean cancelled;
    private final List<String> names = new ArrayList<String>();
    private final List<byte[]> contents = new ArrayList<byte[]>();

    public void add(String name, byte[] bytes) {
      names.add(name);
      contents.add(bytes);
    }

    public int count() { return names.size(); }
    public String name(int i) { return names.get(i); }
    public byte[] bytes(int i) { return contents.get(i); }
  }

  protected final PhlProgram program;
  protected final KeyboardState keyboard;
  protected final ScreenBuffer screen;
  protected final ScanState scanState;

  private final SymbolName[] registers = new SymbolName[Register.values().length];
  private final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<String, ByteArrayOutputStream>();
  private final Map<String, Integer> readPositions = new LinkedHashMap<String, Integer>();
  private Thread thread;
  private volatile boolean terminated;

  public DataTransfer(PhlProgram program, KeyboardState keyboard, ScreenBuffer screen, ScanState scanState) {
    this.program = program;
    this.keyboard = keyboard;
    this.screen = screen;
    this.scanState = scanState;
  }

  public PhlProgram getProgram() {
    return program;
  }

  public void sendKey(int code) {
    keyboard.press(code);
  }

  public void start() {
    keyboard.clear();
    thread = new Thread(this::run, "PHL emulator");
    thread.setDaemon(true);
    thread.start();
  }

  public void terminate() {
    terminated = true;
    if (thread != null) thread.interrupt();
  }

  /** ホストからファイルを受取る。fileに加えられたものを読込む */
  protected void onDownloadRequest(TransferFile file) {}

  /** ホストへファイルを渡す */
  protected void onUploadRequest(TransferFile file) {}

  private void run() {
    List<Instruction> body = program.getBody();
    int pc = 0;
    try {
      while (!terminated && pc < body.size()) {
        Instruction in = body.get(pc++);
        Integer next = execute(in);
        if (next != null) pc = next;
      }
    } catch (InterruptedException ex) {
      // terminated
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      screen.writeText(0, 0, new SymbolName("ERROR " + pc), (byte)0);
    }
  }

  /** 命令を実行する。飛ぶ場合はその位置を返す */
  private Integer execute(Instruction in) throws InterruptedException {
    switch (in.opcode) {
      case Jump:
        return program.indexOfLabel(in.intAt(0));
      case CompareJump:
        if (compare(get(in.intAt(0)), CompareOp.values()[in.intAt(1)], value(in, 2))) {
          return program.indexOfLabel(in.intAt(4));
        }
        return null;
      case Assign:
        set(in.intAt(0), value(in, 1));
        return null;
      case VariableInit:
        set(in.intAt(0), new SymbolName(""));
        return null;
      case ExtractCopy: {
        SymbolName part = get(in.intAt(2)).resize(in.intAt(3) + in.intAt(4), SymbolName.SPACE).substringFrom(in.intAt(3));
        SymbolName dst = get(in.intAt(0));
        if (dst.length() < in.intAt(1) + in.intAt(4)) dst = dst.resize(in.intAt(1) + in.intAt(4), SymbolName.SPACE);
        set(in.intAt(0), dst.replaceAt(in.intAt(1), part));
        return null;
      }
      case StringShift:
        set(in.intAt(0), get(in.intAt(0)).resize(in.intAt(1), SymbolName.SPACE));
        return null;
      case DisplayString:
        screen.writeText(in.intAt(0), in.intAt(1), in.textAt(2), (byte)0);
        return null;
      case DisplayPartClear:
        screen.clearRun(in.intAt(0), in.intAt(1), in.intAt(2), (byte)0);
        return null;
      case DisplayRegister: {
        SymbolName value = get(in.intAt(2)).resize(in.intAt(3) + in.intAt(4), SymbolName.SPACE);
        screen.writeText(in.intAt(0), in.intAt(1), value.substringFrom(in.intAt(3)), (byte)0);
        return null;
      }
      case EchoedInput:
      case BarcodeInput:
        scanState.scanning = in.opcode == com.cm55.third.sjis.PhlDefs.Opcode.BarcodeInput;
        try {
          input(in.intAt(0), in.intAt(1), in.intAt(2), in.intAt(3), in.intAt(4));
        } finally {
          scanState.scanning = false;
        }
        return null;
      case ReadClock: {
        LocalDateTime now = LocalDateTime.now();
        set(in.intAt(0), new SymbolName(now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))));
        set(in.intAt(1), new SymbolName(now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
        return null;
      }
      case RecordWrite: {
        byte[] record = get(in.intAt(2)).resize(in.intAt(1), SymbolName.SPACE).getBytes();
        file(in.textAt(0).toString()).write(record, 0, record.length);
        setResult(0);
        return null;
      }
      case RecordCount:
        set(in.intAt(2), new SymbolName("" + file(in.textAt(0).toString()).size() / in.intAt(1)));
        setResult(0);
        return null;
      case RecordRead:
        readRecord(in.textAt(0).toString(), in.intAt(1), in.intAt(2), in.intAt(3));
        return null;
      case MasterSearch:
        search(in);
        return null;
      default:
        return null;
    }
  }

  /** 入力。ENTで確定、特殊キーではRSLTにそのキーの特殊キー中の順番（1から）を入れる */
  private void input(int y, int x, int register, int size, int specialBits) throws InterruptedException {
    StringBuilder text = new StringBuilder();
    screen.clearRun(y, x, size, (byte)0);
    screen.setCursor(y, x);
    while (true) {
      int code = keyboard.take();
      PhlKey key = PhlKey.fromCode(code);
      if (key != null && (specialBits & (1 << key.ordinal())) != 0) {
        int order = Integer.bitCount(specialBits & ((1 << key.ordinal()) - 1)) + 1;
        setResult(order);
        set(Register.NUMBR.ordinal(), new SymbolName("0"));
        break;
      }
      if (key == PhlKey.ENT) {
        set(register, new SymbolName(text.toString()));
        setResult(0);
        set(Register.NUMBR.ordinal(), new SymbolName("" + text.length()));
        break;
      }
      if (key == PhlKey.Q1) { download(); continue; }
      if (key == PhlKey.Q2) { upload(); continue; }
      if (key == PhlKey.BS || key == PhlKey.CLR) {
        if (text.length() > 0) text.setLength(key == PhlKey.BS? text.length() - 1: 0);
      } else if (0x20 <= code && code < 0x7f && text.length() < size) {
        text.append((char)code);
      }
      screen.clearRun(y, x, size, (byte)0);
      screen.writeText(y, x, new SymbolName(text.toString()), (byte)0);
      screen.setCursor(y, x + Math.min(text.length(), size - 1));
    }
    screen.clearCursor();
  }

  private void download() {
    TransferFile file = new TransferFile();
    onDownloadRequest(file);
    if (file.cancelled) return;
    for (int i = 0; i < file.count(); i++) {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      content.write(file.bytes(i), 0, file.bytes(i).length);
      files.put(file.name(i), content);
      readPositions.remove(file.name(i));
    }
  }

  private void upload() {
    for (Map.Entry<String, ByteArrayOutputStream> e: files.entrySet()) {
      TransferFile file = new TransferFile();
      file.add(e.getKey(), e.getValue().toByteArray());
      onUploadRequest(file);
      if (file.cancelled) return;
    }
  }

  private void readRecord(String name, int length, int register, int position) {
    byte[] content = file(name).toByteArray();
    int count = content.length / length;
    Integer current = readPositions.get(name);
    int index;
    switch (position) {
      case 0: index = 0; break;
      case 1: index = current == null? 0: current + 1; break;
      case 2: index = current == null? -1: current - 1; break;
      default: index = count - 1;
    }
    if (index < 0 || index >= count) {
      setResult(-2);
      return;
    }
    readPositions.put(name, index);
    set(register, new SymbolName(content, index * length, length));
    setResult(0);
  }

  private void search(Instruction in) {
    String name = in.textAt(0).toString();
    int length = in.intAt(1), position = in.intAt(4), size = in.intAt(5);
    byte[] content = file(name).toByteArray();
    SymbolName key = get(in.intAt(3)).resize(size, SymbolName.SPACE);
    for (int i = 0; i + length <= content.length; i += length) {
      if (new SymbolName(content, i + position, size).equals(key)) {
        set(in.intAt(2), new SymbolName(content, i, length));
        setResult(0);
        return;
      }
    }
    setResult(-1);
  }

  private ByteArrayOutputStream file(String name) {
    return files.computeIfAbsent(name, n -> new ByteArrayOutputStream());
  }

  private Object value(Instruction in, int index) {
    switch (in.intAt(index)) {
      case Command.VALUE_REGISTER: return get(in.intAt(index + 1));
      case Command.VALUE_INT: return in.intAt(index + 1);
      default: return in.textAt(index + 1);
    }
  }

  private boolean compare(SymbolName left, CompareOp op, Object right) {
    int c;
    if (right instanceof Integer) c = Integer.compare(toInt(left), (Integer)right);
    else c = left.trim().compareTo(((SymbolName)right).trim());
    switch (op) {
      case EQ: return c == 0;
      case NE: return c != 0;
      case GT: return c > 0;
      case GE: return c >= 0;
      case LT: return c < 0;
      default: return c <= 0;
    }
  }

  private static int toInt(SymbolName s) {
    try {
      return Integer.parseInt(s.toString().trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  private SymbolName get(int register) {
    SymbolName s = registers[register];
    return s == null? new SymbolName(""): s;
  }

  private void set(int register, Object value) {
    if (value instanceof Integer) value = new SymbolName("" + value);
    registers[register] = (SymbolName)value;
  }

  private void setResult(int result) {
    set(Register.RSLT.ordinal(), new SymbolName("" + result));
  }

}
