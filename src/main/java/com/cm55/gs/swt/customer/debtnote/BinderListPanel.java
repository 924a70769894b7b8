/*
 * Shows the list of debit-note binders in a grid, with a per-customer detail panel below it, and
 * creates, prints and deletes binders. Selecting a grid row sends that binder to the detail panel
 * through binderSelection. Creating a binder takes the user through customer choice, closing date,
 * a survey and several confirmations, then locks the target records and writes the binder inside a
 * save point. Deleting works the same way but can only undo the newest closing. Both end by
 * refreshing the session and calling reset, which reloads the list and selects the newest binder.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.closing.BinderDeleter;
import com.cm55.gs.bl.closing.DebitNoteGenerator;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.DeliveryNoteBinder;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeColumn.DateColumn;
import com.cm55.gs.orm.data.TradeColumn.MoneyColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeColumn.SerialColumn;
import com.cm55.gs.orm.data.TradeColumn.TimeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.dialog2.ConfirmDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.ThrowableUtil;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 請求書リストの表示、作成、印刷、削除を行う。
 */
public class BinderListPanel extends BasePanel {

	private static final Logger log = LoggerFactory.getLogger(BinderListPanel.class);

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/sales/DNBinderList.html");
	}

	
	@Bound public TradeListGrid binderGrid;				// 請求書一覧
	
	private DeliveryNoteBinder.DeliveryNoteBinderLoader binderQuery;		// 請求書一覧取得クエリ

	@Bound public Button createButton;
	@Bound public Button printButton;
	@Bound public Button deleteButton;


	@Override
	protected void initialize() {
		// The loader must exist before setupBinderGrid runs, because the columns read its mappings
		// and query. The grid listener must also be in place before reset selects a row.
		binderQuery = new DeliveryNoteBinder.DeliveryNoteBinderLoader(session);	// ロード用

		// グリッドにデータをロード
		setupBinderGrid();
		
		// リセットする
		reset();
	}

	
	/**
	 * 顧客別請求書一覧パネル
	 */
	private DebtNoteListPanel detailPanel =  new DebtNoteListPanel();
	
	
	public BinderListPanel() {
		// detailPanel is already built by its field initializer when the constructor body runs, so
		// it can be registered as a child here and its panel item embedded below.
		addChildren(detailPanel);
		
		// The first string of each ButtonItem and FieldItem matches a @Bound field name, and each
		// ButtonItem's last string matches an @EventHandler method, so renaming one side needs the
		// other changed too.
		Item buttons = new ItemContainer.ActionItem(
				new ItemGroup(new Item[] {
						new ButtonItem("createButton", "新規請求書作成", "create"),
						new ButtonItem("printButton", "請求書印刷", "print"),
						new ButtonItem("deleteButton", "請求書削除", "delete")
						})
				);
		Item slaveItem1 = new LabeledItem(null, "請求書リスト", new Layouts.ColumnLayout(null,
				new FieldItem("binderGrid", TradeListGrid.class),
				buttons
				));
		Item slaveItem2 = new LabeledItem(null, "顧客別請求書一覧", detailPanel.getPanelItem());
		Item composite = new GridItem(null, new Item[] {slaveItem1, slaveItem2});
		
		panelItem = new FormItem(this,
				new Layouts.ColumnLayout(null,
					composite,
					null
		));
	}
	
	/**
	 * 請求書一覧グリッドをセットアップする
	 */
	private final void setupBinderGrid() {
		// The nine columns show trace date, time, terminal, staff and binder totals. The string
		// array after them gives one sample per column in the same order, so both lists must
		// change together.
		binderGrid.loadTableData(
				new TradeGridModel(binderQuery, new TradeColumn[]{
						new DateColumn(
								"日付", 
								binderQuery.traceMapping, "trc_date"),
						new TimeColumn(
								"時刻", 
								binderQuery.traceMapping, "trc_time"),
						new NameColumn(
								"端末", 
								binderQuery.serverMapping, "trm_name"),
						new NameColumn(
								"スタッフ",
								binderQuery.binderTargetMapping, "psn_name"),							
						new DateColumn("表示締日", binderQuery.query, "cdb_closed_date"),
						new SerialColumn("対象顧客数", binderQuery.query) {
							@Override
							protected Integer getIntegerCell(int row) {
								// This count is derived: a binder with 5 chargeable and 3
								// non-chargeable customers shows 8 target customers.
								DeliveryNoteBinder binder = (DeliveryNoteBinder)getRecord(row);
								return binder.cdb_chargeables + binder.cdb_non_chargeables;
							}
						},
						new SerialColumn("売掛有り", binderQuery.query, "cdb_chargeables"),
						new SerialColumn("売掛無し", binderQuery.query, "cdb_non_chargeables"),
						new MoneyColumn("売掛額", binderQuery.query, "cdb_charged_total")
				}),
				new String[]{
						"1111/11/11*",
						"11:11:11*",
						"＊＊＊＊＊＊＊",
						"＊＊＊＊＊＊＊＊",
						"1111/11/11*",
						"対象顧客数*",
						"売掛有り*",
						"売掛無し*",
						"0123456789012"}
				);
		// Selection changes call binderSelection by name, which pushes the chosen binder into the
		// detail panel.
		binderGrid.addListener(GridEvents.GridSelectionEvent.class, this, "binderSelection");
	}	
	
	/**
	 * このパネルを初期化する。
	 */
	protected void reset() {
		// 請求書一覧を取得する
		binderQuery.setSql("select CDB.f_id from gs_cust_dn_binder CDB left outer join gs_trace TRC on TRC.f_id=cdb_trace_id order by trc_date, trc_time");
		
		// 請求書一覧を反映する
		int rows = binderGrid.getRowCount();
		// Rows are ordered by trace date and then time, so the last row is the newest binder; with
		// 4 rows, row 3 is selected. print and delete rely on this order to recognise the latest
		// binder.
		if (rows > 0) {
			// 請求書が存在する場合、最後を選択する
			binderGrid.setSelection(rows - 1, 0);
			// 印刷、削除ボタンを有効にする
			printButton.setEnabled(true);
			deleteButton.setEnabled(true);
			// 最後の請求書を選択する
			MessageDialogs.invokeLater(new Runnable() {public void run() {binderGrid.selectRow(rows - 1);}});
		} 
		else {
			// 印刷、削除ボタンを無効にする
			printButton.setEnabled(false);
			// With no rows, binderSelection is reused so the detail panel is cleared through the
			// same path as a deselection.
			deleteButton.setEnabled(false);
			// 保持中の請求書をクリアーするよう、binderSelectionを呼び出す
			binderSelection();
		}
	}

	@EventHandler
	protected void binderSelection() {
		int row = binderGrid.getSelectedRow();
		// A negative row means nothing is selected, so the detail panel gets null and shows no
		// binder.
		if (row < 0) {
			// 選択されていなければ、nullを設定
			detailPanel.setBinder(null);
			return;
		}
		// タプルを一個取得
		DeliveryNoteBinder binder = binderQuery.list.getRecord(row, DeliveryNoteBinder.class);
		// 顧客別一覧パネルに設定
		detailPanel.setBinder(binder);
	}
	
	
	@EventHandler
	public void create(SelectionEvent e) {
		
		// 顧客選択を行う
		@SuppressWarnings("unchecked")
		Set<Long> customers =  new ClosingCustomerDialog.ClosingCustomerDialogFactory(getShell()).executeWith(session, null);
		// null means the customer dialog was cancelled. Every later cancel also returns early,
		// before anything is written.
		if (customers == null) return;
		
		// 締日を選択する
		EDate closingDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, new EDate(), "売掛締日の指定");
		if (closingDate == null) return;
		
		// 作成確認
		boolean yes = MessageDialogs.askConfirm(getShell(), customers.size() + " 件の顧客について、" + closingDate + " を締日として売掛及び入金の調査を行います");
		if (!yes) return;
		
		// 調査処理
		final DebitNoteGenerator gen = (DebitNoteGenerator)new ProgressDialog(getShell(), "請求書調査中")
		.run(new Invoker.Callback<DebitNoteGenerator>() {
			// The survey runs inside a progress dialog, and execute hands back the generator. Its
			// targetCustomers and collectTargetIds feed the checks and the lock that follow.
			public DebitNoteGenerator execute(ProgressInfo prog) {
				return new DebitNoteGenerator(prog, session, customers, closingDate);
			}
		});

		// 売掛も未回収入金もない場合、その旨を伝え終了。
		if (gen.targetCustomers.size() == 0) {
			// An empty targetCustomers means none of the chosen customers has charges or unmatched
			// receipts since the previous closing, so no binder is made.
			MessageDialogs.showWarning(binderGrid.getShell(),
					"前回以降の売掛入金も、現在の売掛残高もありません");
			return;
		}
		
		// 警告と作成確認
		StringBuilder buf = new StringBuilder();
		buf.append("売掛締日指定：" + closingDate + "\n");
		buf.append("請求書作成対象顧客数：" + gen.targetCustomers.size() + "\n");
		buf.append("\n");
		buf.append("販売関連帳簿の締め操作を行い、請求書データを作成します。\n");
		buf.append("\n");
		buf.append("※締め操作を行い請求書データを作成した後では、\n");
		buf.append("　関連する過去の販売関連帳簿データは修正できなくなりますが、\n");
		buf.append("　請求書データを削除すれば、締め操作もなかったものとなります。\n");
		buf.append("　ただし、顧客に請求書を発送した後で請求書データを削除しないでください。\n");
		buf.append("\n");
		buf.append("締め操作を行い、請求書データを作成しますか？");
		
		yes = MessageDialogs.askConfirm(binderGrid.getShell(), buf.toString());
		if (!yes) return;
		
		// 消込保留中の入金があれば警告
		CustomerReceiving.CustomerReceivingStore recStore = (CustomerReceiving.CustomerReceivingStore)session.getStore(CustomerReceiving.class);
		// Suspended receivings only trigger an extra confirmation; they do not block the closing.
		if (recStore.countByState(CustomerReceiving.ReceivingState.SUSPENDED) > 0) {
			buf = new StringBuilder();
			buf.append("現在消込保留中の入金があります。\n");
			buf.append("入金消込を完了しないと、これらの入金は締めの後に消込されることになります。\n");
			buf.append("完了せずに、このまま締め操作を行いますか？");
			yes = MessageDialogs.askConfirm(binderGrid.getShell(), buf.toString());
			if (!yes) return;
		}
		
		// 対象レコードのロック
		if (!AccessChecker.lockRecordIds(getShell(), session, gen.collectTargetIds())) return;	
		
		// 請求書を作成する
		Transaction savePt = session.setSavePoint();
		// The binder is written inside a save point. commit runs only after createBinder finishes,
		// while the rollback in finally runs on every exit, after a commit as well.
		try {
			// The write trace is obtained before the progress dialog starts, and the callback
			// captures it and passes it to createBinder.
			Trace trace = TraceFactory.getWriteTraceStore(binderGrid.getControl(), session);
			new ProgressDialog(getShell(), "請求書作成中")
			.run(new Invoker.Callback<Object>() {
				public Object execute(ProgressInfo prog) {
					gen.createBinder(prog,trace);
					return null;
				}
			});
			savePt.commit();
		} 
		catch (DbException ex) {
			ex.printStackTrace();
			Throwable th = ThrowableUtil.unwrap(ex);
			// The root cause is inspected so that an out-of-memory failure wrapped in a
			// DbException gets its own message; any other cause is reported as a likely conflict
			// with another terminal. Only DbException is caught here.
			if (th instanceof OutOfMemoryError) {
				MessageDialogs.showWarning(binderGrid.getControl(), "作業用メモリ不足により処理が中断されました。" + "\nerror:" + th.getMessage());
			} else {
				MessageDialogs.showWarning(binderGrid.getControl(), "販売帳簿の締め作業中にエラーが発生しました。\n原因はおそらく対象データを他端末にて操作しているためです。\n他端末でのデータ操作をすべて終了した後でもう一度操作してください。\n"+
						"error:" + th.getMessage());
			}
			return;
		} finally {		
			// トランザクション終了
			savePt.rollback();
		}
		
		// After a successful save, the session is refreshed and the list reloaded, so the new
		// binder becomes the selected last row.
		session.commit(null);
		reset();
	}
	
	@EventHandler
	public void print(SelectionEvent e) {
		if (log.isTraceEnabled()) log.trace("print");
		
		// 行が選択されていなければ戻る
		int row = binderGrid.getSelectedRow();
		// With no row selected there is nothing to print.
		if (row < 0) return;
		
		// 選択行の請求書を取得
		DeliveryNoteBinder binder = binderQuery.query.getRecord(row);
		
		// 最終行でなければ、警告
		if (row != binderGrid.getRowCount() - 1) {
			// An older binder may still be printed, but only after the user confirms.
			boolean yes = MessageDialogs.askConfirm(getShell(), "直近の請求書ではありませんが、印刷しますか？");
			if (!yes) return; 
		}
		
		// 印刷種別選択。NONEならキャンセル扱い
		DebtNotePrinter.PrintKind printKind = PrintChoicePanel.selectPrintKind(printButton);
		// selectPrintKind yields NONE on cancellation, so nothing is printed.
		if (printKind == DebtNotePrinter.PrintKind.NONE) return;
		
		// 印刷実行。メモリ不足もありうる。
		try {
			DebtNotePrinter.printNotes(binderGrid.getShell(), binder, printKind);
		} catch (Exception ex) {
			log.error("Could not print", ex);
			MessageDialogs.showWarning(getShell(), "エラーのため印刷できません："  + ex.getMessage());
		} catch (OutOfMemoryError ex) {
			// OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
			// be reported instead of escaping.
			log.error("Could not print for out of memory", ex);
			MessageDialogs.showWarning(getShell(), "メモリ不足のため印刷できません：" + ex.getMessage());
		}
	}
	
	
	/**
	 * 請求書を削除する
	 */
	@EventHandler
	public void delete(SelectionEvent e) {
		
		// 削除すべき最終請求書を取得する
		final DeliveryNoteBinder binder = findSelectedBinder();
		// null covers three cases: no selection, a row other than the last, and a close-number
		// mismatch. findSelectedBinder has already shown any warning.
		if (binder == null) return;
		
		// 削除警告
		boolean yes = MessageDialogs.askConfirm(binderGrid.getShell(),
				"請求書データの削除を行います。\n" +
				"\n" +
				"顧客に送付済みの請求書データの削除は絶対に行わないでください。\n" +
				"この機能は顧客に送付する以前、あるいは開発テストのためのものです。\n" +
				"\n" +
				"最後に行った締め操作を元に戻し、この請求書データを削除しますか？");
		if (!yes) return;

		// Up to three confirmations guard deletion; the second one, ConfirmDialog, is skipped when
		// AppContext.debugEnabled is set.
		if (!AppContext.debugEnabled) {
			// 第二の警告
			if (!ConfirmDialog.confirm(getShell()))
				return;
		}
		
		// 第三の警告
		yes = MessageDialogs.askConfirm(getShell(),
				"請求書削除を本当に実行しますか？");
		if (!yes) return;

		// 最終請求書を一覧から外し、請求書詳細パネルをクリアーする。削除は別スレッドで進むので、
		// その間に一覧が再描画されても削除済みの請求書を読まないように。
		binderQuery.setIds(Arrays.copyOf(binderQuery.getIds(), binderQuery.getIds().length - 1));
		detailPanel.setBinder(null);
		
		// トランザクション
		Transaction savePt = session.setSavePoint();
		boolean failed = false;
		// Deletion runs in a save point, as creation does. Unlike create, any Exception is caught
		// here, and on failure reset reloads the list so the panel matches the database again.
		try {
			// 請求書を削除し、締め操作を元に戻す
			new ProgressDialog(getShell(), "請求書削除").run(new Invoker.Callback<Object>() {
				public Object execute(ProgressInfo prog) {
					deleteBinderIn(prog,binder);
					return null;
				}
			});
			savePt.commit();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			MessageDialogs.showWarning(binderGrid.getControl(), "請求書の削除と締め操作のキャンセルの作業中にエラーが発生しました。\n原因はおそらく対象データを他端末にて操作しているためです。\n他端末でのデータ操作をすべて終了した後でもう一度操作してください。\n"+
					"error:" + ex.getMessage());
			failed = true;
			return;
		} finally {		
			// トランザクション終了
			savePt.rollback();
			if (failed) reset();
		}
		
		session.commit(null);
		reset();
	}

	/**
	 * 現在選択中の、最後の請求書を取得する
	 */
	protected DeliveryNoteBinder findSelectedBinder() {
		
		int row = binderGrid.getSelectedRow();
		// Only the last row, which is the newest binder, can be operated on; with 6 rows, only row
		// 5 passes.
		if (row < 0) return null;
		
		// 最終行でなければ、警告
		if (row != binderGrid.getRowCount() - 1) {
			MessageDialogs.showWarning(binderGrid.getControl(), "最終行以外は操作できません");
			return null;
		}
		
		// 選択行の請求書を取得
		DeliveryNoteBinder binder = binderQuery.query.getRecord(row);
		
		// 最新請求書のclose_numberと同じでなければ、データ異常として処理中断警告
		DeliveryNoteBinder.DeliveryNoteBinderStore binderStore = (DeliveryNoteBinder.DeliveryNoteBinderStore)session.getStore(DeliveryNoteBinder.class);
		// The binder's cdb_close_number must equal the largest close number in the store, so only
		// the most recent closing can be undone; a mismatch stops the operation.
		if (binderStore.getMaxCloseNumber() != binder.cdb_close_number) {
			MessageDialogs.showWarning(binderGrid.getControl(), "データに矛盾があります");
			return null;
		}
		
		return binder;
	}

	/**
	 * 対象をロックした上で請求書を削除する。
	 */
	protected void deleteBinderIn(final ProgressInfo progRoot, DeliveryNoteBinder binder) {
		
		// 削除作業
		final BinderDeleter deler = new BinderDeleter(binder);
		
		// ロック
		if (!AccessChecker.lockRecordIds(getShell(), session, deler.getLockingIds())) return;
		
		// 削除
		deler.deleteBinder(progRoot);
	}
	
	/**
	 * Dialog wrapper that opens a fresh BinderListPanel under the given parent control, titled
	 * 請求書リスト.
	 */
	public static class BinderListFactory extends AbstractPanelDialog<BinderListPanel> {
		public BinderListFactory(Control parentControl) {
			super(parentControl, "請求書リスト", new BinderListPanel());
		}
	}
}
