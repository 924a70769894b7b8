/*
 * Hosts one SummaryReport model with a time span control, a detail table, charts and an output
 * panel, plus optional items from subclasses. setModel applies the span settings to the model,
 * passes the model to the charts and output, and recalculates. Later span changes repeat the same
 * apply-and-recalculate step. Recalculation runs only when the model reports itself stale, and it
 * ends by redrawing the table and charts and calling the onReset hook.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.summary.SummaryReport;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class SalesSumPanel2<T extends SummaryReport>
    extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SalesSumPanel2.class);

  ///////////////////////////////

  private TimeSpanPanel upperPanel;
  private SumDetailPanel lowerPanel;
  private SumChartPanel<T> chartPanel;
  private SalesSumPanel<T> outputPanel;

  @Bound
  public Group tableGroup;

  protected T model;

  // Dialogから使う場合はinitがtrue。自己を初期化する。
  public SalesSumPanel2(boolean init) {
    // With false no layout is built, so the caller must call buildLayout itself.
    if (init) buildLayout((Item)null, (Item)null, (Item)null);
  }

  // 派生クラス用
  protected SalesSumPanel2(Item upper, Item lower, Item additional) {
    // upper, lower and additional may each be null, as the public constructor passes them.
    buildLayout(upper, lower, additional);
  }

  protected void buildLayout(Item upper, Item lower, Item additional) {
    addChildren(upperPanel = new TimeSpanPanel());
    addChildren(lowerPanel = new SumDetailPanel());
    addChildren(chartPanel = new SumChartPanel<>());
    addChildren(outputPanel = new SalesSumPanel<>());

    // グラフと出力を横に
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        upperPanel.getPanelItem(),
        new LabeledItem(
            "tableGroup",
            "",
            new Layouts.ColumnLayout(
                new Layouts.CompositeItemBuilder(null, upper, null),
                lowerPanel.getPanelItem(),
                lower
            )
        ),
        new Layouts.CompositeItemBuilder(
            null,
            additional,
            new Layouts.CompositeItemBuilder(
                null,
                new LabeledItem(null, "集計グラフ", chartPanel.getPanelItem()),
                new LabeledItem(null, "出力", outputPanel.getPanelItem())
            )
        )
    ));
  }

  @Override
  protected void initialize() {
    upperPanel.addListener(TimeSpanPanel.SettingSnapshot.class, new Object() {
      @EventHandler
      public void processEvent(TimeSpanPanel.SettingSnapshot e) {
        // Span changes that arrive before a model is set are ignored.
        if (model == null) return;
        upperPanel.applyTo(model);
        reset();
      }
    });
  }

  public TimeSpanPanel getUpperPanel() {
    return upperPanel;
  }

  public SalesSumPanel2<T> setModel(T model) {
    if (log.isTraceEnabled()) log.trace("setModel " + model);
    // A model is required, because reset uses it without checking for null.
    assert (model != null);
    this.model = model;

    upperPanel.applyTo(model);

    tableGroup.setText(model.getTitle());

    chartPanel.setModel(model);
    outputPanel.setModel(model);

    // Returns this so that setModel can be chained.
    reset();
    return this;
  }

  /**
   * A model that is not stale skips both the recalculation and the redrawing.
   */
  protected void reset() {
    if (log.isTraceEnabled()) log.trace("reset " + model);

    // モデルのデータがまだ有効なら何もすることはない
    if (!model.isStale())
      return;

    // モデルデータの再集計
    try {
      new ProgressDialog(getShell(), "集計中", true).
        run(
            new Invoker.Callback<Object>() {
              @Override
              public Object execute(ProgressInfo info) {
                // 再計算
                model.ensure(info);
                return null;
              }
            }
        );
    } catch (ProgressInfo.ProgressException e) {
      // On cancel the error is shown and the rows are cleared, and the table and charts are still
      // redrawn with the emptied model.
      MessageDialogs.showError((Control)getShell(), "集計は中止されました");
      model.clearRows();
    }

    /*
     * タブやグラフは自動更新する
     */
    lowerPanel.setReport(model);
    chartPanel.showCharts();
    onReset();
  }

  /**
   * Hook for subclasses, called after each redraw; it is empty here.
   */
  protected void onReset() {

  }

  /////////////////////////////////////////////////////////////
  // Dialogとして表示する
  /////////////////////////////////////////////////////////////
  public static class SalesSumWindow extends BasePanel.AbstractPanelDialog<SalesSumPanel2<SummaryReport>> {

    private SummaryReport model;

    @SuppressWarnings("unchecked")
    public SalesSumWindow(Control parentControl, SummaryReport model) {
      // The raw type is used because the dialog is typed by SummaryReport; passing true builds the
      // default layout.
      super(parentControl, model.getTitle(), new SalesSumPanel2(true));
      assert (model != null);
      this.model = model;
    }

    @Override
    public void loadContent(Session session) {
      panel.init(session, getShell());
      assert (model != null);
      // The model given to the constructor is passed on only after the session is attached.
      panel.setModel(model);
      restoreBounds(session);
    }
  }
}
