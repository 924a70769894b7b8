/*
 * Edits one kind of label designs (GoodsLabelDesigns, CustomerLabelDesigns, LendingLabelDesigns):
 * a combo picks the design, a title field and a text area edit it, and buttons add, duplicate or
 * delete a design. The designs are loaded through DbUtil when the panel is initialized. Choosing a
 * design, or pressing 検証 after editing, writes the title and text back into the design and raises
 * a DesignChangedEvent carrying it, or null when there is none. save writes the whole list back.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelDesigns;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.ListSpec;
import com.cm55.grid.TextEdit;
import com.cm55.grid.TextItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

/**
 * ラベルデザイン群の編集
 */
public class DesignStore<T extends LabelDesigns> extends BasePanel {

  /** デザイン群のクラス */
  private final Class<T> designsClass;

  /** デザイン群 */
  private T designs;

  /** デザイン選択 */
  @Bound public Combo designCombo;

  /** タイトル */
  @Bound public TextEdit titleText;

  /** 設計内容 */
  @Bound public TextItem xmlText;

  public DesignStore(Class<T> designsClass) {
    this.designsClass = designsClass;
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      new Layouts.CompositeItemBuilder(
        new ListSpec("designCombo", new String[0], "designSelected"),
        new FieldItem("titleText", TextEdit.class),
        null),
      new FieldItem("xmlText", TextItem.class),
      new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[] {
          new ButtonItem(null, "新規", "create"),
          new ButtonItem(null, "複製", "duplicate"),
          new ButtonItem(null, "削除", "delete")
        }),
        null,
        new ButtonItem(null, "検証", "verify"))
    ));
  }

  @Override
  protected void initialize() {
    designs = DbUtil.getInstance(session, designsClass, true);
    showDesigns();
  }

  /** 選択されたデザイン。なければnull */
  public LabelDesign getSelected() {
    return designs.getSelected();
  }

  @EventHandler
  public void designSelected(SelectionEvent e) {
    // 表示中の編集内容を元のデザインに戻してから切り替える
    applyEdit();
    designs.selection = designCombo.getSelectionIndex();
    showSelected();
  }

  @EventHandler
  public void create(SelectionEvent e) {
    applyEdit();
    designs.createDesign("(無題)");
    showDesigns();
  }

  @EventHandler
  public void duplicate(SelectionEvent e) {
    if (designs.getSelected() == null) return;
    applyEdit();
    designs.duplicateSelected();
    showDesigns();
  }

  @EventHandler
  public void delete(SelectionEvent e) {
    if (designs.getSelected() == null) return;
    designs.delete();
    showDesigns();
  }

  @EventHandler
  public void verify(SelectionEvent e) {
    applyEdit();
    showDesigns();
  }

  /** デザイン群を記録する */
  public void save() {
    applyEdit();
    DbUtil.setInstance(session, designs);
  }

  /** 編集内容を選択中のデザインに書き戻す */
  private void applyEdit() {
    LabelDesign design = designs.getSelected();
    if (design == null) return;
    design.setTitle(titleText.getText());
    // 内容が変わったときだけ設定し、解析結果を破棄させる
    if (!xmlText.getText().equals(design.getXml())) design.setXml(xmlText.getText());
  }

  /** デザイン一覧を表示しなおす */
  private void showDesigns() {
    designCombo.setItems(designs.getTitles());
    if (designs.selection >= 0) designCombo.select(designs.selection);
    designCombo.requestLayout(); // 項目の幅に合わせる
    showSelected();
  }

  /** 選択中のデザインを表示し、通知する */
  private void showSelected() {
    LabelDesign design = designs.getSelected();
    titleText.setText(design == null ? "" : design.getTitle());
    xmlText.setText(design == null ? "" : design.getXml());
    titleText.setEnabled(design != null);
    xmlText.setEnabled(design != null);
    dispatch(new DesignChangedEvent(design));
  }

  /** デザイン変更イベント */
  public static class DesignChangedEvent {
    public final LabelDesign design;
    private DesignChangedEvent(LabelDesign design) {
      this.design = design;
    }
  }
}
