/*
 * Edits a single PriceClass through a small form. loadClass copies the class's division, name,
 * predefined kind and maintenance flag into the widgets; buildResult checks the input and writes
 * it back into that same object. The nested dialog calls loadClass from setInput and buildResult
 * from getOutput, so loadClass has to run before buildResult.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.grid.FieldItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.FormItem;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品に対する価格種類編集
 *
 */
public class PriceClassEditPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(PriceClassEditPanel.class);

  @Bound
  public Label2 divisionLabel;

  @Bound
  public CategoryNameInput nameText;

  private PredefCombo predefCombo;

  @Bound
  public Button mainteButton;

  /**
   * The object given to loadClass; buildResult changes it in place and returns it.
   */
  private PriceClass editing;

  /**
   * コンストラクタ
   */
  public PriceClassEditPanel() {

    addChildren(predefCombo = new PredefCombo(true, null));

    Item fields = new RowItems(
      new LabelItem(null, "種別："),
        new LabelItem("divisionLabel", ""),
      new LabelItem(null, "名称："),
        new FieldItem("nameText", CategoryNameInput.class),
      new LabelItem(null, "定義済機能："),
        predefCombo.getPanelItem(),
      new LabelItem(null, "メンテナンス："),
        new ButtonItem2("mainteButton", "メンテナンスする", null)
    );

    panelItem = new FormItem(this,
        new LabeledItem(null, "", fields));

  }

  @Override
  protected void initialize() {
  }

  /**
   * 価格種類をロードする
   */
  public void loadClass(PriceClass org) {

    editing = org;

    // The division is shown as a label only; it cannot be changed here and is used to check the
    // predefined kind.
    divisionLabel.setText(editing.getDivision().desc);
    nameText.setText(editing.name);
    predefCombo.setSelected(editing.getPredef());
    mainteButton.setSelection(editing.maintenance);
  }

  public PriceClass buildResult() {

    // A name for which trimToNull returns null is rejected with a message, and the result is null.
    String name = StringUtil.trimToNull(nameText.getText());
    if (name == null) {
      MessageDialogs.showInfo(getShell(), "名称を指定してください");
      return null;
    }

    PriceKind predef = predefCombo.getSelected();
    // A price class cannot be saved without a predefined kind.
    if (predef == null) {
      MessageDialogs.showInfo(getShell(), "現在は定義済み未指定状態にはできません");
      return null;
    }
    // The chosen kind's division must equal the class's division, e.g. a kind of another division
    // is refused.
    if (predef != null && editing.getDivision() != predef.division) {
      MessageDialogs.showInfo(getShell(), "価格の指定が違います");
      return null;
    }

    // The object is changed only after every check has passed, so a rejected edit leaves editing
    // as it was.
    editing.name = name;
    editing.setPredef(predef);
    editing.maintenance = mainteButton.getSelection();

    return editing;
  }

  /**
   * ダイアログ
   *
   */
  public static class PriceClassEditDialog
      extends BasePanel.BaseEditorDialog<PriceClassEditPanel, PriceClass> {



    public PriceClassEditDialog(Control parent) {
      super(parent, "価格種類編集", new PriceClassEditPanel());
      // Fixed dialog width of 480.
      setWidth(480);
    }

    /**
     * パネルに初期値を設定
     */
    @Override
    protected void setInput(PriceClass parm) {
      panel.loadClass(parm);
    }

    /**
     * 編集結果を取得
     */
    @Override
    protected PriceClass getOutput() {
      // Null whenever buildResult rejected the input.
      return panel.buildResult();
    }
  }



}
