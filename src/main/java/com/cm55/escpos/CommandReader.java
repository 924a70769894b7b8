/*
 * Splits an ESC/POS byte stream into command objects, one per readCommand call. A static trie
 * keyed by each registered class's Opcode byte sequence picks the class for a control sequence,
 * while bytes from 0x20 upward start a RawData command. readCommand marks the stream, walks the trie,
 * then resets so that the chosen constructor reads the whole sequence, opcode included.
 */
package com.cm55.escpos;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cm55.escpos.EscPos.Command2;
import com.cm55.escpos.EscPos.Opcode;

/**
 * ESC/POSコマンドリーダ
 * Inputを受け取り、次々にコマンドを読み込む
 */
public class CommandReader {
  
  private static final Logger log = Logger.forClass(CommandReader.class);

  /** コマンド種別からコマンドクラスを逆引きするための木構造 */
  private static class CommandNode {
    
    /** デフォルトのコマンドクラス */
    Class<? extends Command2> defaultClass;
    
    /**
     * 子ノードのマップ、key=data
     */
    Map<Integer, CommandNode> children = null;
    
    private CommandNode() {}

    /**
     * Consumes path from the front, one node per byte, and stores the class where path runs out,
     * which empties the caller's list; a second class with the same sequence throws.
     */
    private void insert(List<Integer> path, Class<? extends Command2> clazz) {
      if (path.size() == 0) {
        assert defaultClass==null;
        if (defaultClass!= null) throw new RuntimeException();
        defaultClass = clazz;
        return;
      }
      
      if (children == null) children = new HashMap<>();
      int key = path.remove(0);
      CommandNode subNode = children.get(key);
      if (subNode == null) {
        subNode = new CommandNode();
        children.put(key, subNode);
      }
      subNode.insert(path, clazz);
    }
    
    @Override
    public String toString() {
      return dump("", "");
    }
    
    public String dump(String indent, String selector) {
      StringBuilder buf = new StringBuilder();
      if (defaultClass == null) {
        buf.append(indent+selector+" No defaultClass"+"\n");
      } else {
        buf.append(indent+selector+" defaultClass:" + defaultClass.getSimpleName()+"\n");
      }
      if (children == null) return buf.toString();
      Integer[]keys = children.keySet().toArray(new Integer[0]);
      Arrays.sort(keys);
      for (Integer key: keys) {
        CommandNode node = children.get(key);
        buf.append(indent
            + node.dump(indent+" ", EscPos.describeByte(key)) 
            );
      }
      return buf.toString();
    }
    
    public CommandNode child(int key) {
      if (children == null) return null;
      return children.get(key);
    }
    
    public Class<? extends Command2> getDefaultClass() {return defaultClass;}
        
  }
  
  static final CommandNode rootNode = new CommandNode();
  
  static {
    // Runs once at class load, and every registered class must carry Opcode.
    for (Class<? extends Command2>clazz: EscPos.commandClasses) {
      Opcode cmdAno = clazz.getAnnotation(Opcode.class);
      List<Integer> list = new ArrayList<>();
      for (int value: cmdAno.sequence()) list.add(value);
      rootNode.insert(list, clazz);
    }
  }
  
  private final InputStream in;
  
  private EscPos commands;
  
  /**
   * 与えられたバイトイメージを読み取りコマンドを得る
   */
  public CommandReader(InputStream in) {    
    // readCommand needs mark and reset, so a stream without them is wrapped in a buffer.
    if (!in.markSupported()) in = new BufferedInputStream(in);
    this.in = in;
    commands = new EscPos();
  }
  
  /**
   * コマンドを読み込む。
   * @return コマンドを返す。無い場合はnull。
   */
  public Command2 readCommand() throws IOException {

    // All bytes read before a reset must stay within this mark limit of 10.
    in.mark(10);
    
    int c = in.read();
    if (c < 0) return null;
    
    // 通常の印字コマンド
    if (c >= 0x20) {
      in.reset();
      return commands.new RawData(in);
    }

    CommandNode node = rootNode;
    while (true) {
      
      CommandNode next = node.child(c);
      // チェーン出来ない場合はデフォルトクラスを使用する
      if (next == null) {
        Class<? extends Command2>clazz = node.getDefaultClass();
        // Example: with classes at {0x1B} and {0x1B, 0x40}, input 0x1B 0x40 0x0A walks two nodes
        // and finds no child for 0x0A. It then rewinds to 0x1B and builds the {0x1B, 0x40} class.
        in.reset();
        if (clazz == null) {
          // With no class at this node, up to 20 bytes from the start of the sequence are printed
          // and consumed, and null is returned as at end of stream.
          for (int i = 0; i < 20; i++) {
            c = in.read();
            if (c < 0) break;
            System.out.println(""+EscPos.describeByte(c));
          }
          return null;
        }
        try {
          // Each command class needs a public constructor taking the EscPos instance and the
          // stream; reflection failures surface as InternalError, while an IOException thrown by
          // the constructor is passed on as is.
          Constructor<? extends Command2>ctr= clazz.getConstructor(EscPos.class, InputStream.class);
          return ctr.newInstance(commands, in);
        } catch (InvocationTargetException ex) {
          if (ex.getCause() instanceof IOException) throw (IOException)ex.getCause();
          ex.printStackTrace();
          throw new InternalError();
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new InternalError();
        }
      }
      
      // 次のBYTEを読み込む。Streamの終わりの場合は、nullを返す
      node = next;
      
      c = in.read();
      // End of stream partway through a sequence returns null, and the bytes already read are
      // dropped.
      if (c < 0) return null;
    }
  }
  
       
}
