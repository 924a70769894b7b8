/*
 * Builds the register screen: a tab folder whose pages are RegisterTab instances, some added only
 * when SysConfig allows a feature, set beside a staff selector and a date/time label. The
 * constructor only builds the item tree; initialize starts the clock once the bound fields exist;
 * setup must then run to load the font setting, init every tab with the session and shell, and
 * enter tab 0. tabChanged lets a page switch happen only when the current tab's leavingTab agrees,
 * canClose asks every tab through acceptActive, and dispose stops the clock. The tabs array and
 * the folder pages share one order because both come from the same list.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.GroupSpec;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts;
import com.cm55.gs.SysConfig;
import com.cm55.gs.SystemFeature;
import com.cm55.gs.dev.rp.ReceiptPrinter2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.customer.slip.ReceiptPrinterImpl;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register.activity.ActivityTab;
import com.cm55.gs.swt.register.activity.BalancePanel;
import com.cm55.gs.swt.register.activity.ReportPrintPanel;
import com.cm55.gs.swt.register.checkout.LendTab;
import com.cm55.gs.swt.register.checkout.ReturnTab;
import com.cm55.gs.swt.register.grid.ReceiveTab;
import com.cm55.gs.swt.register.expiry.ExpiryPanel;
import com.cm55.gs.swt.register.returns.ReturnPanel;
import com.cm55.gs.swt.register.setting.RegisterSetting;
import com.cm55.gs.swt.register.trade.TradeHistoryPanel;
import com.cm55.gs.swt.register.sales.SalesTab;
import com.cm55.gs.swt.register.state.StateChangeTab;
import com.cm55.gs.swt.staff.StaffManager.StaffClearEvent;
import com.cm55.gs.swt.staff.StaffManager.StaffSelectPanel;
import com.cm55.gs.swt.DisplayLoop.IntervalTimer;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * タブコンテナ
 *
 */
public class RegisterTabs extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(RegisterTabs.class);
  
  Shell shell;
  Display display;
  
  public RegisterTabs(Shell shell, Session session) {
    if (logger.isTraceEnabled()) {
      logger.trace("RegisterTabs");
    }
    this.shell = shell;
    this.display = shell.getDisplay();
    
    // One receipt printer is built here and handed to every tab that prints, so they all share the
    // same printer manager.
    ReceiptPrinter receiptSlip=new ReceiptPrinterImpl(session);
    receiptSlip.setRpManager(new ReceiptPrinter2(shell, session));

    // The order of this list is the tab order, and a position in it serves both as the folder page
    // index and as the index into tabs.
    var tabList = new ArrayList<Pair<String,RegisterTab>>();
    
    tabList.add(new Pair<>(" レジ ", new SalesTab(receiptSlip, session)));
    tabList.add(new Pair<>(" 状変 ", new StateChangeTab(session)));
    // Pages added only when a feature is allowed shift every later index, so no code may assume a
    // fixed index other than 0.
    if (SysConfig.isAllowed(SystemFeature.CUSTOMER_RETURN)) {
      tabList.add(new Pair<>(" 返品 ", new ReturnPanel(receiptSlip, session)));
    }
    tabList.add(new Pair<>(" 履歴 ", new TradeHistoryPanel(receiptSlip)));

    tabList.add(new Pair<>(" 入出 ", new ActivityTab(receiptSlip)));
    
    // 売掛システムを利用可能な場合は...
    if (SysConfig.isAllowed(SystemFeature.CREDIT_SALE)) {
      // 売掛入金フォーム
      tabList.add(new Pair<>(" 掛入 ", new ReceiveTab(receiptSlip, session)));
    }
    
    // 集計、残高
    tabList.add(new Pair<>(" 集計 ", new ReportPrintPanel(receiptSlip)));
    tabList.add(new Pair<>(" 残高 ", new BalancePanel()));
    
    // 商品期限
    if (SysConfig.isAllowed(SystemFeature.GOODS_LIMIT)) {
      tabList.add(new Pair<>(" 期限 ", new ExpiryPanel()));
    }
    
    // 貸出システムを利用可能な場合は...
    if (SysConfig.isAllowed(SystemFeature.LENDING)) {
      // 貸出...
      tabList.add(new Pair<>(" 貸出 ", new LendTab(session)));
      // 返却...
      tabList.add(new Pair<>(" 返却 ", new ReturnTab(session)));
    }
    
    // ﾎﾟｲﾝﾄ
    tabList.add(new Pair<>("ﾎﾟｲﾝﾄ", new RewardsTab(receiptSlip, session)));

    // タブとして配置
    GroupSpec.ItemDefinition[]tabPages = new Converter<Pair<String, RegisterTab>, GroupSpec.ItemDefinition>(GroupSpec.ItemDefinition.class) {
      @Override
      public GroupSpec.ItemDefinition convert(Pair<String, RegisterTab> s) {
        // Each pair becomes one page, titled by the label and filled with the tab's own item.
        return new GroupSpec.ItemDefinition(s.first, s.second.getPanelItem());
      }
    }.convertArray(tabList);
    
    // The same list is converted a second time so that tabs[i] is always the tab shown on page i.
    this.tabs = new Converter<Pair<String, RegisterTab>, RegisterTab>(RegisterTab.class) {
      @Override
      public RegisterTab convert(Pair<String, RegisterTab> s) {
        return s.second;
      }
    }.convertArray(tabList);

    // タブ
    var tabsItem = new GroupSpec("tabFolder", "tabChanged",tabPages);
      
    // 担当者選択
    staffSelector = new StaffSelectPanel();
    // The handler is looked up by the method name string, so renaming endStaffSelection breaks
    // this link.
    staffSelector.addListener(StaffClearEvent.class, this, "endStaffSelection");
      
    // 右上
    var stateItem = new ItemGroup(new Item[] { staffSelector.getPanelItem(), new LabelItem("dateTimeLabel", "") });

    // The item names "tabFolder" and "dateTimeLabel" bind to the @Bound fields of the same names,
    // which stay null until binding has run.
    this.panelItem = new FormItem(this, new Layouts.ColumnLayout(null, tabsItem, stateItem));
    if (logger.isTraceEnabled()) {
      logger.trace("End of constructor");
    }
  }

  @Override
  protected void initialize() {
    if (logger.isTraceEnabled()) {
      logger.trace("sessionSet");
    }
    // Runs after binding, so dateTimeLabel already exists when the clock is created.
    initDateTime();
  }

  
  /** タブフォルダ */
  @Bound public TabFolder tabFolder;
  protected RegisterTab[] tabs;
  /**
   * Index of the tab that last accepted entry; it is 0 from setup on, and tabChanged compares the
   * new selection against it.
   */
  protected int currentIndex;

  /** 現在担当者選択パネル */
  protected StaffSelectPanel staffSelector;

  /** 日時ラベル */
  @Bound public Label2 dateTimeLabel;
  /** 日時表示用 */
  protected IntervalTimer clock;
  /** setup で作成したフォント */
  private Font registerFont;
  
  private final void initDateTime() {
    dateTimeLabel.setAlignment(SWT.RIGHT);
    // The timer repeatedly runs dateTimeUpdater with interval 10 so the label follows the clock;
    // dispose resets it.
    clock = new IntervalTimer(dateTimeUpdater);
    clock.setInterval(10);
  }

  // 年月日の文字列を作成するための SimpleDateFormat
  private static final Format dateFormat = new SimpleDateFormat("yyyy年MM月dd日(E)");
  // 時刻の文字列を作成するための SimpleDateFormat
  private static final Format timeFormat = new SimpleDateFormat("HH時mm分");

  // 日時ラベルを現在日時で更新する
  protected Runnable dateTimeUpdater = new Runnable() {
    @Override
    public void run() {
      EDate date = new EDate();
      ETime time = new ETime();
      // The label shows the date part, one space, then the hour and minute part.
      RegisterTabs.this.dateTimeLabel.setText(date.format(dateFormat) + " " + time.format(timeFormat));
    }
  };
    
  @EventHandler
  protected void endStaffSelection(StaffClearEvent e) {
    // getSelectionIndex gives -1 when no page is selected, and then there is no tab to refocus.
    int index = tabFolder.getSelectionIndex();
    if (index < 0)
      return;
    tabs[index].setFocus();
  }

  /**
   * レジ画面のタブが変更された時に呼ばれる
   */
  @EventHandler public void tabChanged(SelectionEvent e) {
    // By the time this event arrives the folder already shows the clicked page, so the switch must
    // be undone before the old tab is asked.
    int newIndex = tabFolder.getSelectionIndex();
    if (logger.isTraceEnabled()) {
      logger.trace("tabChanged " + newIndex);
    }
    // Choosing the page that is already current causes no leave or enter call.
    if (currentIndex == newIndex) {
      return;
    }
    // まず、選択タブ変更を一時的にキャンセルする
    tabFolder.setSelection(currentIndex);
    // 現在タブが離脱OKなら...
    if (!tabs[currentIndex].leavingTab()) {
      // When the current tab refuses, the folder stays on the old page because it was already set
      // back above.
      return;
    }

    // タブをもとに戻し、タブが移ったことを通知する
    tabFolder.setSelection(newIndex);
    // Example: currentIndex 0 and page 2 clicked: the folder goes back to 0, tabs[0].leavingTab()
    // returns true, the folder moves to 2, currentIndex becomes 2, and tabs[2].enteringTab() runs.
    currentIndex = newIndex;
    tabs[newIndex].enteringTab();
  }

  /**
   * Must be called after construction and initialize; it uses the session held by BasePanel and
   * creates a font with an empty name, the stored size and style 0.
   */
  public void setup() {
    if (logger.isTraceEnabled()) {
      logger.trace("setup");
    }

    // 初期設定・フォントを読み込む
    var setting = RegisterSetting.load(session);
    // フォントを作成する。
    registerFont = new Font(display, "", setting.fontSize, 0);
    // The font is applied to the whole shell first and then given to each tab.
    FontHelper.applyFont(shell, registerFont);
    
    // タブ
    if (logger.isTraceEnabled()) {
      logger.trace("setting up tabs ... ");
    }
    for (var tab: tabs) {
      if (logger.isTraceEnabled()) {
        logger.trace("  " + tab.getClass().getSimpleName());
      }
      // Each tab gets its session and shell before its font is set.
      tab.init(session, shell);
      tab.setFont(registerFont);
    }
    // 担当者選択領域・セッションを設定
    if (logger.isTraceEnabled()) {
      logger.trace("setting staffSelector");
    }
    staffSelector.setSession(session);
    
    // 最初のタブに入る
    currentIndex = 0;
    // No SelectionEvent fires for the first page, so entry into tab 0 is signalled here by hand.
    tabs[currentIndex].enteringTab();

    // One update now keeps the label from staying blank until the first timer tick.
    dateTimeUpdater.run();
    
    if (logger.isTraceEnabled()) {
      logger.trace("End of setup");
    }
  }

  /**
   * Every tab is asked in order, with a flag telling whether it is the current one; the first
   * false stops the loop and blocks closing, and with no refusals the result is true.
   */
  public boolean canClose() {
    // タブに、アクティブになるか否かを示しタブをアクティブにできるか問う。
    for (int i=0; i < tabs.length; i++) {
      if (logger.isTraceEnabled()) {
        logger.trace("check canClose " + i + "," + (currentIndex == i));
      }
      if (!tabs[i].acceptActive(currentIndex == i)) return false;
    }
    return true;
  }

  public void dispose() {
    // The clock is created in initialize, so this relies on initialize having run.
    clock.reset();
    if (registerFont != null) {
      registerFont.dispose();
      registerFont = null;
    }
  }

}
