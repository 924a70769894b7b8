/*
 * Packs a 64-bit record id from a process-wide table code, a table number and a generated value,
 * and splits such ids back into those parts. The table number maps through RootIds.tableNumbers to
 * a record class.
 */
package com.cm55.gs.db.keys;

import com.cm55.gs.db.RootIds;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.Record2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * IDの組み立てと分解。上位8ビットにテーブルコード、次の8ビットにテーブル番号、下位48ビットに生成値を持つ
 */
public class KeyCodec implements EntityRegistry {

  /** ロガー */
  private static final Logger LOG = LoggerFactory.getLogger(KeyCodec.class);

  /** テーブルコード */
  private static int tableCode = 0;
  
  /** テーブルコード設定 */
  public static void setTableCode(int tableCode) {
    KeyCodec.tableCode = tableCode;
  }

  public long getLong(int tableNumber, long generated) {
    // No masking is applied, so tableNumber must fit in 8 bits and generated in 48. For example,
    // code 1, number 2 and generated 5 give 0x0102000000000005.
    return (((long)tableCode << 56)) | (((long)tableNumber << 48)) | (generated);
  }

  public int getTableNumber(long id) {
    return (int)((id >> 48) & 0xff); // テーブル番号
  }

  public int getTableCode(long id) {
    // The arithmetic shift sign-extends codes of 128 and above, and the mask restores the unsigned
    // 0 to 255 value.
    return (int)((id >> 56) & 0xff); // テーブルコード
  }

  public long getGeneratedId(long id) {
    return id & 0xffffffffffffL;
  }

  public Class<? extends Record2> getType(long id) {
    return (Class<? extends Record2>)RootIds.tableNumbers[getTableNumber(id)];
  }

  public String getName(long id) {
    return getType(id).getSimpleName();
  }

}
