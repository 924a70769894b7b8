/*
 * Lets the user enter a cash purchase from a chosen supplier and register it. setSupplier creates
 * an IncomingRegister whose buying-group model backs every grid column and total, so it must run
 * before any grid or button handler touches buyingTable. Goods arrive through the entry panel, get
 * a quantity from a dialog, and are appended to that model. After each row or price change,
 * updateTotals refreshes the tax-exclusive total, the tax and the tax-inclusive total.
 * confirmPurchase validates, saves the remembered settings, picks a staff member and calls
 * register.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.bl.supplier.IncomingRegister;
import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog2;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.label.GoodsLabelPrint;
import com.cm55.gs.swt.label.LabelPrinter.CountedRecord;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.TextEdit;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 現金仕入画面
 */
public class CashPurchaseWindow extends BasePanel {

	/**
	 * Dialog wrapper around the panel: setInput passes the supplier to setSupplier, and getOutput
	 * returns confirmPurchase's result, which is true after registration and null when a check
	 * fails or the user declines.
	 */
	static public class CashPurchaseTask extends AbstractInputDialog<CashPurchaseWindow, Supplier, Boolean> {
		public CashPurchaseTask(Control parent) {
			super(parent, "現金仕入", new CashPurchaseWindow());
		}
		@Override
		protected void setInput(Supplier input) {
			panel.setSupplier(input);
		}
		@Override
		protected Boolean getOutput() {
			return panel.confirmPurchase();
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(CashPurchaseWindow.class);
	private DepotFilterList depotSelector;
	@Bound
	public RadioGroup payRadios;
	private DatePanel deliveryDate;
	private DatePanel accountingDate;
	@Bound
	public Grid goodsGrid;
	private GoodsInfoButton infoButton;
	private GoodsSelectPanel entryPanel;
	@Bound
	public Button removeButton;

	@Bound
	public Label2 excTotalLabel;
	@Bound
	public IntegerField taxText;
	@Bound
	public Label2 incTotalLabel;

	/**
	 * Replaced on every setSupplier call; buyingTable is its group model, and every grid column
	 * reads its rows by index from it.
	 */
	private IncomingRegister buyingSession;
	private AbstractBuyingGroup buyingTable;

	/**
	 * Loaded in initialize and written back by confirmPurchase, so the pay choice and depot carry
	 * over to the next purchase.
	 */
	private Setting setting;
	/**
	 * Ordinals double as radio indexes: CASH is 0, the first option, and CREDIT is 1, the second.
	 */
	private enum PaymentType {
		CASH,
		CREDIT
	};

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/buying/CashPurchase.html");
	}

	/**
	 * Only builds the layout; values that need the session are set in initialize.
	 */
	public CashPurchaseWindow() {

		addChildren(depotSelector = new DepotFilterList(false, "入荷先デポ"));

		// 納品日・計上日
		addChildren(deliveryDate = new DatePanel(false));
		addChildren(accountingDate = new DatePanel(false));

		// 商品詳細
		addChildren(infoButton = new GoodsInfoButton());
		// バーコードまたはJAN入力一式
		addChildren(entryPanel = new GoodsSelectPanel());

		// The option order must stay aligned with PaymentType ordinals, since selection indexes
		// are compared with them.
		Item payItem =
			new LabeledItem(null,
					"支払の指定",
					new RadioOptions("payRadios", new String [] {
					"現金で支払う",
					"買掛にする"
			},null)
		);
		// 左カラムのアイテムを作成
		Item controlItem = new ItemList(new Item [] {
				new ItemGroup(new Item [] {
						depotSelector.getPanelItem(),
						payItem
				}),
				new ItemGroup(new Item[] {
						new LabeledItem(null, "納品日", deliveryDate.getPanelItem()),
						new LabeledItem(null, "計上日", accountingDate.getPanelItem()),
				})
		});

		// 中央カラムのアイテムを作成
		Item goodsItem = new LabeledItem(null, "仕入商品",
				new Layouts.ColumnLayout(
					null,
					new FieldItem("goodsGrid", Grid.class),
					new Layouts.CompositeItemBuilder(
						infoButton.getPanelItem(),
						entryPanel.getPanelItem(),
						new ItemGroup(new Item[] {
								new ButtonItem("removeButton", "行削除", "remove"),
								new ButtonItem(null, "ﾗﾍﾞﾙ印刷", "printLabels")
						})
					)
				)
		);

		// The two total labels start as runs of spaces; updateTotals and updateIncTotal replace
		// that text.
		Item totalItem = new ItemGroup(new Item[] {
			new Layouts.CompositeItemBuilder(
				new LabelItem(null, "　税別合計："),
				new LabelItem("excTotalLabel", "            "),
				null
			),
			new Layouts.CompositeItemBuilder(
				new LabelItem(null, "　税額："),
				new FieldItem("taxText", IntegerField.class),
				null
			),
			new Layouts.CompositeItemBuilder(
				new LabelItem(null, "　税込合計："),
				new LabelItem("incTotalLabel", "            "),
				null
			)
		});

		// Three columns: depot, payment and dates on the left, the goods grid and its buttons in
		// the middle, totals on the right.
		panelItem = new FormItem(this,
			new Layouts.ColumnLayout(
					controlItem,
					goodsItem,
					new LabeledItem(null, "", new ActionItem(totalItem))
			)
		);

	}

	@Override
	protected void initialize() {
		setting = SettingsStore.getByClass(session, Setting.class);
		// payLater true selects the second option, "買掛にする"; false selects cash.
		payRadios.select(setting.payLater ? PaymentType.CREDIT.ordinal() : PaymentType.CASH.ordinal());

		// If the stored depot id finds no record, the selector is left unchanged.
		Depot incomingDepot = session.getById(setting.incomingDepotId);
		if (incomingDepot != null) {
			depotSelector.setValue(incomingDepot);
		}

		deliveryDate.setDate(new EDate());
		accountingDate.setDate(new EDate());

		goodsGrid.setRowSelect(true);
		goodsGrid.setColumns(
				new GridControl.Column [] {
						new GridControl.RightTextColumn("コード", "012345678") {
							@Override
							protected String getText(int row) {
								return ""+buyingTable.getBuyingGoods(row).getGoods().gds_code;
							}
						},
						new GridControl.Column("商品", null) {
							@Override
							protected String getText(int row) {
								return buyingTable.getBuyingGoods(row).getDisplayName();
							}
						},
						new GridControl.TextColumn("税", "税 ") {
							@Override
							protected String getText(int row) {
								return buyingTable.getBuyingGoods(row).sbg_nontaxable ? "非" : "";
							}
						},
						new GridControl.Column("メーカー", "メーカーメーカーメーカー") {
							@Override
							protected String getText(int row) {
								return buyingTable.getBuyingGoods(row).getGoods().getMakerName();
							}
						},
						new GridControl.RightTextColumn("仕入先品番", "0123456789012345") {

							// Looks up the supplier-specific record by supplier id and goods id;
							// create true uses findOrCreate for editing, while false may return
							// null, which getText shows as an empty cell.
							private PurchasePrice findInfo(int i, boolean create) {
								PurchasePrice.PurchasePriceStore infoStore = getSession().getStore(PurchasePrice.class);
								Goods goods = buyingTable.getBuyingGoods(i).getGoods();
								Supplier supplier = buyingTable.getSupplier();
								if (logger.isTraceEnabled()) logger.trace("getSuppGoodsInfo "+supplier.f_id+","+goods.f_id);
								if (create) {
									return infoStore.findOrCreate(supplier.f_id, goods.f_id);
								} else {
									return infoStore.findRecord(supplier.f_id, goods.f_id);
								}
							}

							@Override
							protected String getText(int i) {
								PurchasePrice info = findInfo(i, false);
								if (logger.isTraceEnabled()) logger.trace("suppCodeColumn:"+info);
								if (info == null) return "";
								return info.pcp_goods_code;
							}

							@Override
							protected boolean isEditable(int row) {
								return true;
							}

							// The record is fetched or created first, and a failure there stops
							// with a notice; a cancelled input dialog (null) also stops with no
							// write.
							@Override
							protected void onClick(int row) {
								try {
									PurchasePrice info;
									try {
										info = findInfo(row, true);
									} catch (Exception e) {
										MessageDialogs.showInfo(getShell(), "現在変更できません");
										return ;
									}
									String newCode = InputDialogs.showInput(getShell(), "仕入先品番変更", "仕入先品番を入力してください", info.pcp_goods_code);
									if (newCode == null) return ;

									if (logger.isTraceEnabled()) logger.trace("new code:"+newCode);
									// The write runs under a savepoint that is committed on
									// success, while a failure shows a warning; either way the row
									// is redrawn and focus returns to the entry panel.
									Transaction savePt = session.setSavePoint();
									try {
										info.pcp_goods_code = newCode;
										info.write(null);
										if (logger.isTraceEnabled()) logger.trace("info updated "+System.identityHashCode(info)+","+info.f_id+","+info.pcp_supplier_id+","+info.pcp_goods_id);
										// Trace-only re-read of the record to log what the store
										// now returns.
										if (logger.isTraceEnabled()) {
											PurchasePrice check = findInfo(row, false);
											if (check != null) logger.trace("check "+System.identityHashCode(check)+","+check.f_id+","+check.pcp_supplier_id+","+check.pcp_goods_id);
										}
										savePt.commit();
									} catch (Exception e) {
										e.printStackTrace();
										MessageDialogs.showWarning(getShell(), "仕入先品番を変更できませんでした");
									} finally {
										savePt.rollback();
									}
									getGrid().invalidateRow(row);
								} finally {
									entryPanel.setFocus();
								}
							}

						},
						new GridControl.Column("JAN", "0123456789012345") {
							@Override
							protected String getText(int i) {
								return buyingTable.getBuyingGoods(i).getGoods().getJanString();
							}
						},
						new GridControl.RightTextColumn("単価", "1234567890") {
							@Override
							protected String getText(int i) {
								// Without COST permission the price is masked with "◆◆◆" instead
								// of shown.
								if (!AccessControl.hasPermission(AccessControl.COST)) {
									return "◆◆◆";
								}
								SupplierBuyingGoods buyingGoods = buyingTable.getBuyingGoods(i);
								return buyingGoods.sbg_unit_price.toString();
							}

							@Override
							protected boolean isEditable(int row) {
								return true;
							}

							@Override
							protected void onClick(int row) {
								// Without COST permission editing is refused. A cancelled dialog
								// or a negative price is ignored, while zero is accepted because
								// only isNegative is checked.
								if (!AccessControl.hasPermission(AccessControl.COST)) {
									MessageDialogs.showInfo(CashPurchaseWindow.this.getShell(), "管理者権限が無いので単価の変更はできません");
									return;
								}
								SupplierBuyingGoods buyingGoods = buyingTable.getBuyingGoods(row);
								GsPrice newPrice = new PriceInputDialog2(getShell(), "単価").open();
								if (newPrice == null || newPrice.isNegative()) return;
								buyingGoods.sbg_unit_price = newPrice;
								invalidateRow(row);
								updateTotals();
							}


						},
						new GridControl.RightTextColumn("仕入数", "12345678") {
							@Override
							protected String getText(int i) {
								SupplierBuyingGoods buyingGoods = buyingTable.getBuyingGoods(i);
								return buyingGoods.sbg_quantity.toString();
							}

							@Override
							protected boolean isEditable(int row) {
								return true;
							}

							@Override
							protected void onClick(int row) {
								try {
									// The model can veto editing a row through getModifyError,
									// whose message is shown instead of the dialog.
									String err = buyingTable.getModifyError(row);
									if (err != null) {
										MessageDialogs.showInfo(getShell(), err);
										return ;
									}
									final SupplierBuyingGoods buyingGoods = buyingTable.getBuyingGoods(row);
									Goods goods = buyingGoods.getGoods();
									String title = goods.getFullName()+" の数量";
									final GsQuantity result = new QuantityDialog(getShell(), title).setValue(goods.gds_frac_quantity).open();
									if (result == null) return;
									// A zero quantity is treated like a cancel, so a row can't be
									// set to zero here.
									if (result.isZero()) return;
									String warning = buyingTable.setQuantity(row, result);
									// A warning from setQuantity is only shown; the redraw and
									// totals still run afterwards.
									if (warning != null) MessageDialogs.showWarning(getShell(), warning);
									getGrid().invalidateRow(row);
									updateTotals();
								} finally {
									entryPanel.setFocus();
								}
							}
						},
						new GridControl.RightTextColumn("合計", "1234567890") {
							@Override
							protected String getText(int row) {
								// Same masking as the unit price column when COST permission is
								// missing.
								if (!AccessControl.hasPermission(AccessControl.COST)) {
									return "◆◆◆";
								}
								return buyingTable.getBuyingGoods(row).getAmount().toString();
							}
						}
				}
		);

		// Handlers are wired by method name, like the "remove" and "printLabels" button keys, so
		// renaming those @EventHandler methods requires changing the strings.
		goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
		entryPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");
		entryPanel.setFocus();

		// Manual edits of the tax field recompute only the tax-inclusive total; the tax itself is
		// not recalculated.
		taxText.addListener(TextEdit.TextChangedEvent.class, new Object() {
			@EventHandler
			public void processEvent(TextEdit.TextChangedEvent e) {
				updateIncTotal();
			}
		});

	}

	/**
	 * 仕入先を設定する
	 */
	public void setSupplier(Supplier supplier) {
		// A new register discards rows from any earlier supplier, and the grid is reset to zero
		// rows to match.
		buyingSession = new IncomingRegister(supplier);
		buyingTable = buyingSession.getBuyingGroupModel();
		goodsGrid.setRowCount(0);
	}

	@EventHandler
	public void goodsSelection(GridEvents.GridSelectionEvent e) {
		int row = goodsGrid.getSelectedRow();
		// getSelectedRow gives a negative value when nothing is selected, and that case is
		// ignored.
		if (row < 0) return ;
		Goods goods = buyingTable.getBuyingGoods(row).getGoods();
		Goods.GoodsStore store = session.getStore(Goods.class);
		store.select(this, goods);
	}

	@EventHandler
	public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
		try {

			// 商品名の追加がある場合
			String extraName = null;
			// Goods flagged with an extra name need it before the quantity; cancelling that prompt
			// aborts the whole entry.
			if (e.goods.gds_has_extra_name) {
				extraName = InputDialogs.showInput(getShell(), "追加商品名", "追加商品名を入力してください", null);
				if (extraName == null) return;
			}

			// 数量入力
			final GsQuantity result = new QuantityDialog(getShell(), e.goods.getFullName()+" の数量").setValue(e.goods.gds_frac_quantity).open();
			// A cancel (null) or a zero quantity adds nothing.
			if (result == null) return;
			if (result.isZero()) return ;

			// 商品と数量を登録, 追加商品名があるときはそれも
			buyingTable.addBuyingGoods(e.goods, result, null, extraName);

			// The grid row count is synced first so that the new last row can be selected; with 3
			// rows the selection goes to index 2.
			goodsGrid.setRowCount(buyingTable.getCount());

			goodsGrid.setSelection(buyingTable.getCount() - 1, 0);
			updateTotals();
		} finally {
			entryPanel.setFocus();
		}
	}

	@EventHandler
	public void remove(SelectionEvent e) {
		try {
			int row = goodsGrid.getSelectedRow();
			if (row < 0) return ;

			// 確認
			boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除します");
			if (!yes) return ;

			// 削除
			buyingTable.deleteRow(row);
			int count = buyingTable.getCount();
			goodsGrid.setRowCount(count);
			goodsGrid.redraw();
			// When the last row is deleted, the selection moves up one: with 3 rows, deleting row
			// 2 leaves count 2 and selects row 1. Deleting the only row gives -1.
			if (row >= count) row--;
			goodsGrid.setSelection(row, 0);
			updateTotals();
		} finally {
			entryPanel.setFocus();
		}
	}

	@EventHandler
	public void printLabels(SelectionEvent e) {
		// Builds one print record per row, using the row's quantity converted by toInt as the
		// number of copies.
		int count = buyingTable.getCount();
		if (count == 0) {
			MessageDialogs.showInfo(getShell(), "商品がありません");
			return ;
		}
		CountedRecord [] inputs = new CountedRecord[count];
		for (int row = 0; row < count; row++) {
			SupplierBuyingGoods buyingGoods = buyingTable.getBuyingGoods(row);
			Goods goods = buyingGoods.getGoods();
			int numCopies = buyingGoods.sbg_quantity.toInt();
			inputs[row] = new CountedRecord(goods.f_id, numCopies);
		}
		new GoodsLabelPrint.LabelPrintWindow(getShell(), false).printByInputs(session, inputs);
	}

	private void updateTotals() {
		// Totals are recalculated in the model before any of them is read.
		buyingTable.recalcTotals();
		// 税別合計の表示
		BuyingGroup group = buyingTable.getBuyingGroup();
		if (logger.isTraceEnabled()) logger.trace("showTotal "+group.sbp_total_price);
		// A zero total shows an empty label instead of 0.
		if (group.sbp_total_price.isZero()) {
			excTotalLabel.setText("");
		} else {
			excTotalLabel.setText(""+group.sbp_total_price);
		}

		// 税額を算出して表示
		GsMoney tax = GsConsumptionTax.taxAmountOf(session, new EDate(), group.sbp_total_price.toPrice()).roundToMoney();
		taxText.setValue(tax.toInteger());

		// 税込合計を表示
		updateIncTotal();
	}

	private void updateIncTotal() {
		// Adds whatever the tax field now holds to the model total: a total of 1000 with 100 in
		// the field shows 1100.
		GsMoney amount = buyingTable.getBuyingGroup().sbp_total_price.add(new GsMoney(Integer.valueOf(taxText.getInt())));
		incTotalLabel.setText(amount.toString());
	}
	/**
	 * 仕入確認
	 */
	public Boolean confirmPurchase() {

		// 商品が無いと仕入できない
		if (buyingTable.getCount() == 0) {
			MessageDialogs.showInfo(getShell(), "商品がありません");
			return null;
		}

		// デポが未選択
		Depot depot = depotSelector.getValue();
		if (depot == null) {
			MessageDialogs.showInfo(getShell(), "デポが選択されていません");
			return null;
		}

		// 確認
		boolean yes = MessageDialogs.askConfirm(getShell(), "仕入を確定します");
		if (!yes) return null;

		// 動作セッティング記録
		setting.payLater = payRadios.getSelectionIndex() != PaymentType.CASH.ordinal();
		setting.incomingDepotId = depotSelector.getValue().f_id;
		SettingsStore.putObject(session, setting);

		// ログイン
		Staff staff = StaffManager.chooseStaff(getShell(), session);

		// The delivery number is cleared to an empty string before registering.
		buyingTable.getBuyingGroup().sbp_delivery_number = "";

		buyingSession.setCashPurchase(payRadios.getSelectionIndex() == PaymentType.CASH.ordinal());
		buyingSession.setDepot(depot);
		buyingSession.setDeliveryDate(deliveryDate.getDate());
		buyingSession.setChargedDate(accountingDate.getDate());
		// The tax passed on is the field's current value, so a manual edit is what gets
		// registered.
		buyingSession.setCashTax(new GsMoney(taxText.getInt()));
		buyingSession.register(Terminal.getCurrent(), staff);

		return true;
	}

	@Persistent
	public static class Setting implements Serializable {
		/**
		 * Stored by SettingsStore under this class, holding the last pay choice and the id of the
		 * last incoming depot.
		 */
		private static final long serialVersionUID = 1L;
		public boolean payLater;
		public Long incomingDepotId;
	}


}
