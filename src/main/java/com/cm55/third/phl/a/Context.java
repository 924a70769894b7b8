/*
 * コマンド生成の場。加えられたコマンドを順に並べ、ノード（ブロック）は展開する。
 * 生成中に使うレジスタの確保と解放を受け持つ。
 */
package com.cm55.third.phl.a;

import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.PhlDefs.Machine;
import com.cm55.third.sjis.PhlDefs.Register;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

public class Context {

  public final Machine machine;

  /**
   * Commands are kept in the order they were added, with nodes expanded in place.
   */
  protected ArrayList<Command> commands = new ArrayList<Command>();

  /** 使用中のレジスタ */
  protected EnumSet<Register> used = EnumSet.noneOf(Register.class);

  public Context(Machine machine) {
    this.machine = machine;
  }

  /**
   * コマンド、ノード、それらの配列を順に加える。nullは無視する。
   */
  public void add(Object... items) {
    for (Object o: items) {
      if (o == null) continue;
      if (o instanceof Command) commands.add((Command)o);
      else if (o instanceof Node) {
        Node node = (Node)o;
        // Every node is run through all four steps in this order, so whatever release takes is
        // still held while generate runs and is only given back in cleanup.
        node.release(this);
        node.generate(this);
        node.finish(this);
        node.cleanup(this);
      } else if (o instanceof Object[]) add((Object[])o);
      else throw new IllegalArgumentException("not a command:" + o);
    }
  }

  public ArrayList<Command> getCommands() {
    // This is the live list, not a copy.
    return commands;
  }

  /** 文字列レジスタを確保する */
  public Register allocRegister() {
    return alloc(Register.STRINGS);
  }

  public Register allocIntRegister() {
    return alloc(Register.INTS);
  }

  public Register allocFloatRegister() {
    return alloc(Register.FLOATS);
  }

  /**
   * The first register in the pool that is not in use is taken and marked; when none is free an
   * exception is thrown.
   */
  protected Register alloc(Set<Register> pool) {
    for (Register r: pool) {
      if (used.contains(r)) continue;
      used.add(r);
      return r;
    }
    throw new IllegalStateException("no free register");
  }

  /** レジスタを解放する。nullは無視する */
  public void freeRegisters(Register... registers) {
    // Freeing a register that is not in use has no effect.
    for (Register r: registers) if (r != null) used.remove(r);
  }
}
