/*
 * Shows one base (拠点) as a number label plus name and remarks inputs, and turns those inputs back
 * into a saved Base. The nested dialog sends its input to showBase and takes its output from
 * collectBase, so showBase must run first to set the base field that collectBase later updates or
 * creates. A null base means a new record, and its number is taken from the store only when the
 * form is collected.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.gs.db.server.Base;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.widgets.Control;

/** 拠点編集 */
public class BaseEditPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(BaseEditPanel.class);
  
  /** 拠点。新規の場合はnull */
  private Base base;
  
  @Bound public Label2 numberLabel;
  @Bound public CategoryNameInput nameText;
  @Bound public CategoryNameInput remarksText;

  public BaseEditPanel() {
    // The string ids numberLabel, nameText and remarksText match the names of the @Bound fields
    // above.
    Item items = new RowItems(new Item[] {
      new LabelItem(null, "番号："),
      new LabelItem("numberLabel", ""),
      new LabelItem(null, "名称："),
      new FieldItem("nameText", CategoryNameInput.class),
      new LabelItem(null, "備考："),
      new FieldItem("remarksText", CategoryNameInput.class)
    });
    panelItem = new FormItem(this, new LabeledItem(null, "", items));
  }
  
  public static class BaseEditDialog extends BaseEditorDialog<BaseEditPanel, Base> { 
    public BaseEditDialog(Control parent) {
      super(parent, "拠点編集", new BaseEditPanel());
      setWidth(480);
    }
    
    @Override
    protected void setInput(Base base) {
      panel.showBase(base);
    }
    
    @Override
    protected Base getOutput() {
      return panel.collectBase();
    }
  }
  
  @Override
  protected void initialize() {
  }

  /**
   * 拠点のオブジェクトを表示する。
   */
  public void showBase(Base base) {
    // Kept so collectBase knows whether to update this record or create a new one; for a new base
    // the name and remarks inputs are left as they are.
    this.base = base;

    // 拠点がnullなら新規。拠点番号は自動。そうでなければ拠点オブジェクトの内容を表示
    if (this.base == null) {
      numberLabel.setText("作成時に自動設定");
    } else {
      numberLabel.setText("" + this.base.bas_number);
      nameText.setText(this.base.bas_name);
      remarksText.setText(this.base.bas_remarks);
    }
    
  }
  
  /**
   * 入力された拠点のオブジェクトを収集する。不正な場合にはnullが返る。
   */
  public Base collectBase() {
    // 名称は必須
    String name  = StringUtil.blankToNull(nameText.getText()); 
    // A blank or missing name stops here with a message and a null result, before any record is
    // created or numbered.
    if (name == null) {
      MessageDialogs.showInfo(getShell(), "名称の指定がありません");
      return null;
    }
  
    // 既に拠点オブジェクトがあるなら処理せず
    if (this.base == null) {
      // 拠点番号は自動設定
      Base.BaseStore store = (Base.BaseStore) session.getRelated(Base.class);
      // The created record is kept in the base field, so a later collect updates that same record
      // instead of creating another and taking another number.
      this.base = store.create();
      this.base.bas_number = store.nextNumber();
    }
    
    // 入力内容を設定して書き込む
    base.bas_name = nameText.getText();
    base.bas_remarks = remarksText.getText();
    // Written on every successful collect, for new and existing bases alike; the object returned
    // is the one now held in base.
    base.write(null);
    return this.base;
  }

  
}
