/*
 * Describes a fixed-length record table and builds command objects (Commands, Sequences and
 * anonymous Blocks) that count, read, write and search its records through one record register.
 * release allocates that register from the Context and cleanup frees it. Methods that construct a
 * Command directly use the register value current at the call, while Blocks read it only when
 * generate runs. setFields must run first: it gives each RecordField its table and byte offset,
 * and the read, write and search methods depend on that.
 */
package com.cm55.third.phl.a;

import static com.cm55.third.sjis.PhlDefs.CompareOp.NE;
import static com.cm55.third.sjis.PhlDefs.ReadPosition.BOT;
import static com.cm55.third.sjis.PhlDefs.ReadPosition.NEXT;
import static com.cm55.third.sjis.PhlDefs.ReadPosition.PREV;
import static com.cm55.third.sjis.PhlDefs.ReadPosition.TOP;
import static com.cm55.third.sjis.PhlDefs.Register.RSLT;

import com.cm55.third.sjis.Command.Assign;
import com.cm55.third.sjis.Command.DisplayRegister;
import com.cm55.third.sjis.Command.ExtractCopy;
import com.cm55.third.sjis.Command.MasterSearch;
import com.cm55.third.sjis.Command.RecordCount;
import com.cm55.third.sjis.Command.RecordRead;
import com.cm55.third.sjis.Command.RecordWrite;
import com.cm55.third.sjis.Command.StringShift;
import com.cm55.third.sjis.Command.VariableInit;
import com.cm55.third.sjis.PhlDefs.Register;
import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.sjis.SymbolName;
import com.cm55.third.phl.a.Block.IfCompare;
import com.cm55.third.phl.a.Block.Sequence;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *	  定義をもつレコードテーブル
 */
public class RecordTable extends Node {
  static private final Logger log = LoggerFactory.getLogger(RecordTable.class);
  
  protected TableId tableId;

  /**
   * A value of 0 means setFields derives the length from the sum of the field sizes.
   */
  protected int recordLength;

  /**
   * Null until release runs. Each field is a slice of it at position, size characters long.
   */
  protected Register recordRegister;
  
  public RecordTable(SymbolName name, int recordLen) {
    this.tableId = new TableId(name);
    this.recordLength = recordLen;
  }
  
  @Override
  public void release(Context c) {
    recordRegister = c.allocRegister();
  }

  @Override
  public void cleanup(Context c) {
    c.freeRegisters(recordRegister);
  }

  
  /**
   *   フィールド
   **/
  public static class RecordField {
    
    protected int size;
    
    /**
     * Set by setFields, together with table. A field never passed to setFields has a null table,
     * so its methods throw NullPointerException.
     */
    protected int position;
    
    protected RecordTable table;
    
    public RecordField(int size) {
      this.size = size;
    }
    
    public Object display(int y, int x) {
      return new DisplayRegister(y, x, table.recordRegister, position, size);
    }
    
    /**
     * A register not in EXTRACTABLE goes through a temporary register. The temporary is freed only
     * after both commands have been added to the context.
     */
    public Object writeFrom(final Register r) {
      // 直接コピーできないレジスタは一時レジスタを経由する
      if (!Register.EXTRACTABLE.contains(r)) return new Block() {
        @Override protected void generate(Context c) {
          Register temp = c.allocRegister();
          c.add(
            new Assign(temp, r),
            new ExtractCopy(table.recordRegister, position, temp, 0, size)
          );
          c.freeRegisters(temp);
        }
      };
      // writeFrom and readInto pass the same arguments, with the two register-and-offset pairs
      // swapped.
      return new ExtractCopy(table.recordRegister, position, r, 0, size);
    }
    
    public Object writeString(String str) {
      return writeValue(new SymbolName(str));
    }
    
    /**
     * The symbol is loaded into a freshly allocated register. writeFrom then decides at generation
     * time whether that register needs the temporary path.
     */
    public Object writeValue(final SymbolName symbol) {
      return new Block(){
        @Override protected void generate(Context c) {
          Register datReg = c.allocRegister();
          c.add(
            new Assign(datReg, symbol),
        writeFrom(datReg)
          );
          c.freeRegisters(datReg);
        }
      };
    }
    
    public Object readInto(final Register r) {
      if (!Register.EXTRACTABLE.contains(r)) return new Block() {
        @Override protected void generate(Context c) {
          Register temp = c.allocRegister();
          c.add(
            new ExtractCopy(temp, 0, table.recordRegister, position, size),
            new Assign(r, temp)
          );
          c.freeRegisters(temp);
        }
      };
      return new Sequence(
        new VariableInit(r),
        new ExtractCopy(r, 0, table.recordRegister, position, size)
      );
    }
  }
  
  
  protected RecordField fields[];
  /**
   * Offsets are running sums. For example, sizes 4, 10 and 2 get positions 0, 4 and 14, for a
   * total of 16. With recordLength 0 it becomes 16; a preset value must be at least 16.
   */
  public void setFields(RecordField[] fs) {
    assert fields == null;
    fields = fs;
    int position = 0;
    for (RecordField f: fs) {
      f.table = this;
      f.position = position;
      position += f.size;
    }
    if (recordLength == 0) recordLength = position;
    else assert recordLength >= position;
    if (log.isTraceEnabled()) {
      log.trace("setFields " + tableId + "," + recordLength);
      for (RecordField f: fs) log.trace("  " + f.position + "," + f.size);
    }
  }
  
  public Object stringShiftCommand() {
    return new StringShift(recordRegister, recordLength);  
  }
  
  /**
   * RecordCount writes the count into resultReg, and any nonzero RSLT then replaces it with -1.
   */
  public Object countRecords(Register resultReg) {
    return new Sequence(
      new RecordCount(tableId, recordLength, resultReg),
      new IfCompare(RSLT, NE, 0, new Assign(resultReg, -1))
    );
  }
  
  public Object writeCommand() {
    assert fields != null;
    return new RecordWrite(tableId, recordLength, recordRegister);
  }
  
  public Object writeCommandRaw() {
    assert fields!=null;
    return new RecordWrite(tableId, recordLength, recordRegister,true, false);
  }
  
  /**
   *   レコードの先頭から順に読み取る
   * @param statusReg  statusが異常の場合には-1、正常の場合には0が設定される
   */
  public Object readFirst(final Register statusReg) {
    // RecordRead places the first record in the record register. The first IfCompare branch sets
    // the status to 0 and the second sets it to -1.
    assert fields != null;
    return new Block () {
      @Override protected void generate(Context c) {
        c.add(
      new RecordRead(tableId, recordLength, recordRegister, TOP),
          new IfCompare(RSLT, 0, 
            new Assign(statusReg,0),
            new Assign(statusReg,-1)
          )
        );
      }
    };
  }

  /**
   *   レコードの前を読み取る
   * @param statusReg  statusが異常の場合には-1、正常の場合には0が設定される
   */
  public Object readPrev(final Register statusReg) {
    // Only an RSLT of -2 counts as failure here. In that case the first record is reread, so the
    // register holds valid data, and the status becomes -1. Any other result gives 0.
    assert fields != null;
    return new Block() {
      @Override protected void generate(Context c) {
        c.add(
          new RecordRead(tableId, recordLength, recordRegister, PREV),
          new IfCompare(RSLT, -2, 
            new Sequence(
              new RecordRead(tableId, recordLength, recordRegister, TOP),
              new Assign(statusReg,-1)
            ),
            new Assign(statusReg,0)
          )
        );
      }
    };
  }
  
  /**
   *   レコードの後ろを読み取る
   * @param statusReg  statusが異常の場合には-1、正常の場合には0が設定される
   */
  public Object readNext(final Register statusReg) {
    // Same scheme as readPrev, but a -2 result rereads the bottom record.
    assert fields != null;
    return new Block(){
      @Override protected void generate(Context c) {
        c.add(
          new RecordRead(tableId, recordLength, recordRegister, NEXT),
          new IfCompare(RSLT, -2, 
            new Sequence(
              new RecordRead(tableId, recordLength, recordRegister, BOT),
              new Assign(statusReg,-1)
            ),
            new Assign(statusReg,0)
          )
        );
      }
    };
  }
 
  /**
   *   レコードの末尾のレコードを読み取る
   * @param statusReg  statusが異常の場合には-1、正常の場合には0が設定される
   */
  public Object readLast(final Register statusReg) {
    assert fields != null;
    return new Block(){
      @Override protected void generate(Context c) {
        c.add(
          new RecordRead(tableId, recordLength, recordRegister, BOT),
          new IfCompare(RSLT, 0, 
            new Assign(statusReg,0),
            new Assign(statusReg,-1)
          )
        );
      }
    };
  }

  /**
   * The key is compared against the given field's slice, and the record register receives the
   * result. The field must belong to this table.
   */
  public Object searchCommand(RecordField field, Register keyReg) {
    assert field.table == this;
    return new MasterSearch(tableId, recordLength, keyReg,
        field.position,field.size,
        recordRegister
    );
  }
  
  /**
   * Retained at runtime, so it can be read by reflection. size defaults to 0.
   */
  @Target(value={ElementType.FIELD})
  @Retention(value=RetentionPolicy.RUNTIME)
  public static @interface FieldMapping {
    
    int height();
    
    int size() default 0;
    
  }

}
