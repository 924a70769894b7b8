/*
 * Turns a title and a body (a Command or Block) into a program image: a header holding the title
 * and every label, followed by the assembled body. compile feeds the barcode entries and then the
 * body through a Context to get a flat command list, optionally optimizes it, and numbers the
 * remaining labels from 4. writeTo assembles the body before the header, because body assembly
 * stores each label's byte offset and the header then assembles those same labels. The optimizer
 * passes edit the shared list in place.
 */
package com.cm55.third.phl.a;

import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.Command.Jump;
import com.cm55.third.sjis.Command.JumpCommand;
import com.cm55.third.sjis.Command.Label;
import com.cm55.third.sjis.Command.Title;
import com.cm55.third.sjis.PhlDefs.Opcode;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *   コマンドリストから実行可能COMファイルを生成する。
 */
public class CommandProgram {
  static private final Logger log = LoggerFactory.getLogger(CommandProgram.class);
  
  public CommandProgram(Title title, Object event) {
    this.title = title;
    this.body = event;
    // Checked only when assertions are enabled; otherwise any object is accepted here and reaches
    // Context.add in compile.
    assert event instanceof Command || event instanceof Block;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public void setBarcodes(Command.BarcodeInfo barcodes[]) { this.barcodes = barcodes; }
  
  /**
   * The stream is closed even if writeTo throws.
   */
  public void saveToFile(File f) throws IOException {
    FileOutputStream fos = new FileOutputStream(f);
    try {
      writeTo(fos);
    } finally {
      fos.close();
    }
  }
  
  /**
   * Order matters: assembleBody gives each Label its offset and copies label numbers into jumps,
   * and assembleHead then assembles the Labels. The header is still written first.
   */
  public void writeTo(OutputStream fos) throws IOException {
    ArrayList<Command> commandList = compile(true);
    byte[] body = assembleBody(commandList);
    byte[] head = assembleHead(commandList);
    fos.write(head);
    fos.write(body);
  }

  /**
   * Barcode entries are added before the body, so they come first in the list. With generate false
   * the list is left unoptimized, but labels are still numbered. For example, if labels A, B and C
   * survive optimization, they get 4, 5 and 6 in list order.
   */
  public ArrayList<Command> compile(boolean generate) {
    Context context = new Context(title.machine);
    // By default this iterates the two entries in the barcodes field. A null array from
    // setBarcodes makes this loop throw NullPointerException.
    for (Command.BarcodeInfo bi: barcodes) context.add(bi);
    
    context.add(body);
    ArrayList<Command> commandList = context.getCommands();
    
    // 初期ラベルは４を始点とする。
    int i = firstLabelNumber;
    // Optimizing before numbering means removed labels use up no numbers, so the numbers stay
    // consecutive.
    if (generate) optimize(commandList);
    
    // オプティマイズの後で必要なラベルを取得し、番号を振る
    for (Command s: commandList) {
      if (!(s instanceof Label)) continue;
      Label label = (Label)s;
      label.setNumber(i++);
    }
    return commandList;
  }
  
  private static final int firstLabelNumber = 4; 
  
  /**
   *   イベントをアセンブルする
   */
  protected byte[] assembleBody(ArrayList<Command> commandList) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BinaryWriter bw = new BinaryWriter(baos);
    for (Command s: commandList) {
      if (s instanceof Label) {
        Label l = (Label)s;
        // ラベルのアドレスを取得する
        l.setOffset(bw.getPosition());
        continue;
      }
      if (s instanceof JumpCommand) {
        JumpCommand jc = (JumpCommand)s;
        // Label numbers are set in compile, so compile must run before this method.
        jc.setTargetNumber(jc.getTarget().getNumber());
      }
      s.assemble(bw);
      bw.endCommand(s.opcode);
    }
    // 最後には１へのジャンプを設定する
    new Jump(1).assemble(bw);
    bw.endCommand(Opcode.Jump);
    return bufferToBytes(baos);
  }
  
  /**
   *   ヘッダをアセンブルする
   */
  protected byte[] assembleHead(ArrayList<Command> commandList) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BinaryWriter bw = new BinaryWriter(baos);
    // Header entries are the title, then each Label in list order, matching the numbering done in
    // compile.
    title.assemble(bw);
    bw.endCommand(title.opcode);
    for (Command s: commandList) {
      if (!(s instanceof Label)) continue;
      s.assemble(bw);
      bw.endCommand(s.opcode);
    }
    return bufferToBytes(baos);
  }
  
  private byte[] bufferToBytes(ByteArrayOutputStream baos) {
    // Closing a ByteArrayOutputStream has no effect, and any exception is ignored.
    try { baos.close(); } catch (Exception e) {}
    return baos.toByteArray();
  }
  
  /**
   * retargetJumps runs once. The three removal passes then repeat until a full round changes
   * nothing, because one removal can enable another: deleting a jump can leave its label
   * unreferenced, and deleting a label can put a jump directly before its target.
   */
  protected void optimize(ArrayList<Command> s) {
    retargetJumps(s);
    boolean finish = false;
    while (!finish) {
      finish = true;
      if (removeUnusedLabels(s)) finish = false;
      if (removeRedundantJumps(s)) finish = false;
      if (removeJumpsToNext(s)) finish = false;
    }
  }
  
  /**
   *   ジャンプの飛び先が次に評価されるものの飛び先になる場合があります。
   *   remain="1":JUMP 0:0:0:2:12       <== JUMP 0:0:0:2:13 の方がいい。
   *   remain="3": 
   *   remain="0":JUMP 0:0:0:2:13
   *   remain="0":JUMP 0:0:0:2:14
   *   remain="2":
   *   remain="0":JUMP 0:0:0:2:11       <== JUMP 0:0:0:2:12 の方がいい
   *   remain="5": 
   *   remain="0":JUMP 0:0:0:2:12
   *   remain="0":JUMP 0:0:0:2:13
   *   remain="4": MOVE 0:0:0:0:16:"RSLT"
   *   remain="0":JUMP 0:0:0:2:13
   *   remain="2":
   *   
   */
  protected boolean retargetJumps(ArrayList<Command> s) {
    // For each JumpCommand, this follows its target. It skips the run of consecutive labels there,
    // and if a plain Jump comes next it adopts that Jump's target and repeats. Otherwise it
    // settles on the last label of the run. Example: a jump to L1 where the list holds L1, L2,
    // Jump L3, and L3 is followed by a MOVE, ends up targeting L3. The visited set stops jump
    // cycles.
    boolean corrected = false;
    
    Map<Label, Integer> labelPositionMap = new HashMap<Label, Integer>();
    for (int i = 0; i < s.size(); i++) {
      Command command = s.get(i);
      if (command instanceof Label) {
        labelPositionMap.put((Label)command, i);
      }
    }
    for (Command command: s) {
      if (!(command instanceof JumpCommand)) continue;
      JumpCommand jc = (JumpCommand)command;
      Set<Label> visited = new HashSet<Label>();
      
      while (true) {
        if (!visited.add(jc.getTarget())) break;
        // The target must be in the list; otherwise the null from get fails on unboxing. Indices
        // stay valid because this method never changes the list.
        int index = labelPositionMap.get(jc.getTarget());
        int last = index;
        index++;
        while ((index < s.size()) && s.get(index) instanceof Label) {
          last = index; index++;
        }
        // Only Jump instances are chained; any other command, or the end of the list, stops the
        // walk.
        if ((s.size() <= index) || !(s.get(index) instanceof Jump)) {
          Label jumpDst = (Label)s.get(last);
          // Jumps into any label of a run settle on the same last label, so the other labels can
          // become unreferenced.
          if (jc.getTarget() != jumpDst) {
            jc.setTarget(jumpDst);
            corrected = true;
          }
          break;
        }
        Jump j = (Jump)s.get(index);
        jc.setTarget(j.getTarget());
        corrected = true;
      }
    }
    return corrected;
  }
  
  /**
   *   使われていないLabelは消す
   */
  protected boolean removeUnusedLabels(ArrayList<Command> input) {
    // Collects every JumpCommand target, then deletes the Labels not in that set. The backward
    // scan keeps unvisited indices unchanged after each removal.
    boolean removed=false;
    Set<Label> labelSet = new HashSet<Label>();
    for (Command s: input) {
      if (s instanceof JumpCommand) {
        labelSet.add(((JumpCommand)s).getTarget());
      }
    }
    int i = input.size()-1;
    while (i >= 0) {
      Command s = input.get(i);
      if ((s instanceof Label) && !labelSet.contains((Label)s)) {
        input.remove(i);
        removed=true;
      }
      i--;
    }
    return removed;
  }
  
  /**
   *   Jumpの直後に別のJumpがある場合、これは除去できる。
   */
  protected boolean removeRedundantJumps(ArrayList<Command> input) {
    // jumpAfter means the element at i+1 is a Jump. When element i is also a Jump, the later one
    // is removed. Example: A, J1, J2, J3 becomes A, J1. A label or any other command between jumps
    // resets the flag.
    boolean removed=false;
    int i = input.size()-1;
    boolean jumpAfter=false;
    while (i >= 0) {
      Command s = input.get(i);
      if ((s instanceof Jump)) {
        Jump j = (Jump)s;
        if (jumpAfter) {
          input.remove(i+1);
          removed=true;
        } else jumpAfter=true;
      } else jumpAfter=false;
      i--;
    }
    return removed;
  }
  
  /**
   *   直後のLabelへ飛ぶだけのJumpは消す
   */
  protected boolean removeJumpsToNext(ArrayList<Command> input) {
    // labelAfter is the label directly after position i, or null. With consecutive labels it ends
    // up as the first label of the run. So a Jump to L2 followed by L1, L2 is kept until L1 is
    // removed as unused in a later round of optimize.
    boolean removed=false;
    int i = input.size()-1;
    Label labelAfter = null;
    while (i >= 0) {
      Command s = input.get(i);
      if ((s instanceof Label)) {
        labelAfter = (Label)s;
      } else if ((s instanceof Jump)) {
        Jump j = (Jump)s;
        if (j.getTarget() == labelAfter) {
          input.remove(i);
          removed=true;
        }
        labelAfter = null;
      } else {
        labelAfter = null;
      }
      i--;
    }
    return removed;
  }
  
  protected String description = "";
  protected Title title;
  /**
   * Used by compile unless replaced through setBarcodes.
   */
  protected Command.BarcodeInfo barcodes[] = {
      new Command.BarcodeInfo(1),
      new Command.BarcodeInfo(2)
    };
  protected Object body;
}
