/*
 * Defines the record layout shared by the inventory files: status 1, code 10, date 8 and name 13,
 * or 32 widths in all. Nested variants append extra fields to it. Each variant passes false to its
 * parent constructor, so no ancestor registers a field list; the most-derived constructor then
 * registers its complete list once. Java initializes a subclass's fields only after the parent
 * constructor returns, so a parent could not list them anyway. StatusField adds generators for
 * commands that blank, mark or toggle the one-character status.
 */
package com.cm55.gs.inventory;

import com.cm55.third.sjis.Command;
import com.cm55.third.sjis.PhlDefs.Register;
import com.cm55.third.sjis.SymbolName;
import com.cm55.third.phl.a.Block;
import com.cm55.third.phl.a.Context;

/**
 * 共通のフィールドを持つテーブル。
 * 
 */
public class RecordTable extends com.cm55.third.phl.a.RecordTable {

  /** 状態フィールドのサイズ */
  public static final int STATUS_SIZE = 1;

  /** 状態をあらわすフィールド */
  public class StatusField extends RecordField {

    /**
     * The size is fixed at STATUS_SIZE. The assert only runs when assertions are enabled with -ea.
     */
    public StatusField(int size) {
      super(size);
      assert (size == STATUS_SIZE);
    }

    /**
     * 空状態を設定するコマンド
     */
    public Block blankCommand() {
      return new Block() {
        @Override
        public void generate(Context ctx) {
          // The register is freed only after the commands that use it have been added, so that
          // later blocks can reuse it.
          Register datReg = ctx.allocRegister();
          ctx.add(
            new Command.Assign(datReg, " "),
            writeFrom(datReg)
          );
          ctx.freeRegisters(new Register[] { datReg });
        }
      };
    }

    /**
     * 削除状態を設定するコマンド
     */
    public Block starCommand() {
      return new Block() {
        @Override
        public void generate(Context ctx) {
          // Same pattern as blankCommand, but it writes "*", which DeleteMarker shows as deleted.
          Register datReg = ctx.allocRegister();
          ctx.add(
            new Command.Assign(datReg, "*"),
            writeFrom(datReg)
          );
          ctx.freeRegisters(new Register[] { datReg });
        }
      };
    }

    /**
     * 削除／復旧状態をトグル設定するコマンド
     */
    public Block maskCommand() {
      return new Block() {

        @Override
        public void generate(Context ctx) {
          Register datReg = ctx.allocRegister();
          // Reads the current status and writes "*" if it was blank, or a blank otherwise, so
          // running it twice restores a blank or "*" mark. Any other value is reset to blank.
          ctx.add(
            readInto(datReg),
            new Block.IfCompare(
              datReg, " ",
              new Command.Assign(datReg, "*"),
              new Command.Assign(datReg, " ")
            ),
            writeFrom(datReg)
          );
          ctx.freeRegisters(new Register[] { datReg });

        }
      };
    }
  }

  /** 状態フィールド */
  @FieldMapping(height = 0, size = STATUS_SIZE)
  public StatusField statusField = new StatusField(STATUS_SIZE);

  /**
   * コードフィールドのサイズ。
   */
  public static final int CODE_SIZE = 10;

  /** コードフィールド */
  @FieldMapping(height = 1, size = CODE_SIZE)
  public RecordField codeField = new RecordField(CODE_SIZE);

  /**
   * 日付フィールドのサイズ。
   */
  public static final int DATE_SIZE = 8;

  /**
   * 日付フィールド。
   */
  @FieldMapping(height = 2, size = DATE_SIZE)
  public RecordField dateField = new RecordField(DATE_SIZE);

  /** 名称フィールドのサイズ */
  public static final int NAME_SIZE = 13;

  /** 名前フィールド */
  @FieldMapping(height = 3, size = NAME_SIZE)
  public RecordField nameField = new RecordField(NAME_SIZE);

  /**
   * Only a true isPermanent registers the four base fields. With false no list is set here, and
   * the subclass must call setFields itself, as every nested variant does.
   */
  public RecordTable(String filename, boolean isPermanent) {
    // Record size is given as 0, not the 32 that the fields add up to.
    super(new SymbolName(filename), 0);
    if (isPermanent) {
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField
        });
      }
    }
  }

  public static class FlagTable extends RecordTable {
    public FlagTable(String filename, boolean isPermanent) {
      // Passing false stops RecordTable from registering its shorter list. sevenField is only
      // initialized after this call returns, so it can be listed just below.
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          sevenField
        });
      }
    }

    public static final int SEVEN_SIZE = 7;
    /**
     * 32 base widths plus 7 gives 39.
     */
    public static final int RECORD_LENGTH = 39;

    @FieldMapping(height = 0, size = SEVEN_SIZE)
    public RecordField sevenField = new RecordField(SEVEN_SIZE);
  }

  /**
   * 4バイトのフィールドを持つ。
   *
   */
  public static class ReservedTable extends RecordTable {
    public ReservedTable(String filename, boolean isPermanent) {
      // False for the same reason as in FlagTable: reservedField exists only once this call
      // returns.
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          reservedField
        });
      }
    }

    public static final int RESERVED_SIZE = 4;
    /**
     * 32 + 4 = 36.
     */
    public static final int RECORD_LENGTH = 36;

    @FieldMapping(height = 0, size = RESERVED_SIZE)
    public RecordField reservedField = new RecordField(RESERVED_SIZE);
  }

  public static class WideTable extends RecordTable {
    public WideTable(String filename, boolean isPermanent) {
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          wideField
        });
      }
    }

    public static final int WIDE_SIZE = 8;
    @FieldMapping(height = 0, size = WIDE_SIZE)
    public RecordField wideField = new RecordField(WIDE_SIZE);

    /**
     * 32 + 8 = 40.
     */
    public static final int RECORD_LENGTH = 40;

  }

  

  public static class SixTable extends RecordTable {
    public SixTable(String filename, boolean isPermanent) {
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          sixField
        });
      }
    }

    public static final int HEAD_SIZE = 6;
    /**
     * 32 + 6 = 38.
     */
    public static final int RECORD_LENGTH = 38;

    /**
     * Built with the literal 6 rather than HEAD_SIZE, so both must change together.
     */
    @FieldMapping(height = 0, size = HEAD_SIZE)
    public RecordField sixField = new RecordField(6);
  }

  public static class SixTwoTable extends SixTable {
    public SixTwoTable(String filename, boolean isPermanent) {
      // False also reaches SixTable, which passes false again, so only this constructor registers
      // a list, holding all six fields.
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          sixField,
          sixTwoField
        });
      }
    }

    public static final int BODY_SIZE = 6;
    /**
     * 38 + 6 = 44.
     */
    public static final int RECORD_LENGTH = 44;

    @FieldMapping(height = 0, size = BODY_SIZE)
    public RecordField sixTwoField = new RecordField(6);
  }

  public static class SixThreeTable extends SixTwoTable {
    public SixThreeTable(String filename, boolean isPermanent) {
      // The false passes through SixTwoTable and SixTable, leaving this seven-field list as the
      // only one registered.
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          sixField,
          sixTwoField,
          sixThreeField
        });
      }
    }

    public static final int TAIL_SIZE = 6;
    /**
     * 44 + 6 = 50.
     */
    public static final int RECORD_LENGTH = 50;

    @FieldMapping(height = 0, size = TAIL_SIZE)
    public RecordField sixThreeField = new RecordField(6);

  }

  /**
   * Builds on ReservedTable, so reservedField sits before tailField.
   */
  public static class TailTable extends ReservedTable {

    public TailTable(String filename, boolean isPermanent) {
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          reservedField,
          tailField
        });
      }
    }

    public static final int FLAG_SIZE = 1;
    /**
     * 36 + 1 = 37.
     */
    public static final int RECORD_LENGTH = 37;

    @FieldMapping(height = 0, size = FLAG_SIZE)
    public RecordField tailField = new RecordField(FLAG_SIZE);
  }

  /**
   * Extends WideTable rather than TailTable, so it declares its own tailField.
   */
  public static class WideTailTable extends WideTable {
    public WideTailTable(String filename, boolean isPermanent) {
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          wideField,
          tailField
        });
      }
    }

    public static final int FLAG_SIZE = 1;
    /**
     * 40 + 1 = 41.
     */
    public static final int RECORD_LENGTH = 41;

    @FieldMapping(height = 0, size = FLAG_SIZE)
    public RecordField tailField = new RecordField(FLAG_SIZE);
  }

  /**
   * Abstract, so only subclasses such as MoveTable are instantiated.
   */
  public static abstract class TwoFlagTable extends ReservedTable {

    public TwoFlagTable(String filename, boolean isPermanent) {
      super(filename, false);

      // Replaces the reservedField that ReservedTable's initializer created with a new field of
      // the same size.
      reservedField = new RecordField(RESERVED_SIZE);
      // headerField and footerField have no initializer, so they must be assigned here before
      // setFields lists them; otherwise the list would hold null.
      headerField = new RecordField(HEADER_SIZE);
      footerField = new RecordField(FOOTER_SIZE);

      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          reservedField,
          headerField,
          footerField
        });
      }
    }

    @FieldMapping(height = 0, size = HEADER_SIZE)
    public RecordField headerField;

    @FieldMapping(height = 1, size = FOOTER_SIZE)
    public RecordField footerField;

    public static final int HEADER_SIZE = 1;
    public static final int FOOTER_SIZE = 1;
    /**
     * 36 + 1 + 1 = 38. Named RECORD_SIZE, unlike RECORD_LENGTH in the other variants.
     */
    public static final int RECORD_SIZE = 38;
  };

  public static class ReservedTailTable extends ReservedTable {
    public ReservedTailTable(String filename, boolean isPermanent) {
      super(filename, false);
      if (isPermanent) {
        setFields(new RecordField[] {
          statusField,
          codeField,
          dateField,
          nameField,
          reservedField,
          tailReservedField
        });
      }
    }

    public static final int TAIL_RESERVED_SIZE = 4;
    /**
     * 36 + 4 = 40, the same length as WideTable.
     */
    public static final int RECORD_LENGTH = 40;

    /**
     * Built with the literal 4 rather than TAIL_RESERVED_SIZE, so both must change together.
     */
    @FieldMapping(height = 0, size = TAIL_RESERVED_SIZE)
    public RecordField tailReservedField = new RecordField(4);
  }

}
