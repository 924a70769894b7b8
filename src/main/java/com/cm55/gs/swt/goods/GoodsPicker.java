/*
 * Specialises the generic search panel for goods records. It supplies a GoodsSearch bound to the
 * panel's session and four table columns that read from the searcher's records by row. It keeps
 * the last search phrase in a static field shared by every instance, so a newly opened picker
 * starts with the previous phrase. Two nested wrappers show it as an activation window or as a
 * selection dialog, and both close on Escape.
 */
package com.cm55.gs.swt.goods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

import com.cm55.gs.bl.search.GoodsSearch;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 商品レコードを検索するためのパネル。
 */
public class GoodsPicker extends SearchPanel<Goods> {

  /** ロガー。*/
  private static final Logger logger = LoggerFactory.getLogger(GoodsPicker.class);

  /** 前回の検索語。*/
  private static String savedSearchText;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsSearch.html");
  }

  /**
   * コンストラクタ。
   */
  public GoodsPicker() {
    super(Goods.class);
  }
  
  public GoodsPicker(boolean noSelection) {
    // noSelection is passed straight to the superclass; the no-argument constructor uses the
    // superclass default.
    super(Goods.class, noSelection);
  }

  @Override
  protected GoodsSearch createSearcher() {
    return new GoodsSearch(session);
  }

  /**  テーブルのカラム定義。*/
  @Override
  protected List<Column> getColumns() {
    // Wrapping in ArrayList makes the returned list resizable, unlike the fixed-size list from
    // Arrays.asList.
    return new ArrayList<>(
      Arrays.asList(
        new NumberColumn("コード", "コード****") {
          @Override
          protected Number getNumber(int row) {
            // row indexes the searcher's current result set.
            return searcher.getRecord(row).gds_code;
          }
        },

        new Column("商品名", null) {
          @Override
          protected String getText(int row) {
            return searcher.getRecord(row).getFullName();
          }
        },

        new Column("メーカー", "メーカーメーカーメーカー") {
          @Override
          protected String getText(int row) {
            return searcher.getRecord(row).getMakerName();
          }
        },

        new Column("JAN", "012345678901234") {
          @Override
          protected String getText(int row) {
            return searcher.getRecord(row).getJanString();
          }
        }
        )
      );
  }
  
  @Override
  protected String getLastPhrase() {
    // Reads the static phrase, so the value is shared by all pickers, not kept per instance.
    return savedSearchText;
  }

  @Override
  protected void search(String value) {
    // Only records the phrase for getLastPhrase; it does not run a query here.
    savedSearchText = value;
  }

  /**
   * 検索パネルのウインドウ。
   */
  public static class GoodsSearchWindow extends SearchPanel.SearchActivator<Goods> implements BaseDialog.ParamDialog {
    public GoodsSearchWindow(Control parentControl) {
      super(parentControl, "商品検索", new GoodsPicker());
      setEscapeClosable(true);
      // The handler is looked up by the name "doSelection", so renaming that method breaks the
      // subscription.
      panel.addListener(SearchPanel.Selection.class, this, "doSelection");
    }
    
    @EventHandler protected void doSelection(SearchPanel<Goods>.Selection e) {
      activate();
    }
  }
  
  public static class GoodsPickerDialog extends SearchPanel.SelectionDialog<Goods>{
    public GoodsPickerDialog(Control control) {
      this(control, false);
    }
    public GoodsPickerDialog(Control control, boolean noSelection) {
      super(control, "商品検索", new GoodsPicker(noSelection));
      setEscapeClosable(true);  
    }

  }


}
