/*
 * Edits the sales prices of several goods in one grid. SalesPriceDialog passes the goods IDs to
 * loadSalesPrices, which builds a SalesPriceModel, shows its sales date and sizes the grid.
 * Columns read each row from the model at paint time. The tax radios choose between a price's body
 * and its total for the price-kind and cost columns. Bulk actions change only the model and then
 * redraw: copy one kind to another, apply one gross profit rate to all rows, and change the sales
 * date. saveSalesPrices confirms, commits all rows and reports the error count from commitAll.
 * Selecting a row selects its goods in the GoodsStore.
 */
package com.cm55.gs.swt.pricing;

import com.cm55.gs.bl.goodslist.SalesPriceModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Layouts;
import com.cm55.grid.Colors;
import com.cm55.grid.ListSpec;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.Label2;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.EDate;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Converter;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.swt.calendar.DatePicker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

/**
 * 販売価格設定
 */
public class SalesPricePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SalesPricePanel.class);
  
  /**
   * The output is true after commitAll, even when some goods failed, or null when the user
   * declines the confirmation.
   */
  public static class SalesPriceDialog extends AbstractInputDialog<SalesPricePanel, Long[], Boolean> {

    public SalesPriceDialog(Control parentControl) {
      super(parentControl, "売価設定", new SalesPricePanel());
    }

    @Override
    protected void setInput(Long[] goodsIds) {
      panel.loadSalesPrices(goodsIds);
    }

    @Override
    protected Boolean getOutput() {
      return panel.saveSalesPrices();
    }
  }

  /**
   * Null until loadSalesPrices runs; every column and handler dereferences it.
   */
  private SalesPriceModel salesPrices;

  // =========================================================================
  // グリッド用コントロール
  @Bound public RadioGroup taxRadios;
  @Bound public Grid grid;
  
  private GoodsInfoButton infoButton;
  @Bound public Label2 salesDateLabel;
  @Bound public Combo copySrcCombo;
  @Bound public Combo copyDstCombo;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsOperation.html#SalesPrice");
  }

  /**
   * Both copy combos list these kinds in this order, so copySalesPrices can turn a combo index
   * straight back into a kind.
   */
  private static final PriceKind [] priceKinds = new PriceKind[] {
    PriceKind.Maker, PriceKind.Display, PriceKind.Selling, PriceKind.Discount    
  };
  
  public SalesPricePanel() {
    addChildren(infoButton = new GoodsInfoButton());
    
    Item infoItem = new LabeledItem(null, "情報", infoButton.getPanelItem());

    // Builds one label per kind from its desc field, in the same order as priceKinds.
    String [] texts = new Converter<PriceKind, String>(String.class) {
      @Override
      public String convert(PriceKind t) {
        return t.desc;
      }
    }.toTypedArray(priceKinds);
 
    Item copyItem = new LabeledItem(null, "売価コピー", 
      new Layouts.CompositeItemBuilder(null,
        new ItemGroup(
          new Layouts.CompositeItemBuilder(null,
              new ListSpec("copySrcCombo", texts, null),
              new LabelItem(null, "から")
          ),
          new Layouts.CompositeItemBuilder(null,
              new ListSpec("copyDstCombo", texts, null),
              new LabelItem(null, "へ")
          )
        ),
        new ButtonItem(null,"コピー", "copySalesPrices")
    ));
    
    Item otherItem = new LabeledItem(null, "全粗利率", new ButtonItem(null, "全率設定", "setGrossProfitRate"));
    
    Item salesDateItem = new LabeledItem(null,
        "販売価格適用日付", 
        new Layouts.CompositeItemBuilder(
            new ButtonItem(null, "選択", "salesDateSelection"),
            new LabelItem("salesDateLabel", ""),
            null
        )
    );
    
    // Radio index 0 is "税別" and index 1 is "税込". getText in the price and cost columns branches on
    // that index.
    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(
            new RadioOptions("taxRadios", new String[] {"税別", "税込"}, "taxChanged"),
            new FieldItem("grid", Grid.class),
            new ItemList(
                new SpacerItem(null, "異常：×印は価格異常状態を示します。　　予定：※印は明日以降に何からの価格変更予定があります。"),
                new Layouts.CompositeItemBuilder(infoItem, new Layouts.CompositeItemBuilder(null, new ActionItem(copyItem), otherItem), salesDateItem)
            )
        )
    );
    
  }
  
  @Override
  protected void initialize() {
    // Selecting index 1 makes the grid show totals (getTotal) until the user switches to body
    // prices.
    taxRadios.select(1);
    
    final String priceWidth = "1234567890";
    grid.setRowSelect(true);
    grid.setColumns(new Column[] {
        // ｺｰﾄﾞ
        new NumberColumn("ｺｰﾄﾞ", "12345678") {
          @Override
          protected Number getNumber(int row) {return salesPrices.getRow(row).getGoods().gds_code;}
        },
        // 商品
        new Column("商品", null) {
          @Override
          protected String getText(int row) {return salesPrices.getRow(row).getGoods().getFullName();}
        }, 
        // ﾒｰｶｰ価格
        new PriceKindColumn("\uff92\uff70\uff76\uff70", PriceKind.Maker), 
        // 表示価格
        new PriceKindColumn("表示", PriceKind.Display),
        // 売上価格
        new PriceKindColumn("売上", PriceKind.Selling),
        // 値引価格
        new PriceKindColumn("値引", PriceKind.Discount),
        // 異常
        new TextColumn("異常", priceWidth) {
          @Override
          protected String getText(int row) {          
            // Marks abnormal rows with "×" and leaves the other rows blank.
            return (salesPrices.getRow(row).isAbnormal() ? "×":"");
          }
        }, 
        // 原価
        new RightTextColumn("原価", priceWidth) {
          @Override
          protected String getText(int row) {
            Price value = salesPrices.getRow(row).getCostPrice();
            // Index 0 shows the cost price's body; any other index shows its total, the same rule
            // as PriceKindColumn.
            if (taxRadios.getSelectionIndex() == 0) return value.getBody().toString();
            else return value.getTotal().toString();
          }
        }, 
        // 粗利
        new RightTextColumn("粗利", priceWidth) {
          @Override
          protected String getText(int row) {
            // The profit and profit-rate columns ignore the tax radio selection.
            return salesPrices.getRow(row).getProfit().toString();
          }
        }, 
        // 粗利率
        new RightTextColumn("粗利率", priceWidth) {
          @Override
          protected String getText(int row) {
            // Concatenating with "" turns the profit rate into the cell text.
            return salesPrices.getRow(row).getProfitRate() + "";
          }
        }, 
        // 変更
        new TextColumn("予定", "変更　") {
          @Override
          protected String getText(int row) {
            return salesPrices.getRow(row).isScheduled() ? "※":"";
          }
        }
    });
    // A grid selection calls gridSelection with the selected row.
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
  }

  /**
   * One column per price kind. It shows the body or the total according to the tax radio and uses
   * the highlight colour for a kind whose price has changed in that row.
   */
  private class PriceKindColumn extends RightTextColumn {
    PriceKind kind;
    private PriceKindColumn(String name, PriceKind kind) {
      super(name, "123456789012");
      this.kind = kind;
    }
    @Override
    protected String getText(int row) {
      Price value = salesPrices.getRow(row).getPrice(kind);
      if (taxRadios.getSelectionIndex() == 0) return value.getBody().toString();
      else return value.getTotal().toString();
    }
    @Override
    protected Color getForeground(int row) {
      if (salesPrices.getRow(row).isPriceChanged(kind)) return Colors.HIGHLIGHT;
      return null;
    }
  }
  
  private final void doNothing() {}

  public void loadSalesPrices(Long[] goodsIds) {
    salesPrices = new SalesPriceModel(session, goodsIds);
    salesDateLabel.setText(salesPrices.getSalesDate().toString());
    grid.setRowCount(salesPrices.getRowCount());
  }
  
  /**
   * Applies the same body-or-total rule as PriceKindColumn.getText for any row and kind.
   */
  private String getPriceText(int row, PriceKind kind) {
    Price value = salesPrices.getRow(row).getPrice(kind);
    if (taxRadios.getSelectionIndex() == 0) return value.getBody().toString();
    else return value.getTotal().toString();    
  }
  
  @EventHandler public void taxChanged(SelectionEvent e) {
    // The price columns read the radio only while painting, so a full redraw is needed after a
    // switch.
    grid.redraw();
  }
  
  @EventHandler public void salesDateSelection(SelectionEvent e) {
    // The model's current sales date is passed as the picker's starting value, and a null result
    // leaves everything unchanged.
    EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, salesPrices.getSalesDate());
    if (newDate == null) return;
    salesPrices.setSalesDate(newDate);
    // The label is refreshed from the model rather than from newDate.
    salesDateLabel.setText(salesPrices.getSalesDate().toString());
      grid.redraw();
  }
  
  @EventHandler public void setGrossProfitRate(SelectionEvent e) {
    Integer value = new PriceInputDialog(getShell(), "全商品に適用する粗利率").open();
    if (value == null) return;
    // Only rates from 0 to 99 are applied; anything else is dropped without a message. For
    // example, 30 calls setGrossProfitRate(30) and redraws.
    if (value < 0 || value > 99) return;
    
    salesPrices.setGrossProfitRate(value);
    grid.redraw();
  }
  
  /**
   * 売価をコピー
   */
  @EventHandler public void copySalesPrices(SelectionEvent e) {
    int srcIndex = copySrcCombo.getSelectionIndex();
    int dstIndex = copyDstCombo.getSelectionIndex();    
    // A combo with no selection gives -1, and source equal to destination is rejected too. For
    // example, source 0 and destination 2 copy Maker prices into Selling prices.
    if (srcIndex < 0 || dstIndex < 0 || srcIndex == dstIndex) {
      MessageDialogs.showWarning(getShell(), "コピーできません");
      return;
    }
    PriceKind src = priceKinds[srcIndex];
    PriceKind dst = priceKinds[dstIndex];
    
    boolean yes = MessageDialogs.askConfirm(getShell(), "全商品の" + src.desc + "を、" + dst.desc + "にコピーします");
    if (yes == false) return;
    salesPrices.copyPrices(src, dst);
    grid.redraw();
  }
  
  @EventHandler public void gridSelection(GridSelectionEvent e) {
    // A negative row means no row is selected, so nothing is sent to the store.
    if (e.row < 0) return;
    Goods goods = salesPrices.getRow(e.row).getGoods();
    GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
    // Passes this panel as the source of the selection.
    goodsStore.select(this, goods);
  }
  
  public Boolean saveSalesPrices() {

    // The change notice is added only when the model has changes, but confirmation is asked in
    // every case.
    StringBuilder s = new StringBuilder();
    if (salesPrices.hasChanges()) {
      s.append("販売価格の変更があります。この変更は " + salesPrices.getSalesDate() + " から有効です。\n");
    }
    
    boolean yes = MessageDialogs.askConfirm(getShell(), s + "書き込みを行います。よろしいですか？");
    if (yes == false) return null;
    
    int errors = salesPrices.commitAll();
    // A positive count from commitAll is reported to the user, and the method still returns true.
    if (errors > 0) MessageDialogs.showInfo(getShell(), "他の端末がロック中のため、" + errors + " 件の商品の価格変更は行われませんでした。");
    return true;
  }
  
}
