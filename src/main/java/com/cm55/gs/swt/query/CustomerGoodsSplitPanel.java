/*
 * Builds a two-pane query screen that puts a customer query panel and a goods query panel side by
 * side in a sash, with a row of radio buttons above it that choose which pane fills the sash. Both
 * child panels are registered through addChildren before the layout uses their panel items. The
 * radio group fires sashChanged, which maps the selected index back to a ViewMode and either
 * maximizes the matching group or restores the split. initialize starts in split mode, and
 * SplitPanelWindow opens the panel in a dialog as wide as the display's client area.
 */
package com.cm55.gs.swt.query;

import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 顧客選択と商品選択の分割ペイン
 */
public class CustomerGoodsSplitPanel extends BasePanel {
  
  private static final Logger LOG=LoggerFactory.getLogger(CustomerGoodsSplitPanel.class);

  /** 顧客・商品選択ラジオボタン */
  @Bound public RadioGroup customerGoodsRadios;
  /**
   * Constant order matters: the radio labels come from values() in declaration order, and both
   * initialize and sashChanged convert between mode and button index through ordinal() and
   * values(), so reordering the constants changes what each button does.
   */
  private static enum ViewMode {
    CUSTOMER("顧客最大化"),
    GOODS("商品最大化"),
    BOTH("画面分割");
    private final String desc;
    ViewMode(String desc) {
      this.desc=desc;
    }
    /**
     * Holds one label per constant in values() order, made by converting each mode to its desc
     * text.
     */
    public static final String modeLabels[]=new Converter<ViewMode,String>(String.class) {
      @Override
      public String convert(ViewMode src) {
        return src.desc;
      }
    }.toTypedArray(values());
  }
  
  @Bound public SashForm customerGoodsSash;
  @Bound public Group customerGroup;
  @Bound public Group goodsGroup;
  private GoodsQueryPanel goodsPanel;
  private CustomerQueryPanel customerPanel;
  
  public CustomerGoodsSplitPanel() {
    addChildren(goodsPanel=new GoodsQueryPanel());
    addChildren(customerPanel=new CustomerQueryPanel());

    // The 50/50 weights give the customer and goods groups equal shares of the sash while neither
    // is maximized; the names customerGroup and goodsGroup tie these groups to the bound fields
    // used in sashChanged.
    Item sashItem=
      new GridItem("customerGoodsSash", 
        new Item [] {
          new LabeledItem("customerGroup", "顧客", customerPanel.getPanelItem()),
          new LabeledItem("goodsGroup", "商品", goodsPanel.getPanelItem())
        },
        new int [] {50, 50});
    
    panelItem=new FormItem(this, 
      new ColumnLayout(
        new ActionItem(new RadioOptions("customerGoodsRadios", ViewMode.modeLabels, "sashChanged")),
        sashItem, null));
  }
  
  @Override
  protected void initialize() {
    // ラジオボタン選択
    customerGoodsRadios.select(ViewMode.BOTH.ordinal());
  }

  @EventHandler
  public void sashChanged(SelectionEvent e) {
    // Maps the selected button back to a mode by position, e.g. index 1 gives GOODS.
    ViewMode mode=ViewMode.values()[customerGoodsRadios.getSelectionIndex()];
    if (LOG.isTraceEnabled()) LOG.trace("sashChanged "+mode);
    switch (mode) {
    case CUSTOMER:
      customerGoodsSash.setMaximizedControl(customerGroup);
      break;
    case GOODS:
      customerGoodsSash.setMaximizedControl(goodsGroup);
      break;
    case BOTH:
      // Passing null clears the maximized control, so both groups show again.
      customerGoodsSash.setMaximizedControl(null);
      break;
    default:
      break;
    }
  }
  
  public static class SplitPanelWindow extends AbstractPanelDialog<CustomerGoodsSplitPanel> {
    public SplitPanelWindow(Control parent) {
      super (parent, "顧客問合せ", new CustomerGoodsSplitPanel());
      // 一覧の列は分類選択後に付くので、開く時点で画面幅を取っておく
      setWidth(getShell().getDisplay().getClientArea().width);
    }    
  }
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/CustomerQuery.html");
  }
}
