/*
 * A button offering a fixed list of goods information dialogs plus a help page. Each DialogDef
 * pairs a label with the dialog class opened for it. Open states live in a static array:
 * restoreOpenStates stores the array it is given, and getOpenStates hands that array back. Because
 * the field is static, state saved by one button is what every other instance of this button
 * reads.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog.MultiDialogButton;
import com.cm55.gs.swt.goods.chart.ranking.SalesRankingChart;
import com.cm55.gs.swt.goods.chart.trend.SalesTrendChart;
import com.cm55.gs.swt.goods.compare.CompareGoodsPanel;
import com.cm55.gs.swt.goods.panel.BargainPanel;
import com.cm55.gs.swt.goods.panel.PurchaseHistoryPanel;
import com.cm55.gs.swt.goods.panel.SumHistoryPanel;
import com.cm55.gs.swt.goods.set.ParentChildList;
import com.cm55.gs.swt.inventory.GoodsInventoryEditor;
import com.cm55.gs.swt.pricing.GoodsPricePanel;
import com.cm55.gs.swt.stocktake.StocktakeHistoryPanel;
import com.cm55.gs.swt.sum.CountingSpanSumPanel;

/**
 * 商品単体に関する情報を表示するためのボタン。
 */
public class GoodsInfoButton extends MultiDialogButton {
	public GoodsInfoButton() {
		// Each entry's label is what the user sees, and the class is what gets opened, so renaming
		// or moving a dialog class means updating its entry here.
		super("商品情報", new DialogDef[] {
			new DialogDef("基本情報", GoodsBasicPanel.BasicInfoTab.class),
			new DialogDef("集計･ｸﾞﾗﾌ", CountingSpanSumPanel.CountingSpanSumWindow.class),
			new DialogDef("売上履歴", SumHistoryPanel.SumHistoryTab.class),
			new DialogDef("仕入履歴", PurchaseHistoryPanel.PurchaseHistoryTab.class),
			new DialogDef("親子情報", ParentChildList.ParentChildFactory.class),
			new DialogDef("在庫情報", GoodsInventoryEditor.InventoryDialog.class),
			new DialogDef("発注情報", OrderHistoryPanel.OrderHistoryFrame.class),
			new DialogDef("入荷履歴", GoodsIncomingHistory.IncomingHistoryDialog.class),
			new DialogDef("商品画像", GoodsImagePanel.GoodsImageViewer.class),
			new DialogDef("商品検索", GoodsPicker.GoodsSearchWindow.class), 
			new DialogDef("商品価格", GoodsPricePanel.PriceDialog.class),
			new DialogDef("売上動向", SalesTrendChart.SalesTrendWindow.class),
			new DialogDef("売上順位", SalesRankingChart.SalesRankingWindow.class),
			new DialogDef("商品比較", CompareGoodsPanel.Window2.class),
			new DialogDef("棚卸履歴", StocktakeHistoryPanel.StocktakeHistoryItem.class),
			new DialogDef("特売情報", BargainPanel.BargainTab.class),
			new DialogDef("ユーザ列", UserColumnPanels.UserColumnEditorPanel.class),
			new DialogDef("備　　考", GoodsRemarksPanel2.GoodsRemarksWindow.class),
			new DialogDef("在庫遷移", StockMovePanel.StockMoveWindow.class)
		}, new HelpLauncher("window/common/GoodsInfo.html")
    );
  }
  
  @Override
  protected boolean[] getOpenStates() { return expandedState; }
  @Override
  protected void restoreOpenStates(boolean[]value) { expandedState = value; }
  
  /**
   * Shared across all instances and kept only for the life of the program, since nothing here
   * persists it.
   */
  private static boolean expandedState[];
}
