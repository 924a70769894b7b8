/*
 * Lists planned price changes from a PricePlanModel in a grid of date, goods code, goods name, and
 * tax-excluded and tax-included prices. The user picks the price kind with radios, a date with a
 * date picker, and whether to include all later entries. Each handler updates the model and then
 * calls reset, which sizes the grid to model.size(). The column objects pull each cell from
 * model.getEntry(row) as the grid asks for it. Buying prices are masked for users without cost
 * permission.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.goodslist.PricePlanModel;
import com.cm55.gs.db.goods.PriceDivision;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.util.EDate;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 価格変更予定を表示するパネル。
 *
 */
public class PricePlanPanel extends BasePanel {

  /** ロガー */
  private static final Logger logger = LoggerFactory.getLogger(PricePlanPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/PricePlan.html");
  }

  // 画面部品
  @Bound public RadioGroup kindRadios;
  @Bound public Label2 dateLabel;
  @Bound public Button allRestCheck;
  @Bound public Grid priceGrid;

  private PricePlanModel model;

  public PricePlanPanel() {
    // Radio order follows PriceKind.descriptions, and kindSelection maps the selected index back
    // through PriceKind.values(), so both must list the kinds in the same order.
    Item kindItem = new LabeledItem(null, "価格種類", new RadioOptions("kindRadios", PriceKind.descriptions, "kindSelection"));
    Item dateItem = new LabeledItem(null, "期間", new CompositeItemBuilder(
        new ButtonItem(null, "選択", "dateSelection"),
        new LabelItem("dateLabel", ""),
        new ButtonItem2("allRestCheck", "以降すべて", "restSelection")));
    panelItem = new FormItem(this, new ColumnLayout(
        new CompositeItemBuilder(kindItem, dateItem, null),
        new FieldItem("priceGrid", Grid.class), null));
  }
  
  @Override
  protected void initialize() {
    // The column objects are field initializers, so they already exist by the time initialize
    // runs.
    priceGrid.setColumns(new GridControl.Column[] { dateColumn, codeColumn, nameColumn, taxColumn, taxIncludedColumn });
    priceGrid.setRowSelect(true);
    model = new PricePlanModel(session);
    // 価格種類、期間をモデルから表示に反映
    kindRadios.select(model.getKind().ordinal());
    dateLabel.setText(model.getDate().toString());
    allRestCheck.setSelection(model.isAllRest());
    reset();
  }

  private final void noop() {}
  
  protected void reset() {
    // Only the row count is set here. Cell text is fetched through the column getters, so this is
    // called after every model change to bring the grid in line with the new model size.
    priceGrid.setRowCount(model.size());
  }
  
  @EventHandler
  public void kindSelection(SelectionEvent e) {
    PriceKind kind = PriceKind.values()[kindRadios.getSelectionIndex()];
    model.setKind(kind);
    reset();
  }
  
  @EventHandler
  public void dateSelection(SelectionEvent e) {
    EDate date = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    // A null date from the picker leaves the model and the label unchanged.
    if (date == null) return;
    model.setDate(date);
    dateLabel.setText(date.toString());
    reset();
  }
  
  @EventHandler
  public void restSelection(SelectionEvent e) {
    model.setAllRest(allRestCheck.getSelection());
    reset();
  }

  // 日付列
  private GridControl.Column dateColumn = new GridControl.Column("日付", "1111/11/11*") {
    @Override
    public String getText(int row) {
      return model.getEntry(row).getDate().toString();
    }
  };
  
  // コード列
  private GridControl.Column codeColumn = new NumberColumn("コード","123456789") {
    @Override
    public Number getNumber(int row) {
      return model.getEntry(row).getGoods().gds_code;
    }
  };
  
  // 商品名
  private GridControl.Column nameColumn = new GridControl.Column("商品", null) {
    @Override
    public String getText(int row) {
      return model.getEntry(row).getGoods().getFullName();
    }
  };
  
  // 税別
  private GridControl.Column taxColumn = new RightTextColumn("税別", "01234567890123") {
    @Override
    protected String getText(int row) {
      // When the chosen kind belongs to the buying division and the user lacks COST permission,
      // the cell shows a mask instead of the price. The tax-included column applies the same
      // check.
      if (model.getKind().division == PriceDivision.BUYING && !AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      return model.getEntry(row).getTaxExcluded().toString();
    }
  };
  
  // 税込
  private GridControl.Column taxIncludedColumn = new RightTextColumn("税込", "01234567890123") {
    @Override
    protected String getText(int row) {
      if (model.getKind().division == PriceDivision.BUYING && !AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      return model.getEntry(row).getTaxedPrice().toString();
    }
  };


  /**
   * Opens the panel in a dialog titled 価格変更予定.
   */
  public static class PricePlanPanelFactory extends AbstractPanelDialog<PricePlanPanel> {
    public PricePlanPanelFactory(Control parent) {
      super(parent, "価格変更予定", new PricePlanPanel());
    }
  }



}
