/*
 * Lets the user pick the period to summarise as a day span, a month span (with a moving-total
 * option) or a year span, with one of them active. All choices live in a Setting object loaded
 * from and saved to SettingsStore by class. Each edit updates its label and field, forces the
 * radio to the matching range, and calls changed(). That call saves the setting and dispatches a
 * SettingSnapshot. Callers then turn the active range into a SumCriteria, a SumSpan or model
 * spans. initialize must run before any handler, since every handler reads setting.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.HorizontalLayout;
import com.cm55.gs.bl.sum.SumModel;
import com.cm55.gs.bl.summary.SumSpan;
import com.cm55.gs.bl.query.criteria.DateCriteria;
import com.cm55.gs.bl.query.criteria.MonthCriteria;
import com.cm55.gs.bl.query.criteria.SumCriteria;
import com.cm55.gs.bl.query.criteria.YearCriteria;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.date2.DateSpanPanel2.DateSpanDialog;
import com.cm55.gs.swt.date2.IntSpanPanel.IntSpanDialog;
import com.cm55.gs.swt.date2.MonthSpanPanel.MonthSpanDialog;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.YearMonth;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 集計範囲選択。
 */
public class TimeSpanPanel extends BasePanel
{
  private static final Logger log = LoggerFactory.getLogger(TimeSpanPanel.class);

  /**
   * The radio index equals the SumRange ordinal, in the order of SumRange.DESCRIPTIONS.
   */
  @Bound
  public RadioGroup rangeRadios;

  @Bound
  public Label2 dateLabel;
  
  @Bound
  public Label2 monthLabel;
  
  @Bound
  public Button movingTotalCheck;
  
  @Bound
  public Label2 yearLabel;

  public TimeSpanPanel()
  {

    if (log.isTraceEnabled())
      log.trace("TimeSpanPanel()");

    // Selecting a radio only switches which stored span is active; the spans themselves keep their
    // values.
    Item rangeRadio = new RadioOptions("rangeRadios", SumRange.DESCRIPTIONS, "rangeSelection");

    // The date group holds a dialog button, the current span label, and previous/next buttons that
    // move by one day.
    Item dateItemComposite =
      new CompositeItemBuilder(
        new ButtonItem(null, "設定", "dateSelection"),
        new LabelItem("dateLabel", ""),
          new ItemGroup(new Item[] {
            new ButtonItem(null, "前", "previousDay"),
            new ButtonItem(null, "後", "nextDay") }));

    
    Item monthItemComposite =
      new CompositeItemBuilder(
        new ButtonItem(null, "設定", "monthSelection"),
        new LabelItem("monthLabel", ""),        
          new ButtonItem2("movingTotalCheck", "移動合計", "movingTotalChecked"));
      
    Item yearItemComposite =
      new CompositeItemBuilder(
        new ButtonItem(null, "設定", "yearSelection"),
          new LabelItem("yearLabel", ""),
          null);

    // The date, month and year groups share the row with widths 40, 40 and 20.
    panelItem = new FormItem(this,

      new CompositeItemBuilder(

        new LabeledItem(null, "範囲種類", rangeRadio),

        new HorizontalLayout(new Item[] {

          new LabeledItem(null, "日付範囲", dateItemComposite),
          
          new LabeledItem(null, "月範囲", monthItemComposite),

          new LabeledItem(null, "年範囲", yearItemComposite)

        }, new int[] { 40, 40, 20 }),

        null)

    );
  }

  /** 設定データ */
  protected Setting setting;

  /** パネル初期化 */
  @Override
  protected void initialize()
  {
    if (log.isTraceEnabled())  log.trace("sessionSet " + rangeRadios);
    // Loads the stored Setting for this session; the Setting constructor's defaults apply when
    // nothing was saved before.
    setting = SettingsStore.getByClass(session, Setting.class);
    rangeRadios.select(setting.sumRange.ordinal());
    dateLabel.setText(setting.dateSpan.toString());
    monthLabel.setText(setting.monthSpan.toString());
    movingTotalCheck.setSelection(setting.movingTotal);
    yearLabel.setText(setting.yearSpan.toString());
  }

  /**
   * Returns the live setting object, so later edits on this panel are visible through it.
   */
  public Setting getSetting()
  {
    return setting;
  }

  /////////////////////////////////////////////////////////////////

  /** 範囲種類の切替 */
  @EventHandler
  public void rangeSelection(SelectionEvent e)
  {
    int index = rangeRadios.getSelectionIndex();
    if (log.isTraceEnabled())
      log.trace("monthlySelection " + index);
    // Changes only the active range; the three spans are left as they are.
    setting.sumRange = SumRange.values()[index];
    changed();
  }

  //////////////////////////////////
  // 日付関連
  @EventHandler
  public void dateSelection(SelectionEvent e)
  {

    DateSpanDialog dateSpanDialog = new DateSpanDialog(this.getShell(), SpanType.BOTH);

    // A null result means the dialog was cancelled.
    DateSpan newSpan = dateSpanDialog.executeWith(session, setting.dateSpan);
    if (newSpan == null)
      return;

    // Rejects a span whose end is after today; an end equal to today passes because the comparison
    // is then zero.
    if ((new EDate()).compareTo(newSpan.getEnd()) < 0) {
        MessageDialogs.showError(getShell(), "指定できるのは過去の日付です");
      return;
    }

    if (log.isTraceEnabled())
      log.trace("dateSelection " + newSpan);
    // Any date edit makes DAY the active range, both on the radio and in the setting.
    rangeRadios.select(SumRange.DAY.ordinal());
    dateLabel.setText(newSpan.toString());
    setting.sumRange = SumRange.DAY;
    setting.dateSpan = newSpan;
    changed();
  }

  /**
   * 一日前に
   */
  @EventHandler
  public void previousDay(SelectionEvent e)
  {

    // Steps back from the start and collapses to a single day; for a span from day 3 to day 9, the
    // result is day 2 alone.
    EDate newDate = setting.dateSpan.getStart().plusDays(-1);
    DateSpan newSpan = new DateSpan(newDate);
    rangeRadios.select(SumRange.DAY.ordinal());
    dateLabel.setText(newSpan.toString());
    setting.sumRange = SumRange.DAY;
    setting.dateSpan = newSpan;
    changed();
  }

  /**
   * 一日後に
   */
  @EventHandler
  public void nextDay(SelectionEvent e)
  {

    // Steps forward from the end to a single day, refused if that day is after today; an end of
    // yesterday gives today, which is allowed.
    EDate newDate = setting.dateSpan.getEnd().plusDays(1);
    if ((new EDate()).compareTo(newDate) < 0) {
      MessageDialogs.showError(getShell(),"指定できるのは過去の日付です");
      return;
    }
    DateSpan newSpan = new DateSpan(newDate);
    rangeRadios.select(SumRange.DAY.ordinal());
    dateLabel.setText(newSpan.toString());
    setting.sumRange = SumRange.DAY;
    setting.dateSpan = newSpan;
    changed();
  }

  //////////////////////////////////
  // 月関連
  @EventHandler
  public void monthSelection(SelectionEvent e)
  {

    MonthSpanDialog monthSpanDialog = new MonthSpanDialog(this.getShell(), SpanType.BOTH);

    MonthSpan newSpan = monthSpanDialog.executeWith(session, setting.monthSpan);
    if (newSpan == null) {
      return;
    }

    // Same future check as dates, on year-month: a span ending after the current month is
    // rejected.
    if ((new YearMonth()).compareTo(newSpan.getEnd()) < 0) {
      MessageDialogs.showError(this.getShell(), "指定できるのは過去の月です");
      return;
    }

    rangeRadios.select(SumRange.MONTH.ordinal());
    monthLabel.setText(newSpan.toString());
    setting.sumRange = SumRange.MONTH;
    setting.monthSpan = newSpan;
    changed();
  }

  @EventHandler
  public void movingTotalChecked(SelectionEvent e)
  {
    // 移動合計がチェックされた
    setting.movingTotal = movingTotalCheck.getSelection();
    // The flag is stored at once, but saving and notifying happen only while MONTH is active,
    // since the moving total only affects the month range.
    if (setting.sumRange == SumRange.MONTH)
      changed();
  }
  
  //////////////////////////////////
  // 年関連
  @EventHandler
  public void yearSelection(SelectionEvent e)
  {

    IntSpanDialog intSpanDialog = new IntSpanDialog(this.getShell(), SpanType.BOTH, "", "年");

    IntSpan newSpan = intSpanDialog.executeWith(session , setting.yearSpan);
    if (newSpan == null)
      return;

    EDate today = new EDate();
    // Rejects a year span whose end year is later than the current year.
    if (today.getYear() < newSpan.getEnd().intValue()) {
      MessageDialogs.showError(getShell(), "指定できるのは過去の年です");
      return;
    }

    rangeRadios.select(SumRange.YEAR.ordinal());
    yearLabel.setText(newSpan.toString());
    setting.sumRange = SumRange.YEAR;
    setting.yearSpan = newSpan;
    changed();
  }

  ////////////////////////////////////////////////////////////////////

  public SumCriteria createSumCriteria()
  {

    // Builds the query criteria from whichever span the active range selects.
    switch (setting.sumRange) {

    case DAY:
      return new DateCriteria("", setting.dateSpan);

    case MONTH:
      return new MonthCriteria("", setting.monthSpan);

    case YEAR:
      return new YearCriteria("", setting.yearSpan);

    default:
      // The default branch is never expected; with assertions disabled it returns null.
      assert false;
      return null;
    }

  }

  private void changed()
  {
    // Saves before dispatching, so listeners reacting to the snapshot see the stored state.
    SettingsStore.putObject(session, setting);

    // The snapshot wraps the same Setting object, not a copy.
    dispatch(new SettingSnapshot(setting));

  }

  /**
   * 設定スナップショット
   */
  public class SettingSnapshot
  {
    public final Setting setting;

    private SettingSnapshot(Setting policy)
    {
      this.setting = policy;
    }
  }

  /**
   * 設定
   */
  @Persistent
  public static class Setting implements Serializable
  {
    /**
     * Serializable so the settings store can persist it; the five public fields are the whole
     * persisted state.
     */
    private static final long serialVersionUID = 1L;
    public SumRange sumRange;
    public DateSpan dateSpan;
    public MonthSpan monthSpan;
    public boolean movingTotal;
    public IntSpan yearSpan;

    /**
     * Default spans: the seven days ending yesterday; six months ending with the current month
     * (month 6 gives months 1 to 6); and years from four years back to the current year.
     */
    public Setting()
    {
      EDate today = new EDate();
      this.sumRange = SumRange.DAY;
      this.dateSpan = new DateSpan(today.plusDays(-7), today.plusDays(-1));
      YearMonth thisMonth = new YearMonth();
      this.monthSpan = new MonthSpan(thisMonth.plusMonths(-5), thisMonth);
      this.yearSpan = new IntSpan(today.getYear() - 4, today.getYear());
    }

    /**
     * Converts the active range to a SumSpan, passing the moving-total flag only for MONTH.
     */
    public SumSpan toSumRecord()
    {

      switch (sumRange) {

      case DAY:
        return new SumSpan(dateSpan);

      case MONTH:
        return new SumSpan(monthSpan, movingTotal);

      case YEAR:
        return new SumSpan(yearSpan);

      default:
        assert false;
        return null;
      }

    }

  }

  /**
   * Pushes only the active span into the model, using the model's setter that matches the range.
   */
  public void applyTo(SumModel model)
  {

    switch (setting.sumRange) {

    case DAY:
      model.setDateSpan(setting.dateSpan);
      break;

    case MONTH:
      model.setMonthSpan(setting.monthSpan, setting.movingTotal);
      break;

    case YEAR:
      model.setYearSpan(setting.yearSpan);
      break;

    default:
      assert false;
      break;
    }

  }
}
