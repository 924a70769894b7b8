/*
 * The action rules of the goods registration import: what a row matched by its codes may be
 * switched to (the import screen tries "new" first and falls back to "update"), and that a row
 * already done stays done; a second file read into the same sheet has its own width.
 */
package com.cm55.gs.db.goods.imp;

import static org.junit.Assert.*;

import com.cm55.gs.db.goods.imp.GoodsImportSheet.CodeMode;
import com.cm55.gs.db.goods.imp.GoodsImportSheet.RowAction;

import org.junit.Test;

public class GoodsImportSheetTest {

  @Test
  public void aMatchedRowCanBeUpdatedOrDisposedButNotAppended() {
    assertEquals(RowAction.UPDATE, CodeMode.SPECIFIED.getInitAction());
    assertFalse(CodeMode.SPECIFIED.canChange(RowAction.UPDATE, RowAction.APPEND));
    assertTrue(CodeMode.SPECIFIED.canChange(RowAction.UPDATE, RowAction.DISPOSE));
    assertEquals(RowAction.APPEND, CodeMode.CODE_AVAIL.getInitAction());
    assertFalse(CodeMode.CODE_AVAIL.canChange(RowAction.APPEND, RowAction.UPDATE));
    assertFalse(CodeMode.NOTHING.canChange(RowAction.INHIBITED, RowAction.IGNORE));
  }

  @Test
  public void aDoneRowStaysDone() {
    assertFalse(CodeMode.SPECIFIED.canChange(RowAction.DONE, RowAction.UPDATE));
    assertTrue(CodeMode.APPEND_ONLY.canChange(RowAction.IGNORE, RowAction.DONE));
  }

  @Test
  public void aSecondFileHasItsOwnWidth() {
    GoodsImportSheet sheet = new GoodsImportSheet();
    sheet.setData(new String[][] { { "4901234567894", "りんご", "140", "95" } });
    sheet.setData(new String[][] { { "4902222222221", "コーヒー豆", "980", "600" } });
    // four cells and the sheet's one extra column
    assertEquals(5, sheet.getColumnCount());
  }
}
