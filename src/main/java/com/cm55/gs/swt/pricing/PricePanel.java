/*
 * Shows today's prices from one PriceModel as right-aligned labels: one label per PriceKind, a
 * purchase-plus-carfare total, and a gross profit rate. setModel stores the model and calls
 * redraw. redraw clears every label and then fills each from the model at the current date. The
 * purchase, carfare and cost figures are masked unless AccessControl grants COST, and the rate is
 * masked unless it grants GROSS_PROFIT. The labels array is only built in initialize, so redraw
 * cannot run before it.
 */
package com.cm55.gs.swt.pricing;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.bl.goodslist.PriceModel;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;

import java.util.Formatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

/**
 * 価格を表示するパネル
 */
public class PricePanel extends BasePanel {

  /**
   * モデル
   */
  protected PriceModel priceModel;
    
  public PricePanel() {
    
    Item salesItem = new LabeledItem("本日販売価格",
      new RowItems(
        new SpacerItem(null, "ﾒｰｶｰ価格"),
        new SpacerItem("makerLabel", ""),
        new SpacerItem(null, "表示価格"),
        new SpacerItem("displayLabel", ""),
        new SpacerItem(null, "売上価格"),
        new SpacerItem("sellingLabel", ""),
        new SpacerItem(null, "値引価格"),
        new SpacerItem("discountLabel", "")
    ));
    
    Item purchaseItem = new LabeledItem("本日仕入価格", 
        new RowItems(
            new SpacerItem(null, "標準仕入価格"),
            new SpacerItem("purchaseLabel", ""),
            new SpacerItem(null, "標準仕入運賃"),
            new SpacerItem("carfareLabel", ""),
            new SpacerItem(null, "仕入 + 運賃"),
            new SpacerItem("costLabel", "")
        )
    );
    
    Item profitItem = new LabeledItem(null, "本日売上価格粗利率",
      new SpacerItem("profitLabel", ""));
      
    this.panelItem = new FormItem(this,
      new ItemGroup(
        salesItem,
        new ItemList(
          purchaseItem,
          profitItem
        )
      )
    );
  }
  /** 「メーカー」価格 */
  @Bound public Label makerLabel;
  /** 「表示」価格 */
  @Bound public Label displayLabel;
  /** 「売上」価格 */
  @Bound public Label sellingLabel;
  /** 「値引」価格 */
  @Bound public Label discountLabel;
  /** 各種価格リスト */
  protected Label [] labels;
  
  /** 標準仕入価格 */
  @Bound public Label purchaseLabel;
  /** 標準仕入運賃 */
  @Bound public Label carfareLabel;
  /** 「仕入 + 運賃」価格 */
  @Bound public Label costLabel;
  
  /** 本日売上価格粗利率 */
  @Bound public Label profitLabel;
  
  @Override
  protected void initialize() {
    
    // The array order must follow PriceKind's ordinals, since redraw writes to
    // labels[k.ordinal()]. The assertion checks only the count of six.
    labels = new Label[] {
      makerLabel, displayLabel, sellingLabel, discountLabel,
      purchaseLabel, carfareLabel,
    };
    
    assert labels.length == PriceKind.values().length;
    
    for (Label label: labels) {
      label.setAlignment(SWT.RIGHT);
    }
    
    costLabel.setAlignment(SWT.RIGHT);
    profitLabel.setAlignment(SWT.RIGHT);
  }

  /**
   * モデルをセットする
   * @param model
   */
  public void setModel(PriceModel model) {
    this.priceModel = model;
    redraw();
  }
  
  /**
   * 現在の時刻、モデルから価格情報を再表示する
   */
  public void redraw() {
    
    for (Label label: labels) {
      label.setText("");
    }
    purchaseLabel.setText("");
    carfareLabel.setText("");
    costLabel.setText("");
    profitLabel.setText("");
    
    // Without a model, every label stays blank.
    if (priceModel == null) return;
    
    EDate today = new EDate();
    String s;
    
    // Adds the standard purchase and carfare prices even when they are masked, to fill costLabel.
    // For example, 1000 and 50 give 1050.
    Price cp = new Price();      
    for (PriceKind k: PriceKind.values()) {
    
      Price p = priceModel.getPriceAt(today, k);
      
      // 「仕入」は権限がなければ見せない
      switch (k) {
      case StdPurchase:
      case Carfare:
        cp = cp.plus(p);
        if (AccessControl.hasPermission(AccessControl.COST)) s = formatPrice(p);
        else s = "◆◆◆";
        break;
      default:
        s = formatPrice(p);
      }
      labels[k.ordinal()].setText(s);
    }
    if (AccessControl.hasPermission(AccessControl.COST)) {
      costLabel.setText(formatPrice(cp));
    } else {
      costLabel.setText("◆◆◆");
    }
    
    if (AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) {
      Formatter f = new Formatter();
      // One decimal place and a percent sign, for example 23.456 shows as "23.5%".
      f.format("%.1f%%", priceModel.getGrossProfitRateAt(today));
      profitLabel.setText(f.toString());
    } else {
      profitLabel.setText("◆◆◆");
    }
  }
  
  private String formatPrice(Price p) {
    // A price with a zero body shows as not set. Otherwise the body is shown, followed by the
    // total in parentheses.
    if (p.getBody().isZero()) return "未設定";
    return p.getBody().toString()+"  ( "+p.getTotal().toString()+" )";
  }
  
  private final void noop() {}

  
}
