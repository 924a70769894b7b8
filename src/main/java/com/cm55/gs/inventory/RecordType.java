/*
 * Base for each record kind. Subclasses give a label, a table file and a newly built handler.
 */
package com.cm55.gs.inventory;

import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

public abstract class RecordType {
  public abstract String getDisplayName();

  public abstract TableId getFileDef();

  /**
   * テーブルハンドラを作成する。
   */
  public abstract Block createHandler();
}
