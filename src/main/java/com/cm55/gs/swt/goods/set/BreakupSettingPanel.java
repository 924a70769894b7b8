/*
 * Edits the two breakup flags of a SetParent record with two checkboxes. The nested SettingEditor
 * dialog passes its input to load, which stores the record and copies its flags into the
 * checkboxes. It takes its output from applySettings, which writes the checkbox states back into
 * that same record and returns it. load must therefore run before applySettings, because
 * applySettings writes through the record that load stored.
 */
package com.cm55.gs.swt.goods.set;

import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品分割編集。
 * <ul>
 * <li>親商品・子商品設定</li>
 * </ul>
 */
public class BreakupSettingPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(BreakupSettingPanel.class);

  /**
   * Set by load; applySettings changes this object in place and returns it, so the caller gets
   * back the instance it passed in.
   */
  private SetParent parentGoods;

  /**
   * 分割設定編集ダイアログ。
   */
  public static class SettingEditor extends BaseEditorDialog<BreakupSettingPanel, SetParent> {
    public SettingEditor(Control parent) {
      super(parent, "設定編集", new BreakupSettingPanel());
    }

    @Override
    protected void restoreBounds(Session session) {
      // The shell is sized to the panel's preferred size first, and only then does the base class
      // restore bounds from the session.
      getShell().pack();
      super.restoreBounds(session);
    };

    @Override
    protected void setInput(SetParent spr) {
      panel.load(spr);
    }

    @Override
    protected SetParent getOutput() {
      return panel.applySettings();
    }
  }

  @Bound
  public Button incomingCheck;

  @Bound
  public Button storeCheck;

  public BreakupSettingPanel() {
    // The first argument of each ButtonItem2 matches the name of a @Bound Button field below.
    Item item = new ItemList(new Item[] {

      new ButtonItem2("incomingCheck", "入荷時自動分割", null),
      new ButtonItem2("storeCheck", "店頭陳列時自動分割", null)

    });
    panelItem = new FormItem(this, new LabeledItem(null, "設定", item));
  }

  @Override
  protected void initialize() {
  }

  private final void init() {
  }

  /**
   * 情報ロード。
   */
  public void load(SetParent spr) {
    parentGoods = spr;
    incomingCheck.setSelection(spr.spr_breakup_on_incoming);
    storeCheck.setSelection(spr.spr_breakup_on_store);
  }

  /**
   * チェック状態を親商品に反映して返す
   */
  public SetParent applySettings() {
    parentGoods.spr_breakup_on_incoming = incomingCheck.getSelection();
    parentGoods.spr_breakup_on_store = storeCheck.getSelection();
    return parentGoods;
  }

}
