/*
 * Shows the results of one bargain sale: the bargain itself at the top, a counting date span that
 * can be shifted or set, and tabs with totals and per-goods figures. setInput builds a
 * BargainAchieveModel from the bargain, shares it with both tab panels and runs the first
 * calculation. Every span change goes through restrictSpan and then a full recalculation under a
 * progress dialog. After that the span controls and both tabs are redrawn from the model.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.summary.BargainAchieveModel;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.bargain.BargainSummaryPanel;
import com.cm55.gs.swt.date2.DateSpanPanel2;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;

/**
 * 特売の集計を行う。
 * 
 */
public class BargainAchieve extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(BargainAchieve.class);

  /**
   * 集計対象となる特売を提供。
   */
  private BargainAchieveModel bargainSummary;

  /////////////////
  // 構成要素
  private BargainSummaryPanel upperPanel;
  /**
   * This is an inner class instance, so it reads and recalculates the outer bargainSummary.
   */
  private DateSpanPanel spanPanel;

  @Bound
  public TabFolder lowerTab;
  private SumTablePanel totalPanel;
  private GoodsSumPanel goodsPanel;

  private static final String DIGITS = "1234567890";

  @Override
  protected HelpLauncher getHelp() 
  {
    return new HelpLauncher("window/common/BargainAchieve.html");
  }
  
  public BargainAchieve() {
    // 自身の子供とする
    addChildren(upperPanel = new BargainSummaryPanel());

    addChildren(spanPanel = new DateSpanPanel());

    addChildren(totalPanel = new SumTablePanel());
    addChildren(goodsPanel = new GoodsSumPanel());

    /**
     * 下半分はタブを開くことにしておく。
     */
    LabeledItem totalItem = new LabeledItem(null, "", totalPanel.getPanelItem());
    LabeledItem goodsItem = new LabeledItem(null, "", goodsPanel.getPanelItem());

      
    // Tab order matters: index 0 is the totals tab and index 1 the per-goods tab, which setInput
    // selects by number.
    Item lowerItem = new GroupSpec(
        "lowerTab",
        null, 
        new GroupSpec.ItemDefinition("特売分合計", totalItem), 
        new GroupSpec.ItemDefinition("各商品集計", goodsItem)
    );

    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        new ItemList(upperPanel.getPanelItem(), spanPanel.getPanelItem()), // 上半分
        lowerItem, // 下半分
        null
    ));
  }

  @Override
  protected void initialize() {

  }

  /**
   * 表示する特売を設定する。
   * 
   * @param input
   */
  public void setInput(final BargainAchieveInput input) {

    upperPanel.showBargain(input.bargain);
    // A new model is made for each input, and both tab panels get the same instance so they show
    // the same calculation.
    bargainSummary = new BargainAchieveModel(input.bargain);

    totalPanel.setModel(bargainSummary);
    goodsPanel.setModel(bargainSummary);

    /*
     * 最初の集計を行う
     */
    reset();

    // 特定の商品が選択されているならば選択
    if (input.goods != null) {
      // 次回のGUI更新時に実行する
      MessageDialogs.invokeLater(new Runnable() {
        // Deferred to the next GUI update so that the tab switch and goods selection happen after
        // reset has refreshed the panels.
        public void run() {
          lowerTab.setSelection(1);
          goodsPanel.selectGoods(input.goods);
        }
      });
    }

  }

  /** 指定に従って再集計 */
  private void reset() {
    // calculate runs inside the progress dialog; the callback's return value is not used.
    new ProgressDialog(getShell(), "データ取得中").run(
        new Invoker.Callback<Object>() {
          public BargainAchieveModel execute(ProgressInfo prog) {
            bargainSummary.calculate(prog);
            return null;
          }
        }
    );
    // The panels are refreshed only after the calculation, so they read the updated model data.
    spanPanel.reset();
    totalPanel.reset();
    goodsPanel.reset();
  }

  //////////////////////////////////////////////////
  // 集計期間（Bargain.Spanのサブセットであることが想定される）
  //////////////////////////////////////////////////
  public class DateSpanPanel extends BasePanel {

    @Bound
    public Label2 spanLabel;

    @Bound
    public Button prevButton;

    @Bound
    public Button nextButton;

    @Bound
    public Button setButton;

    public DateSpanPanel() {
      panelItem = new FormItem(this, new LabeledItem(null, "集計範囲", new Layouts.CompositeItemBuilder(
          null,
          new LabelItem("spanLabel", ""),
          new ItemGroup(
              new ButtonItem("prevButton", "前へ", "prevDates"),
              new ButtonItem("nextButton", "後へ", "nextDates"),
              new ButtonItem("setButton", "設定", "setDates")
          )
      )));
    }

    @Override
    protected void initialize() {

    }

    /**
     * The buttons are judged against the cover span. Moving in a direction is blocked only where
     * the cover span has a fixed end that the counting span already reaches; a null end leaves
     * that direction open.
     */
    public void reset() {
      DateSpan countingSpan = bargainSummary.getSpan();
      DateSpan coveringSpan = bargainSummary.getCoverSpan();

      // 期間をラベルに表示
      spanLabel.setText(bargainSummary.getSpan().toString());
      // 前ボタン
      if (coveringSpan.getStart() != null
          && coveringSpan.getStart().compareTo(countingSpan.getStart()) >= 0) {
        // Example: if the cover span and the counting span both start on the 1st, moving back is
        // disabled.
        prevButton.setEnabled(false);
      } else prevButton.setEnabled(true);

      // 後ボタン
      if (coveringSpan.getEnd() != null
          && countingSpan.getEnd().compareTo(coveringSpan.getEnd()) >= 0) {
        nextButton.setEnabled(false);
      } else nextButton.setEnabled(true);

      // 設定ボタン
      setButton.setEnabled(!coveringSpan.equals(countingSpan));
    }

    // 前ボタン
    @EventHandler
    public void prevDates(SelectionEvent e) {
      // Shifts both ends back by the span length, keeping the length: if getDays() returns 7, a
      // span from the 8th to the 14th moves to the 1st to the 7th.
      DateSpan countingSpan = bargainSummary.getSpan();
      int days = countingSpan.getDays();
      applySpan(new DateSpan(
          countingSpan.getStart().plusDays(-days),
          countingSpan.getEnd().plusDays(-days)
      ));
    }

    // 次ボタン
    @EventHandler
    public void nextDates(SelectionEvent e) {
      // Same shift, but forward by the span length.
      DateSpan countingSpan = bargainSummary.getSpan();
      int days = countingSpan.getDays();
      applySpan(new DateSpan(
          countingSpan.getStart().plusDays(days),
          countingSpan.getEnd().plusDays(days)
      ));
    }

    // 設定ボタン
    @EventHandler
    public void setDates(SelectionEvent e) {
      DateSpan newSpan = new DateSpanPanel2.DateSpanDialog(getShell(), SpanType.BOTH).edit(session,
          bargainSummary.getSpan()
      );

      // The dialog returns null on cancel, and then the span is left unchanged.
      if (newSpan == null) return;

      applySpan(newSpan);
    }

    // 期間設定を適用して再集計
    private void applySpan(DateSpan newSpan) {
      // restrictSpan must run before the outer reset so that the recalculation uses the new span.
      bargainSummary.restrictSpan(newSpan);
      BargainAchieve.this.reset();
    }

  }

  ///////////////////////////////////////////////////////////////////////
  // Dialog用入力
  ///////////////////////////////////////////////////////////////////////

  public static class BargainAchieveInput {
    public final Bargain bargain;
    /**
     * May be null; a non-null goods is selected in the per-goods tab after loading.
     */
    public final Goods goods;

    public BargainAchieveInput(Bargain bargain, Goods goods) {
      this.bargain = bargain;
      this.goods = goods;
    }
  }

  public static class BargainAchieveWindow extends BasePanel.BaseErrorDialog<BargainAchieve, BargainAchieveInput> {
    public BargainAchieveWindow(Control parent) {
      super(parent, "特売実績", new BargainAchieve());
    }

    @Override
    protected void setInput(BargainAchieveInput input) {
      // The input is handed over to the hosted panel.
      panel.setInput(input);
    }
  }
}
