/*
 * コマンドのまとまり。generateでContextにコマンドを加える。順次、条件、繰返し、分岐の各構造は
 * 比較ジャンプとラベルに展開される。
 */
package com.cm55.third.phl.a;

import com.cm55.third.sjis.Command.CompareJump;
import com.cm55.third.sjis.Command.Jump;
import com.cm55.third.sjis.Command.Label;
import com.cm55.third.sjis.PhlDefs.CompareOp;
import com.cm55.third.sjis.PhlDefs.Register;

import java.util.ArrayList;
import java.util.Arrays;

public class Block extends Node {

  /** 順に実行する */
  public static class Sequence extends Block {
    /**
     * Items may be commands, nodes, arrays or null; Context.add accepts each of these.
     */
    protected ArrayList<Object> items = new ArrayList<Object>();

    public Sequence(Object... items) {
      this.items.addAll(Arrays.asList(items));
    }

    public Sequence add(Object item) {
      items.add(item);
      return this;
    }

    @Override protected void generate(Context c) {
      // The array is passed as the whole varargs list, so items are added one by one in order.
      c.add(items.toArray());
    }
  }

  /**
   * レジスタと値を比較し、成り立てばthen、さもなければelseを実行する。比較を省くと等しいかを見る。
   */
  public static class IfCompare extends Block {
    protected Test test;
    protected Object then, otherwise;

    public IfCompare(Register register, CompareOp op, Object value, Object then) {
      // Without an otherwise branch nothing runs when the test fails.
      this(register, op, value, then, null);
    }

    public IfCompare(Register register, Object value, Object then, Object otherwise) {
      this(register, CompareOp.EQ, value, then, otherwise);
    }

    public IfCompare(Register register, CompareOp op, Object value, Object then, Object otherwise) {
      this.test = new Test(register, op, value);
      this.then = then;
      this.otherwise = otherwise;
    }

    @Override protected void generate(Context c) {
      Label elseLabel = new Label();
      // Jumps past then when the test fails, so then runs only when the comparison holds.
      c.add(test.jumpUnless(elseLabel), then);
      if (otherwise == null) {
        // With no otherwise, elseLabel directly follows then, which is where the failed test
        // lands.
        c.add(elseLabel);
        return;
      }
      Label end = new Label();
      // Emitted order is: jump-unless to else, then, jump to end, else label, otherwise, end
      // label; the jump keeps then from running into otherwise.
      c.add(new Jump(end), elseLabel, otherwise, end);
    }
  }

  /** 条件 */
  public static class Test {
    protected Register register;
    protected CompareOp op;
    protected Object value;

    public Test(Register register, CompareOp op, Object value) {
      this.register = register;
      this.op = op;
      this.value = value;
    }

    /** 条件が成り立たない時にdestへ飛ぶコマンド */
    public CompareJump jumpUnless(Label dest) {
      // The negated operator makes the jump happen exactly when the original comparison fails.
      return new CompareJump(register, op.negate(), value, dest);
    }
  }

  /**
   * bodyを実行し、その結果をonResultで処理し、untilが成り立つまで繰り返す。
   */
  public static class Branch extends Block {
    protected Object body, onResult;
    protected Test until;

    public Branch(Object body, Object onResult, Test until) {
      this.body = body;
      this.onResult = onResult;
      this.until = until;
    }

    @Override protected void generate(Context c) {
      Label top = new Label();
      // body and onResult run at least once; control returns to top as long as until does not
      // hold.
      c.add(top, body, onResult, until.jumpUnless(top));
    }
  }

  /**
   * レジスタの値が1ならdests[0]、2ならdests[1]…を、どれでもなければotherwiseを実行する。
   * destがLabelならそこへ飛ぶ。
   */
  public static class Switch extends Block {
    protected Register register;
    protected Object[] dests;
    protected Object otherwise;

    public Switch(Register register, Object[] dests, Object otherwise) {
      this.register = register;
      this.dests = dests;
      this.otherwise = otherwise;
    }

    @Override protected void generate(Context c) {
      Label end = new Label();
      Label[] labels = new Label[dests.length];
      for (int i = 0; i < dests.length; i++) {
        // A Label destination is jumped to directly and gets no code of its own here.
        labels[i] = dests[i] instanceof Label? (Label)dests[i]: new Label();
        // Compared against i + 1, so a register value of 1 goes to dests[0] and 3 to dests[2].
        c.add(new CompareJump(register, CompareOp.EQ, i + 1, labels[i]));
      }
      // Reached only when no comparison matched; otherwise runs and then jumps past the branch
      // bodies.
      c.add(otherwise, new Jump(end));
      for (int i = 0; i < dests.length; i++) {
        if (dests[i] instanceof Label) continue;
        // Each non-label branch gets its own label, then its body, then a jump to end, so branches
        // never run into each other.
        c.add(labels[i], dests[i], new Jump(end));
      }
      c.add(end);
    }
  }
}
