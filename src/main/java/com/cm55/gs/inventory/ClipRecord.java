/*
 * Describes the clip record kind, labelled in half-width katakana, over clip.dat. Its handler uses
 * the plain TableHandler and RecordHandler types with a fresh ClipTable on each call.
 */
package com.cm55.gs.inventory;

import com.cm55.third.sjis.PhlDefs.TableId;
import com.cm55.third.phl.a.Block;

/**
 * クリップ
 * 
 */
public class ClipRecord extends RecordType {

  @Override
  public String getDisplayName() {
    return "ｸﾘｯﾌﾟ";
  }

  @Override
  public TableId getFileDef() {
    return new TableId("clip.dat");
  }

  @Override
  public Block createHandler() {
    return new ClipHandler();
  }

  public static class ClipHandler extends TableHandler<ClipTable, RecordHandler> {

    public ClipHandler() {
      final ClipTable table = new ClipTable();
      bind(table, new RecordHandler(table, true));

    }
  }

}
