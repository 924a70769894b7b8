/*
 * Shows a month calendar in which the user picks a date, either by clicking a day button or by
 * typing text that is parsed into a date, and wraps it in a modal dialog whose static pickDate
 * methods return the choice. Static trees of era years, Western years grouped by decade, and
 * months feed popup menus that replace currentMonth; every change of month goes through
 * refreshCalendar, which relabels the header buttons and spreads the days over 42 toggle buttons.
 * A day click, Enter on a valid typed date, or cancel dispatches a DateResult. The dialog's
 * listener stores that date (null on cancel) and closes, so openWithDateAndTitle returns it after
 * setting the default date, packing, initialising and showing the shell.
 */
package com.cm55.gs.swt.calendar;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit;
import com.cm55.grid.CustomItemDef;
import com.cm55.grid.DialogMode;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.TreeMenu;
import com.cm55.util.Bound;
import com.cm55.util.DateParser;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.era.Era;
import com.cm55.util.era.Era.EraYear;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * カレンダーを表示し日付を設定できる
 */
public class DatePicker extends BasePanel {

  /**
   * Each pickDate overload takes a value of this type as a parameter.
   */
  public static enum Range {
    /** 限定なし */
    DONTCARE,
    /** 過去のみ */
    PAST,
    /** 未来のみ */
    FUTURE;
  }

  private static final Logger log = LoggerFactory.getLogger(DatePicker.class);

  //////////////////////////////////////////////////////////////////////////////

  /**
   * 元号ツリー：まず元号を持ち、その子に元号年を持つ
   */
  private static TreeNodeWrapper eraTree = new TreeNodeWrapper(null);
  /**
   * 西暦年ツリー：10年ごとのノードの子に西暦年を持つ
   */
  private static TreeNodeWrapper yearTree;

  /**
   * 月ツリー
   */
  private static TreeNodeWrapper monthTree;

  //////////////////////////////////////////////////////////////////////////////
  // 静的メンバ

  static {

    // 元号ごとに元号年のツリーを構築する
    for (Era era: Era.ALL) {
      // 元号のツリーエントリを追加
      TreeNodeWrapper eraNode = new TreeNodeWrapper(era.name);
      // The root gets one node per era in Era.ALL order, and each era node gets one child per era
      // year.
      eraTree.addChild(eraNode);

      // 最初の西暦年
      int firstYear = era.getFirstEDate().getYear();

      // 最後の西暦年。最終元号の場合は現在から10年後まで
      int lastYear;
      // A null last date marks an era with no end, so its years run to ten years past the current
      // year. For example, an era that began three years ago gets era years 1 through 14.
      EDate lastDate = era.getLastEDate();
      if (lastDate != null) lastYear = lastDate.getYear();
      else lastYear = (new EDate().getYear()) + 10;

      // eraYear advances in step with the Western year, so the era's first Western year is era
      // year 1. If one era's last year equals the next era's first year, that year is listed under
      // both.
      int eraYear = 1;

      for (int year = firstYear; year <= lastYear; year++, eraYear++) {
        // 元号年のツリーエントリを追加
        TreeNodeWrapper yearNode = new TreeNodeWrapper(new EraYear(era, eraYear));
        eraNode.addChild(yearNode);
      }
    }

    // 西暦年ツリーを構築。10年ごとのノードの子に西暦年（Integer）を持つ
    EDate today = new EDate();
    // Decade nodes start at 1900 and continue while the decade start is at most next year. Each
    // decade always gets all ten years, so the tree can run up to nine years past next year.
    int lastYear = today.getYear() + 1;
    yearTree = new TreeNodeWrapper(null);
    for (int decade = 1900; decade <= lastYear; decade += 10) {
      // 10年毎のツリーエントリを追加
      TreeNodeWrapper decadeNode = new TreeNodeWrapper(decade + "");
      yearTree.addChild(decadeNode);

      for (int year = decade; year < decade + 10; year++) {
        TreeNodeWrapper node = new TreeNodeWrapper(new Integer(year));
        decadeNode.addChild(node);
      }
    }

    // 月ツリーを構築。各ノードは月（Integer）とする
    monthTree = new TreeNodeWrapper(null);
    // Month nodes hold the Integers 1 to 12, which monthButtonClicked passes to MonthInfo.ofMonth
    // unchanged.
    for (int month = 1; month <= 12; month++) {
      TreeNodeWrapper node = new TreeNodeWrapper(new Integer(month));
      monthTree.addChild(node);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // ダイアログ関連部品

  private TreeMenu<EraYear> eraPopup;
  /**
   * The year and month popups start as null and are built on the first click of their button, then
   * reused.
   */
  private TreeMenu<Integer> yearPopup;
  private TreeMenu<Integer> monthPopup;

  //////////////////////////////////////////////////////////////////////////////
  // 表示中の年月

  private MonthInfo currentMonth;

  // デフォルト選択日
  private EDate defaultDate;

  //////////////////////////////////////////////////////////////////////////////
  // 部品

  // 元号ボタン
  @Bound public Button eraButton;
  // 年ボタン。
  @Bound public Button yearButton;
  // 月ボタン
  @Bound public Button monthButton;
  // 前月ボタン
  @Bound public Button prevMonthButton;
  // 次月ボタン
  @Bound public Button nextMonthButton;
  // 日ボタンの配列
  @Bound public Button[] dayButtons = new Button[42];

  // 日付文字入力
  @Bound public TextEdit dateEdit;
  // 解析結果表示
  @Bound public Label2 dateLabel;

  /**
   * Last result of parsing the text field, or null when the text does not parse. keyPressed
   * confirms this value, not the raw text.
   */
  private EDate typedDate;

  /**
   * Private, so instances come only from DatePickerDialog. It builds just the item tree, and the
   * widgets appear later when the dialog lays out panelItem.
   */
  private DatePicker() {
    Item topPanel = new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[] {
            new ButtonItem("eraButton", "元号選択", "eraButtonClicked"),
            new ButtonItem("yearButton", "       年", "yearButtonClicked"),
            new ButtonItem("monthButton","     月", "monthButtonClicked")
        })
        , null
        ,new ItemGroup(new Item[] {
            new ButtonItem("prevMonthButton", "<<", "toPrevMonth"),
            new ButtonItem("nextMonthButton", ">>", "toNextMonth")
        })
    );

    // Builds a 7-column grid: a header row of weekday names starting with Sunday, then 42 day
    // buttons. Six weeks of seven cells always suffice, because firstDay is at most 6 and a month
    // has at most 31 days, so at most 37 cells are used.
    Item dayButtonsPanel = new CustomItemDef() {
      @Override
      public Control createControl(DialogBuilder grid, Composite composite, Object controller) {
        Composite panel = new Composite(composite, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.makeColumnsEqualWidth = true;
        gridLayout.numColumns = 7;
        String[] youbi = {"日","月","火","水","木","金","土"};
        panel.setLayout(gridLayout);

        for (int i = 0; i < youbi.length; i++) {
          Label youbiLabel = new Label(panel, SWT.NONE);
          youbiLabel.setText(youbi[i]);
          youbiLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
          youbiLabel.setAlignment(SWT.CENTER);
        }

        for (int i = 0; i < dayButtons.length; i++) {
          Button but = new Button(panel, SWT.TOGGLE|SWT.CENTER);
          but.setText("[99]");
          but.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
          but.setAlignment(SWT.RIGHT);
          // 日ボタン選択イベント
          dayButtons[i] = but;
          // All 42 buttons share daySelection, which finds the pressed button by identity in
          // dayButtons.
          MessageDialogs.bindSelectionMethod(but, DatePicker.this, "daySelection");
        }
        return panel;
      }
    };

    LabeledItem buttonGroup = new LabeledItem("", new Layouts.ColumnLayout(
        topPanel,
        dayButtonsPanel,
        null
    ));

    LabeledItem editGroup = new LabeledItem(null, "",
        new ItemGroup(new Item[] {
            new FieldItem("dateEdit",TextEdit.class),
            new LabelItem("dateLabel", "")
        })
    );
    Item bottomPanel = new Layouts.CompositeItemBuilder(
        new ButtonItem(null, "ヘルプ","help"),
        null,
        new ButtonItem(null, "キャンセル","cancel")
    );
    // The calendar group and the text entry group are stacked above the help/cancel row. panelItem
    // is what DatePickerDialog obtains through getPanelItem.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            null,
            new Layouts.ColumnLayout(
                null,
                buttonGroup,
                editGroup
            ),
            bottomPanel
        )
    );
  }

  /** ヘルプ */
  @EventHandler public void help(SelectionEvent sev) {
    new HelpLauncher("window/common/Calendar.html").show();
  }

  /** 各部品の設定を行う。 */
  @Override
  protected void initialize() {
    // Runs after the widgets are bound, so dateLabel and dateEdit can be configured here.
    dateLabel.setAlignment(SWT.RIGHT);
    // 日本語入力はTextEditの既定でフォーカス時にオフになる
    dateEdit.addListener(TextEdit.TextChangedEvent.class, this, "dateModified");
    // リターンキーを次のフィールドへの移動にせず、日付の確定に使う
    dateEdit.setTabTraversal(false);
    // Enter in the text field is handled by keyPressed to confirm typedDate.
    dateEdit.addListener(TextEdit.KeyInputEvent.class, this, "keyPressed");
  }

  /**
   * デフォルト選択日を設定し、その月のカレンダーを表示する。
   */
  public void setDefaultDate(EDate defaultDate) {
    // Kept so refreshCalendar can mark this day whenever its month is shown. With null, nothing is
    // marked and today's month is displayed.
    this.defaultDate = defaultDate;

    // 表示日付を決定する。defaultが与えられていれば、それを、なければ今日を表示する。
    EDate setupDate = defaultDate;
    if (setupDate == null) setupDate = new EDate();

    // 表示年月を設定。カレンダーを設定。
    currentMonth = MonthInfo.ofMonth(setupDate.getYear(), setupDate.getMonth());
    refreshCalendar();

    // Focus goes back to the text field so the user can type a date straight away.
    setFocus();
  }

  //////////////////////////////////////////////////////////////////////////////
  // ボタンイベント

  /**
   * 元号ボタンが押された際に、元号ツリーを表示し選択を待つ。<br>
   * 一覧には元号とその元号年が表示される。<br>
   * 選択すると、現在表示中の月を、選択された年に変更する。日付関連は無視される。<br>
   */
  @EventHandler public void eraButtonClicked(SelectionEvent sev) {
    if (eraPopup == null) {
      eraPopup = new TreeMenu<>(eraButton.getShell(), eraTree,
          new TreeNodeWrapper.Filter() {
        @Override
        public boolean accept(Object object) {
          // Only EraYear nodes pass the filter; era-name nodes hold Strings.
          return object instanceof EraYear;
        }
      });
    }
    eraPopup.show(eraButton, SWT.BOTTOM, new SelectionDialog.SelectionCallback<EraYear>() {
      // 元号年が選択された。
      @Override
      public void accept(EraYear eraYear) {
        // The chosen era year is converted to its Western year while the displayed month number is
        // kept.
        currentMonth = MonthInfo.ofMonth(eraYear.toWesternYear(), currentMonth.getMonth());
        refreshCalendar();
      }
    });
  }

  /**
   * 年ボタンが押された際に、年ツリーを表示し選択を待つ。<br>
   * 一覧には西暦のみが表示される。<br>
   * 選択すると、現在表示中の月を、選択された年に変更する。日付関連は無視される。<br>
   */
  @EventHandler public void yearButtonClicked(SelectionEvent sev) {
    if (yearPopup == null)  yearPopup = new TreeMenu<Integer>(yearButton.getShell(), yearTree, new TreeNodeWrapper.Filter() {
      @Override
      public boolean accept(Object object) {
        return object instanceof Integer;
      }
    });

    yearPopup.show(yearButton, SWT.BOTTOM, new SelectionDialog.SelectionCallback<Integer>() {
      // 年が選択された。
      @Override
      public void accept(Integer obj) {
        // A chosen year keeps the displayed month number, for example switching from month 5 of
        // one year to month 5 of the chosen year.
        currentMonth = MonthInfo.ofMonth(obj.intValue(), currentMonth.getMonth());
        refreshCalendar();
      }
    });
  }

  /**
   * 月ボタンが押された際に、月ツリーを表示し選択を待つ。<br>
   * 選択すると、現在表示中の月を、選択された月に変更する。日付関連は無視される。<br>
   */
  @EventHandler public void monthButtonClicked(SelectionEvent sev) {
    if (monthPopup == null)  monthPopup = new TreeMenu<Integer>(monthButton.getShell(), monthTree, new TreeNodeWrapper.Filter() {
      @Override
      public boolean accept(Object object) {
        return object instanceof Integer;
      }
    });

    monthPopup.show(monthButton, SWT.BOTTOM, new SelectionDialog.SelectionCallback<Integer>() {
      // 月が選択された。
      @Override
      public void accept(Integer obj) {
        // The year stays the same and only the month number is replaced.
        currentMonth = MonthInfo.ofMonth(currentMonth.getYear(), obj.intValue());
        refreshCalendar();
      }
    });
  }



  /**
   * 前月ボタンが押された。
   */
  @EventHandler public void toPrevMonth(SelectionEvent sev)  {
    // The month may become 0 here. ofMonth reads the year and month back from the EDate it builds,
    // so 0 becomes whatever EDate normalises it to, such as December of the previous year.
    currentMonth = MonthInfo.ofMonth(currentMonth.getYear(), currentMonth.getMonth()-1);
    if (log.isTraceEnabled()) log.trace("toPrevMonth " + currentMonth);
    refreshCalendar();
  }

  /**
   * 次月ボタンが押された。
   */
  @EventHandler public void toNextMonth(SelectionEvent sev)  {
    // The month may become 13, which ofMonth normalises the same way into month 1 of the next
    // year.
    currentMonth = MonthInfo.ofMonth(currentMonth.getYear(), currentMonth.getMonth()+1);
    if (log.isTraceEnabled()) log.trace("toNextMonth" + currentMonth);
    refreshCalendar();
  }

  /**
   * currentMonth の内容に従ってカレンダーを表示する。
   */
  private void refreshCalendar() {

    // eraButtonにそのyear(西暦）を表わす元号付き表示を行う。
    eraButton.setText(Era.formatYear(currentMonth.getYear()));
    // 年の表示
    yearButton.setText(currentMonth.getYear() + "年");
    // 月の表示
    monthButton.setText(currentMonth.getMonth() + "月");
    // カレンダー部分の日付ボタンを配置していく。
    int buttonIndex = 0;
    // 月の初日の曜日まで、ボタンを非表示にする
    for (int i = 0, len = currentMonth.getFirstDay(); i < len; i++) {
      // firstDay is the weekday of day 1, with 0 meaning Sunday. For example, if day 1 is a
      // Wednesday (3), buttons 0 to 2 are hidden and day 1 lands on button 3.
      dayButtons[buttonIndex++].setVisible(false);
    }
    // 日付ボタンを配置
    for (int day = 1, len = currentMonth.getLastDay(); day <= len; day++) {
      Button button = dayButtons[buttonIndex++];

      // このボタンがデフォルトの日に属していれば、強調表示する。
      boolean isDefaultDay = defaultDate != null &&
          defaultDate.getYear() == currentMonth.getYear() &&
          defaultDate.getMonth() == currentMonth.getMonth() &&
          defaultDate.getDay() == day;
      if (isDefaultDay) {
        // The default day is marked with asterisks, for example "*15*".
        button.setText("*" + day + "*");
      } else {
        button.setText(day + " ");
      }
      button.setVisible(true);
    }
    // 残りのボタンを非表示にする
    for (int i = buttonIndex; i < dayButtons.length; i++) {
      // Buttons after the last day are hidden, so each of the 42 buttons is set on every refresh.
      dayButtons[i].setVisible(false);
    }

    // Refreshing returns focus to the text field, including after popup and month-arrow clicks.
    setFocus();
  }


  ////////////////////////////////////////////////////////////////////////////

  // 日のボタンが押された
  @EventHandler public void daySelection(SelectionEvent sev) {
    // 押されたボタン
    Button button = (Button)sev.widget;
    if (log.isTraceEnabled()) log.trace("day " + button.getText());

    // どの日が選択されたか
    int buttonIndex = 0;
    for (; buttonIndex < dayButtons.length; buttonIndex++) {
      // The loop stops at the pressed button's index. Every button in the array is bound here, so
      // it is always found.
      if (dayButtons[buttonIndex] == button) break;
    }
    // 現在表示月の日
    int theDay = buttonIndex - currentMonth.getFirstDay() + 1;

    // その日を含むEDate
    EDate result = new EDate(currentMonth.getYear(), currentMonth.getMonth(), theDay);
    // The day is the button index minus the leading blanks plus one. For example, with firstDay 3,
    // button 3 gives day 1 and button 9 gives day 7.
    if (!isValidDate(result)) return;

    // isValidDate has already shown an error for a rejected date, so only accepted dates reach the
    // listener.
    dispatch(new DateResult(result));
  }

  ////////////////////////////////////////////////////////////////////////////

  @EventHandler public void dateModified(TextEdit.TextChangedEvent tmev) {
    String s = dateEdit.getText();
    // The text is parsed against today's EDate. A null result means the text is not a date, and
    // the label is then cleared.
    typedDate = DateParser.parseDate(new EDate(), s);
    if (log.isTraceEnabled()) log.trace("dateModified " + s + ", " + typedDate);

    if (typedDate == null) {
      dateLabel.setText("");
    } else {
      // Shows the era form and the EDate string side by side, so the user can check the parse
      // before pressing Enter.
      dateLabel.setText(Era.formatDate(typedDate)
          + "："
          + typedDate.toString());
    }
  }

  @EventHandler public void keyPressed(TextEdit.KeyInputEvent kpev) {
    if (log.isTraceEnabled()) log.trace("keyPressed " + Integer.toHexString(kpev.keyEvent.keyCode));

    // Both the main and keypad Enter keys confirm.
    if (kpev.keyEvent.keyCode==SWT.CR || kpev.keyEvent.keyCode==SWT.KEYPAD_CR) {
      // With no parsed date, Enter is ignored silently, without the error dialog.
      if (typedDate == null) return;
      if (!isValidDate(typedDate)) return;
      dispatch(new DateResult(typedDate));
    }
  }


  /**
   * Rejects null or any year of 10000 or more, showing an error dialog before returning false. For
   * example, year 9999 is accepted and year 10000 is rejected.
   */
  private boolean isValidDate(EDate result) {
    boolean retval = new Object() {
      boolean isValid(EDate result) {
        if (result == null) return false;
        if (result.getYear() >= 10000) return false;
        return true;
      }
    }.isValid(result);
    if (!retval) {
      MessageDialogs.showError(getShell(), "日付が正しくありません");
    }
    return retval;
  }

  ////////////////////////////////////////////////////////////////////////////
  // キャンセルボタンが押された
  @EventHandler public void cancel(SelectionEvent sev) {
    // A null date tells the dialog's listener to close with a null result, which pickDate returns.
    dispatch(new DateResult(null));
  }


  ////////////////////////////////////////////////////////////////////////////

  private void setFocus() {
    // The text field is the focus target, so typing works right after the calendar changes.
    dateEdit.setFocus();
  }

  /**
   * Event sent through dispatch to the dialog's listener. date is null for cancel. The constructor
   * is private, so only DatePicker creates these events.
   */
  public class DateResult {
    public final EDate date;
    private DateResult(EDate date) {
      this.date = date;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // DatePickerダイアログ

  public static class DatePickerDialog extends BaseDialog {

    // DatePickerを内容とする。
    protected DatePicker picker = new DatePicker();

    /**
     * Stays null unless a DateResult arrives before the shell closes.
     */
    private EDate selectedDate;

    public DatePickerDialog(Control parent) {
      super(parent, "カレンダー", DialogMode.APPLICATION_MODAL, true);
      // Lays out the picker's item tree in the content area, which creates the widgets that
      // DatePicker's bound fields refer to.
      new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(picker.getPanelItem()));

      picker.addListener(DateResult.class, new Object() {
        @EventHandler public void processEvent(DateResult ev) {
          // The date is stored before close(), so openWithDateAndTitle can read it once
          // showCentered returns.
          selectedDate = ev.date;
          close();
        }
      });
    }

    /**
     * ダイアログを開き、選択された日付を返す。
     */
    private EDate open() {
      // Opens with no default date and no title change, so today's month is shown and nothing is
      // marked.
      return openWithDate(null);
    }
    private EDate openWithDate(EDate defaultDate) {
      return openWithDateAndTitle(defaultDate, null);
    }

    private EDate openWithDateAndTitle(EDate defaultDate, String title) {
      // A null title leaves the title given to the constructor.
      if (title != null) getShell().setText(title);
      // The calendar is filled before pack, so the shell is sized with real day labels in place.
      picker.setDefaultDate(defaultDate);
      getShell().pack();
      picker.init((Session) null, getShell());
      showCentered();
      // This value is read after showCentered returns, so it holds what the DateResult listener
      // stored, or null.
      return selectedDate;
    }

    @Override
    protected void onDisposed() {
      // The picker is disposed together with the dialog.
      picker.dispose2();
      super.onDisposed();
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  private static class MonthInfo {

    private int year;
    private int month;
    private int firstDay;
    private int lastDay;
    private int weekCount;

    private MonthInfo(int year, int month, int firstDay, int lastDay) {
      this.year = year;
      this.month = month;
      this.firstDay = firstDay;
      this.lastDay = lastDay;
      // Counts the rows of weeks the month spans. For example, firstDay 3 and lastDay 31 give
      // (3+31+6)/7 = 5.
      weekCount = (firstDay + lastDay + 6) / 7;
    }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getFirstDay() { return firstDay; }
    public int getLastDay() { return lastDay; }
    public int getWeekCount() { return weekCount; }

    @Override
    public String toString() {
      return year + "-" + month + "(" + firstDay + ") " + lastDay;
    }
    @Override
    public int hashCode() { return year + month; }
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof MonthInfo)) return false;
      MonthInfo that = (MonthInfo)o;
      if (this.year==that.year && month==that.month) return true;
      return false;
    }

    /**
     * {@link EDate}を用いて指定年月の月情報を作成する。
     * @param _year 年
     * @param _month 月
     * @return MonthInfo 月情報。
     */
    private static MonthInfo ofMonth(int _year, int _month) {

      // 年月の1日からスタートする
      EDate date = new EDate(_year, _month, 1);

      int year = date.getYear();
      int month = date.getMonth();
      // 月の最初の日の曜日を得る。0なら日曜日
      int firstDay = date.getDayOfWeek();

      // 月の最終日 = (月+1)の0日
      date = new EDate(year, month+1, 0);
      int lastDay = date.getDay();

      return new MonthInfo(year, month, firstDay, lastDay);
    }
  }

  /**
   * DatePickerを開き、選択された日付を返す。キャンセル時はnull
   */
  public static EDate pickDate(
      Control parent, Range range) {
    // Returns the clicked or typed date, or null if the user cancels.
    return new DatePickerDialog(parent).open();
  }

  public static EDate pickDate(
      Control parent, Range range, EDate defaultDate) {
    return new DatePickerDialog(parent).openWithDate(defaultDate);
  }

  public static EDate pickDate(
      Control parent, Range range, EDate defaultDate, String title) {
    return new DatePickerDialog(parent).openWithDateAndTitle(defaultDate, title);
  }

}
