/*
 * Builds the handheld program: a menu that lists the record kinds by number, and for the chosen
 * one its TableHandler, which reads records until an exit key brings the menu back. The same
 * program is written for each terminal profile; only the title carries the machine and font size.
 */
package com.cm55.gs.inventory;

import com.cm55.third.phl.a.Block;
import com.cm55.third.phl.a.Block.Sequence;
import com.cm55.third.phl.a.Block.Switch;
import com.cm55.third.phl.a.CommandProgram;
import com.cm55.third.phl.a.Context;
import com.cm55.third.sjis.Command.DisplayPartClear;
import com.cm55.third.sjis.Command.DisplayString;
import com.cm55.third.sjis.Command.EchoedInput;
import com.cm55.third.sjis.Command.Jump;
import com.cm55.third.sjis.Command.Label;
import com.cm55.third.sjis.Command.Title;
import com.cm55.third.sjis.PhlDefs.PhlKey;
import com.cm55.third.sjis.PhlDefs.PhlProfile;
import com.cm55.third.sjis.PhlDefs.Register;

import java.util.EnumSet;

/**
 * PHL用プログラムの生成
 */
public class PhlGenerators {

  public static final String TITLE = "POT";

  /** メニューに並べるレコードの種類。番号はこの順で1から */
  public static RecordType[] recordTypes() {
    return new RecordType[] {
      new StockRecord(), new IncomingRecord(), new ReturnRecord(), new LossRecord(),
      new BargainRecord(), new ClipRecord(), new FreeOneRecord(), new FreeThreeRecord()
    };
  }

  /** 指定プロファイル用のプログラムを作成する */
  public static CommandProgram create(PhlProfile profile) {
    return new CommandProgram(new Title(profile, TITLE), new Menu(recordTypes()));
  }

  /** メニューを表示し、選ばれたレコード種類の入力を行う */
  public static class Menu extends Block {

    /** メニュー一項目の幅、番号入力の行 */
    public static final int ITEM_WIDTH = 10, INPUT_ROW = 9;

    protected RecordType[] types;

    public Menu(RecordType[] types) {
      this.types = types;
    }

    @Override protected void generate(Context c) {
      Label top = new Label();
      Register choice = c.allocIntRegister();
      c.add(top, clearScreen());
      Object[] dests = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        c.add(new DisplayString(1 + (i / 2) * 2, (i % 2) * ITEM_WIDTH, (i + 1) + ":" + types[i].getDisplayName()));
        dests[i] = new Sequence(clearScreen(), new DisplayString(1, 0, types[i].getDisplayName()), types[i].createHandler());
      }
      c.add(
        new DisplayString(INPUT_ROW, 0, "ﾊﾞﾝｺﾞｳ"),
        new EchoedInput(INPUT_ROW, 7, choice, 1, EnumSet.noneOf(PhlKey.class)),
        new Switch(choice, dests, null),
        new Jump(top)
      );
      c.freeRegisters(choice);
    }

    protected Object clearScreen() {
      Sequence s = new Sequence();
      for (int y = 0; y <= TableHandler.LAST_ROW; y++) s.add(new DisplayPartClear(y, 0, TableHandler.COLUMNS));
      return s;
    }
  }
}
