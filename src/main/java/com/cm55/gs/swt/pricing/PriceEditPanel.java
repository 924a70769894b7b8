/*
 * Prices of one goods item: today's prices (PricePanel) above the list of its price rows, one row
 * per valid-from date with a column per price kind, read through a PriceModel. Built editable, it
 * also has an entry line: a date, a price kind and a price set that price on the row of that date
 * (adding the row if needed; a kind's first price goes on the 初期値 row of the earliest date), and
 * the selected row can be removed. save writes the model. Edit
 * mode enables the entry line; clearButtons empties it.
 */
package com.cm55.gs.swt.pricing;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.DefaultValues;
import com.cm55.gs.bl.goodslist.PriceModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 一商品の価格の表示・編集パネル
 */
public class PriceEditPanel extends BasePanel {

  /**
   * When false, the entry fields are never created, so any code touching dateText, kindRadios,
   * priceText or the two buttons must check it first, as initialize and clearButtons do.
   */
  private final boolean editable;
  /**
   * Read only in initialize, so it takes effect only if withEditMode is called before the panel is
   * initialized; nothing else enables the entry line.
   */
  private boolean editMode;
  private PricePanel todayPanel;
  /**
   * Null until setGoods receives a goods item. The grid columns read it by row, and setPrice,
   * removeRow and save return early while it is null.
   */
  private PriceModel model;

  @Bound public Grid priceGrid;
  @Bound public TextEdit dateText;
  @Bound public RadioGroup kindRadios;
  @Bound public TextEdit priceText;
  @Bound public Button setButton;
  @Bound public Button removeButton;

  /**
   * @param editable 入力欄を持つか
   */
  public PriceEditPanel(boolean editable) {
    this.editable = editable;
    addChildren(todayPanel = new PricePanel());
    // Stays null for a read-only panel and is passed as null into the column layout, below the
    // today panel and the grid.
    Item entry = null;
    if (editable) {
      entry = new RowItems(new Item[] {
        new SpacerItem(null, "適用日"), new FieldItem("dateText", TextEdit.class),
        new SpacerItem(null, "種類"), new RadioOptions("kindRadios", PriceKind.descriptions),
        new SpacerItem(null, "価格(税抜)"), new FieldItem("priceText", TextEdit.class),
        new ButtonItem("setButton", "設定", "setPrice"),
        new ButtonItem("removeButton", "行削除", "removeRow")
      });
    }
    panelItem = new FormItem(this, new Layouts.ColumnLayout(todayPanel.getPanelItem(),
        new FieldItem("priceGrid", Grid.class), entry));
  }

  /** 編集モードを設定する */
  public PriceEditPanel withEditMode(boolean value) {
    editMode = value;
    return this;
  }

  @Override
  protected void initialize() {
    // One column for the date plus one per price kind. A kind's column sits at its ordinal plus
    // one, so the kind with ordinal 0 fills column 1.
    Column[] columns = new Column[PriceKind.length() + 1];
    columns[0] = new Column("適用日", "1111/11/11*") {
      @Override protected String getText(int row) {
        EDate date = model.getRow(row).getDate();
        // The MIN_DATE row holds each kind's first price, so it is labelled 初期値 instead of showing
        // a date.
        return date.equals(DefaultValues.MIN_DATE) ? "初期値" : date.toString();
      }
    };
    for (PriceKind kind: PriceKind.values()) {
      columns[kind.ordinal() + 1] = new RightTextColumn(kind.desc, "1234567890") {
        @Override protected String getText(int row) {
          // A kind with no price on that row shows an empty cell rather than a zero.
          if (!model.getRow(row).hasPrice(kind)) return "";
          Price p = model.getRow(row).getCell(kind).toValue();
          return p.getBody().toString();
        }
      };
    }
    priceGrid.setColumns(columns);
    priceGrid.setRowSelect(true);
    if (editable) {
      // Selling is preselected here and again in clearButtons, so setPrice always finds a selected
      // kind.
      kindRadios.select(PriceKind.Selling.ordinal());
      dateText.setEnabled(editMode);
      priceText.setEnabled(editMode);
      setButton.setEnabled(editMode);
      removeButton.setEnabled(editMode);
    }
  }

  /** 商品を設定する。nullならクリア */
  public void setGoods(Goods goods) {
    // A fresh PriceModel is built for each goods item. Changes held in the previous model are not
    // written unless save ran first.
    model = goods == null ? null : new PriceModel(goods);
    todayPanel.setModel(model);
    priceGrid.setRowCount(model == null ? 0 : model.getRowCount());
  }

  /** 入力欄をクリアする */
  public void clearButtons() {
    if (!editable) return;
    dateText.setText("");
    priceText.setText("");
    kindRadios.select(PriceKind.Selling.ordinal());
  }

  /** 入力された日付の行に価格を設定する */
  @EventHandler public void setPrice(SelectionEvent e) {
    if (model == null) return;
    // EDate.parse returns null for text it cannot read, which stops here with a warning.
    EDate date = EDate.parse(dateText.getText());
    if (date == null) {
      MessageDialogs.showWarning(getShell(), "適用日を「年/月/日」で入力してください");
      return;
    }
    GsPrice price;
    try {
      // Any RuntimeException from GsPrice on the trimmed text is reported as a non-numeric price.
      price = new GsPrice(priceText.getText().trim());
    } catch (RuntimeException ex) {
      MessageDialogs.showWarning(getShell(), "価格を数字で入力してください");
      return;
    }
    // The radio buttons were built from PriceKind.descriptions, so the selection index is used as
    // the kind's ordinal.
    PriceKind kind = PriceKind.values()[kindRadios.getSelectionIndex()];
    // 種類の最初の価格は、一括編集と同じく最古日付の初期値とする
    if (model.getRowCount() == 0 || model.getPriceValue(model.getRowCount() - 1, kind).getBody().isZero()) {
      // Example: if the goods item has no rows, or its last row has a zero price for this kind, an
      // entered date such as next month becomes MIN_DATE, and the price lands on the 初期値 row.
      date = DefaultValues.MIN_DATE;
    }
    // The flag is false only around addRow and the date search. It is set back to true before the
    // grid rereads the row count.
    model.setIncludePast(false); // 表示されない過去の行（初期値など）も探す
    int row = model.addRow(date);
    // On a negative result, the row with this date is searched for from the last row back. If none
    // matches, row stays -1 and no price is set.
    if (row < 0) {
      for (row = model.getRowCount() - 1; row >= 0; row--) {
        if (model.getRow(row).getDate().equals(date)) break;
      }
    }
    if (row >= 0) model.getRow(row).getCell(kind).setPrice(false, price);
    model.setIncludePast(true);
    // The row count and today's prices are refreshed because a new row can shift the grid rows and
    // change today's price.
    priceGrid.setRowCount(model.getRowCount());
    todayPanel.redraw();
  }

  /** 選択行を削除する。本日以降の行のみ */
  @EventHandler public void removeRow(SelectionEvent e) {
    int row = priceGrid.getSelectedRow();
    if (model == null || row < 0) return;
    // Rows dated before today are refused; a row dated today can still be removed.
    if (model.getRow(row).getDate().compareTo(new EDate()) < 0) {
      MessageDialogs.showWarning(getShell(), "過去の価格は削除できません");
      return;
    }
    model.removeRow(row);
    priceGrid.setRowCount(model.getRowCount());
    todayPanel.redraw();
  }

  /** 価格を書き込む */
  public void save() {
    // Writes every change held in the model in one call; setPrice and removeRow only change the
    // model.
    if (model != null) model.write();
  }
}
