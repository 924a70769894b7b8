/*
 * Lists supplier debt notes (invoices) with totals and lets the user view or delete them. A
 * supplier list on the left and a radio choice (unpaid only or all) both feed reset. reset queries
 * note ids by SQL, loads the records into the notes array, sums their amounts into a label and
 * resizes the grid. Grid columns read notes by row index, so the array and the grid row count must
 * always change together in reset. Control fields are bound by name from the form items, and
 * initialize uses them only after binding.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.supplier.debt.DebtNoteView.DebtNoteWindow;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 請求履歴パネル
 * 
 */
public class DebtHistoryPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(DebtHistoryPanel.class);

  /** 仕入先選択リスト */
  private DebtSupplierListView supplierPanel;

  /**
   * Opens this help page for the panel.
   */
  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/SuppDebtHistory.html");
  }

  /** コントロール */
  @Bound public RadioGroup kindRadios;
  @Bound public Grid debtGrid;
  @Bound public Button viewButton;
  @Bound public Button deleteButton;
  @Bound public Label2 totalLabel;
  
  /** 構築 */
  public DebtHistoryPanel() {
    
    // The supplier list is a child view; its events are wired to this panel in initialize.
    addChildren(supplierPanel = new DebtSupplierListView());

    // Radio index 0 means unpaid only and index 1 means all. Selecting either calls kindSelection.
    Item 表示選択Part = new LabeledItem(
      null, 
      "表示選択", 
      new RadioOptions(
        "kindRadios", 
        new String[] {"未払のみ", "すべて"}, "kindSelection")
    );

    // Button names bind to the viewButton and deleteButton fields, and their handlers to viewDebt
    // and deleteDebt.
    Item buttonsPart = new LabeledItem(null, "請求書表示・削除", new ItemGroup(new Item[] {
        new ButtonItem("viewButton", "請求書表示", "viewDebt"),
        new ButtonItem("deleteButton", "請求書削除", "deleteDebt")
      }));

    Item aRP = new LabeledItem(
        null, 
        "請求書一覧", 
        new Layouts.ColumnLayout(null, 
            new FieldItem("debtGrid", Grid.class), 
            new Layouts.CompositeItemBuilder(
                new Layouts.CompositeItemBuilder(
                    null, 
                    表示選択Part, 
                    buttonsPart
                ), 
                new LabeledItem(
                    null, 
                    "表示請求書合計", 
                    new LabelItem("totalLabel", "")
                ), 
                null
            )
        )
    );

    // Supplier selection and the invoice list share the width evenly, 50 and 50.
    panelItem = 
      new FormItem(this, 
        new GridItem(
            new Item[] {
                new LabeledItem(null, "仕入先選択", supplierPanel.getPanelItem()),
                aRP,
            },
            new int[] {50, 50}
        )
    );
    
  }

  @Override protected void initialize() {

    // Selecting the first option before reset makes the first load show unpaid notes only.
    kindRadios.select(0);
    supplierPanel.addListener(DebtSupplierListView.SupplierRef.class, this, "supplierSelection");
    supplierPanel.addListener(DebtSupplierListView.NewDebtRequest.class, this, "debtCreation");
    // Each column renders notes[row], so row indexes are valid only up to the notes length set in
    // reset.
    debtGrid.setColumns(new Column[] {
        new Column("作成日時", "1111/11/11 11:11:11**") {
          @Override protected String getText(int row) {
            return notes[row].getTrace().toDateTimeString();
          }
        },
        new Column("スタッフ", "スタッフスタッフ") {
          @Override protected String getText(int row) {
            return notes[row].getTrace().getStaff().getName();
          }
        }, 
        new Column("仕入先", "＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override protected String getText(int row) {
            return notes[row].getSupplier().getName();
          }
        },
        new RightTextColumn("請求書No.", "123456789012") {
          @Override protected String getText(int row) {
            return notes[row].sdn_debt_number;
          }
        }, 
        new Column("最終計上日", "1111/11/11**") {
          @Override protected String getText(int row) {
            return notes[row].sdn_last_date.toString();
          }
        }, 
        new RightTextColumn("商品総額(別)", "123456789012") {
          @Override protected String getText(int row) {
            return notes[row].sdn_goods_price.toString();
          }
        }, 
        new RightTextColumn("値引総額(別)", "123456789012") {
          @Override protected String getText(int row) {
            return notes[row].sdn_discount_price.toString();
          }
        },
        new RightTextColumn("税額", "123456789012") {
          @Override protected String getText(int row) {
            return notes[row].sdn_tax_price.toString();
          }
        },
        new RightTextColumn("総合計(込)", "0123456789012") {
          @Override protected String getText(int row) {
            return notes[row].sdn_total_price.toString();
          }
        }, 
        new TextColumn("支払", "支払予定：1111/11/11**") {
          @Override protected String getText(int row) {
            PaySchedule p = notes[row].getPaySchedule();
            // A schedule without a pay slot is still unpaid and shows its scheduled date;
            // otherwise it shows as paid.
            if (p.psc_pay_slot_id == null) return "支払予定：" + p.psc_scheduled_date.toString();
            return "支払済み";
          }
        }, 
        new Column("", null) {
          @Override protected String getText(int row) {
            return "";
          }
        }
    });
    // Whole-row selection; the selection event enables or disables the view and delete buttons.
    debtGrid.setRowSelect(true);
    debtGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
        
    totalLabel.setAlignment(SWT.RIGHT);

    reset();
  }
  
  /**
   * Notes in grid row order, ascending by id; replaced on every reset.
   */
  private DebtNote[] notes;

  /**
   * Rebuilds the list from the current supplier and radio choice, recomputes totals, clears the
   * selection and disables both buttons until a row is chosen again.
   */
  protected void reset() {

    Session.Where where = new Session.Where();

    Supplier supplier = supplierPanel.getSelectedSupplier();
    // With no supplier selected, the supplier condition is skipped and notes of all suppliers are
    // listed.
    if (supplier != null) {
      where.andWhere("N.sdn_supplier_id="+supplier.f_id);
    }
    if (kindRadios.getSelectionIndex() == 0)
      where.andWhere("S.psc_pay_slot_id is null");

    // The left outer join keeps notes with no matching schedule row. Their schedule columns are
    // null, so they also pass the unpaid filter.
    String sql = 
      "select N.f_id from gs_supp_debt_note N left outer join gs_pay_schedule S" +
          " on N.sdn_pay_schedule_id=S.f_id"+
          where.toString()+
          " order by N.f_id";

    DebtNote.DebtNoteStore store = (DebtNote.DebtNoteStore) session.getStore(DebtNote.class);
    notes = store.getRecordsBySql((ProgressInfo) null, sql);

  
    // Totals cover only the notes currently listed, so they follow the supplier and radio filters.
    GsMoney aGoods = GsMoney.ZERO;
    GsMoney aDiscount = GsMoney.ZERO;
    GsMoney aTax = GsMoney.ZERO;
    GsMoney aBoth = GsMoney.ZERO;

    for (DebtNote n: notes) {
      aGoods = aGoods.add(n.sdn_goods_price);
      aDiscount = aDiscount.add(n.sdn_discount_price);
      aTax = aTax.add(n.sdn_tax_price);
      aBoth = aBoth.add(n.sdn_total_price);      
    }

    totalLabel.setText(
        "商品合計：" + aGoods.toString() + 
        "　値引合計：" + aDiscount.toString() + 
        "　税合計：" + aTax.toString() + 
        "　税込総合計：" + aBoth.toString()
    );
    
    debtGrid.setRowCount(notes.length);
    debtGrid.setSelection(-1, -1);
    if (notes.length>0) {
      // Ascending id order puts the newest note last, so the view scrolls to show it.
      debtGrid.showRowAtTop(notes.length-1);
    }
    
    viewButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  private final void doNothing() {}

  @EventHandler
  public void kindSelection(SelectionEvent e) {
    reset();
  }
  
  @EventHandler
  public void supplierSelection() {
    reset();
  }

  @EventHandler
  public void debtCreation() {
    reset();
  }
  
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e1) {
    // A negative row means nothing is selected, and both buttons stay disabled.
    viewButton.setEnabled(e1.row >= 0);
    deleteButton.setEnabled(e1.row >= 0);
  }
  
  /**
   * Returns the last day of the month after the given date. For example, day 15 of month 3 goes to
   * day 1 of month 3, then day 1 of month 5, then back one day to the last day of month 4.
   */
  private EDate adjustDate(EDate aLastDate) {
    return aLastDate.withDay(1).plusMonths(2).plusDays(-1);
  }

  @EventHandler
  public void viewDebt(SelectionEvent e) {
    int aRow = debtGrid.getSelectedRow();
    new DebtNoteWindow(getShell()).loadContent(session, notes[aRow]);    
  }
  
  @EventHandler
  public void deleteDebt(SelectionEvent e) {
    int aRow = debtGrid.getSelectedRow();
    if (aRow < 0) return;
    
    final DebtNote debtNote = notes[aRow];
    if (debtNote.getPaySchedule().psc_pay_slot_id != null) {
      MessageDialogs.showError(getShell(), "支払済みです。削除できません");
      return;
    }
    
    boolean yes = MessageDialogs.askConfirm(getShell(), "この請求書を削除して良いですか？");
    if (yes == false) return;

    Transaction savePt = session.setSavePoint();
    try {
      new ProgressDialog(getShell(), "削除中").run(new Invoker.Callback<Object>() {
        @Override public Object execute(ProgressInfo info) {
          debtNote.removeAllGoods(info, null);
          return null;
        }
      });
      
      savePt.commit();
      reset();
    } catch (DbException ex) {
      
      MessageDialogs.showError(getShell(), "削除できません："+ex.getMessage());
    } finally {
      savePt.rollback();
    }

    // Reached after either success or a DbException, so the supplier list entry is refreshed from
    // the database both times.
    supplierPanel.refreshSupplier(debtNote.getSupplier());
  }
  
  /**
   * Wraps the panel in a dialog titled "買掛一覧".
   */
  static public class DebtHistoryWindow extends BasePanel.AbstractPanelDialog<DebtHistoryPanel> {
    public DebtHistoryWindow(Control parent) {
      super(parent, "買掛一覧", new DebtHistoryPanel());
    }
  }

}
