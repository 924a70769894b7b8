/*
 * Builds a payment instruction table for one payment method. setMethod creates a PayTableBuilder
 * that holds the scheduled payments (inputs) and the payee slots built from them (outputs). The
 * left grid shows inputs and the right grid shows outputs, with editable fee and own-burden
 * columns. The ＞＞ and ＜＜ buttons call assignInput and unassignOutput, then refresh both grids' row
 * counts and the summary labels. PaymentInstructionDialog passes the PayMethod in through
 * setMethod and takes the PayTable that createOutput returns.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.bl.closing.PayTableBuilder;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.bank.BankSelectionPanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 指定した支払方法による支払を編集する。
 */
public class PaymentInstructionEditor extends BasePanel
{
  /**
   * Input is a PayMethod and output a PayTable; getOutput can yield null because createOutput
   * returns null on every abort path.
   */
  public static class PaymentInstructionDialog
  extends AbstractInputDialog<PaymentInstructionEditor, PayMethod, PayTable>
  {
    public PaymentInstructionDialog(Control parentControl)
    {
      super(parentControl, "支払指示書作成", new PaymentInstructionEditor());
    }

    @Override
    protected void setInput(PayMethod i)
    {
      panel.setMethod(i);
    }

    @Override
    protected PayTable getOutput()
    {
      return panel.createOutput();
    }
  }

  private final static Logger logger = LoggerFactory.getLogger(PaymentInstructionEditor.class);

  @Override
  protected HelpLauncher getHelp() { return new HelpLauncher("window/pay/PayTableList.html#NewMultiple"); }

  /**  コントローラ  */
  private PayTableBuilder paySlots;

  /** 支払方法 */
  @Bound public Label2 methodLabel;

  /**
   * Enabled only when the chosen method needs a source bank; createOutput checks its selection for
   * such methods.
   */
  private BankSelectionPanel sourceBank;

  /** 支払日 */
  @Bound public Label2 dateLabel;

  @Bound public Grid inputGrid;
  @Bound public Label inputLabel;
  @Bound public Grid outputGrid;
  @Bound public Label outputLabel;
  @Bound public Button appendButton;
  @Bound public Button removeButton;


  public PaymentInstructionEditor()
  {
    addChildren(sourceBank = new BankSelectionPanel());

    Item headItem = new ItemGroup(new Item[] {
      // 支払方法
      new LabeledItem(null, "支払方法", new LabelItem("methodLabel", "")),

      // 自社口座
      new LabeledItem(null, "自社口座", sourceBank.getPanelItem()),

      // 支払日
      new LabeledItem(null, "支払日",
        new Layouts.CompositeItemBuilder(
          new ButtonItem(null, "選択", "selectDate"),
          new LabelItem("dateLabel", ""),
          null
        )
      )
    });

    Item inputItem = new LabeledItem(null, "支払予定",
      new Layouts.ColumnLayout(null, new FieldItem("inputGrid", Grid.class),
        new SpacerItem("inputLabel","")
      )
    );

    Item outputItem = new LabeledItem(null, "支払内容",
      new Layouts.ColumnLayout(null, new FieldItem("outputGrid", Grid.class),
        new ItemList(new Item[] {
          new ActionItem(
            new ItemGroup(new Item[] {
              new ButtonItem(null, "支払先名順", "sortByName"),
              new ButtonItem(null, "支払金額順", "sortByPrice")
            })
          ),
          new SpacerItem("outputLabel","")
        })
      )
    );

    // Buttons start disabled in initialize and are enabled by the grid selection listeners.
    Item adItem = new ButtonRowItem(
      new ItemList(new Item[] {
        new ButtonItem("appendButton", "＞＞", "appendInput"),
        new SpacerItem(null, ""),
        new ButtonItem("removeButton", "＜＜", "removeOutput")
      })
    );

    // Places inputs, the move buttons and outputs side by side with the shares 35, 5 and 60.
    Item bodyItem = new HorizontalLayout(
      new Item[] {inputItem, adItem, outputItem},
      new int[] { 35, 5, 60 }
    );

    panelItem = new FormItem(this, new Layouts.ColumnLayout(headItem, bodyItem, null));

  }

  @Override
  protected void initialize()
  {
    inputGrid.setRowSelect(true);
    inputGrid.setColumns(new Column[] {
      new Column("支払先", null) {
        @Override protected String getText(int row) { return paySlots.getInput(row).getCustomer().getName(); }
      },
      new Column("要因", null) {
        @Override protected String getText(int row) { return paySlots.getInput(row).getRecord().getCause().pyc_name; }
      },
      new RightTextColumn("金額", "01234567890123") {
        @Override protected String getText(int row) { return paySlots.getInput(row).getRecord().psc_pay_amount.toString();}
      }
    });
    // The listener is bound by method name, so inputSelection must keep that name.
    inputGrid.addListener(GridSelectionEvent.class, this, "inputSelection");


    outputGrid.setRowSelect(true);
    outputGrid.setColumns(new Column[] {
      new Column("支払先", "＊＊＊＊＊＊＊＊＊＊") {
        @Override protected String getText(int row) { return getPaySlot(row).getCustomer().getName(); }
      },
      new Column("口座等", null) {
        @Override protected String getText(int row) { return getPaySlot(row).getPayTo().pyt_account; }
      },
      new RightTextColumn("支払額", "01234567890") {
        @Override protected String getText(int row) { return getPaySlot(row).getPayAmount().toString(); }
      },
      new RightTextColumn("消込額", "01234567890") {
        @Override protected String getText(int row) { return getPaySlot(row).psl_price.toString(); }
      },
      new RightTextColumn("手数料", "01234567") {
        @Override protected String getText(int row) { return getPaySlot(row).psl_transfer_fee.toString(); }
        // PriceInputDialog returns null on cancel, and negative values are ignored. Entering 440
        // sets this slot's fee to 440, repaints the row and recomputes the summaries.
        @Override protected void onClick(int row)
        {
          Integer newValue = new PriceInputDialog(PaymentInstructionEditor.this.getShell(), "手数料").open();
          if (newValue == null) return;
          if (newValue < 0) return;
          getPaySlot(row).psl_transfer_fee = new GsMoney(newValue);
          invalidateRow(row);
          showTotal();
        }
        @Override protected boolean isEditable(int row)
        {
          return true;
        }
      },
      new TextColumn("自社負担", "自社負担**") {
        @Override protected String getText(int row) {
          PaySlot ps = getPaySlot(row);
          return ps.psl_incur_tr_fee ? "○" : "";
        }
        @Override protected void onClick(int row)
        {
          PaySlot ps = getPaySlot(row);
          // XOR with true flips the flag: true becomes false and false becomes true.
          ps.psl_incur_tr_fee ^= true;
          invalidateRow(row);
          showTotal();
        }
        @Override protected boolean isEditable(int row)
        {
          return true;
        }
      }
    });
    outputGrid.addListener(GridSelectionEvent.class, this, "outputSelection");

    // Both buttons stay disabled until a row is selected in the matching grid.
    appendButton.setEnabled(false);
    removeButton.setEnabled(false);
  }

  private final void doNothing()
  {
  }

  /////////////////////////////////////////////////////////////////////////
  // 表示更新
  /////////////////////////////////////////////////////////////////////////

  /**
   * ダイアログにデータをセットする
   * @param   method   支払方法
   */
  protected void setMethod(PayMethod method)
  {
    // 自社口座選択が必要なときのみ、コントロール有効化
    sourceBank.setEnabled(method.pmd_needs_source_bank);

    // ワークを作成
    paySlots = new PayTableBuilder(session, method);

    methodLabel.setText("支払方法："+ method.pmd_name+"　"+method.pmd_desc+"　標準手数料："+method.pmd_std_tr_fee);
    // The date label starts from the builder's own date until selectDate changes it.
    dateLabel.setText(paySlots.getDate().toString());

    inputGrid.setRowCount(paySlots.inputCount());
    outputGrid.setRowCount(paySlots.outputCount());
    showTotal();
  }

  /////////////////////////////////////////////////////////////////////////
  // イベントハンドラ
  /////////////////////////////////////////////////////////////////////////

  @EventHandler
  public void selectDate(SelectionEvent e)
  {
    EDate ed = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    if (ed == null) return;
    // The picked date is stored in the builder, and the summaries are recomputed afterwards; null
    // means the picker was cancelled.
    paySlots.setDate(ed);
    dateLabel.setText(ed.toString());
    showTotal();
  }

  @EventHandler
  public void inputSelection(GridSelectionEvent e1)
  {
    // A row of -1 means no selection, which disables the button.
    appendButton.setEnabled(e1.row >= 0);
  }

  @EventHandler
  public void outputSelection(GridSelectionEvent e1)
  {
    removeButton.setEnabled(e1.row >= 0);
  }

  @EventHandler
  public void appendInput(SelectionEvent e1)
  {
    // 選択
    int inRow = inputGrid.getSelectedRow();
    if (inRow < 0) return;

    // 該当する支払先作成要求
    PayTableBuilder.PaySlotEntry input = paySlots.getInput(inRow);
    Bill payTo = input.findPayTo();

    // 支払先が設定されていないかこれから作成すべき支払先と支払方法異なり、支払先編集ダイアログ
    int outRow;
    // If the input has no payee, or its payee uses a different method (compared by identity with
    // !=), the payee editor opens for that customer before assigning. A negative outRow after that
    // means the input still could not be assigned, and the grids are left untouched.
    if (payTo == null || payTo.getPayMethod() != paySlots.getPayMethod()) {
      new PayeeEditor.PayeeDialog(getShell()).open(session, input.getCustomer());

      // 正しく支払先が設定され、それをoutRowに保持する
      outRow = paySlots.assignInput(inRow);
      if (outRow < 0) return; // 正しく生成されない場合
    } else {
      outRow = paySlots.assignInput(inRow);
    }

    // クリック行の調整
    inputGrid.setRowCount(paySlots.inputCount());
    // When the assigned row was the last one, the selection moves up. With 3 inputs and row 2
    // assigned, the count drops to 2 and row 1 is selected. If no inputs remain, inRow becomes -1
    // and the button is disabled.
    if (inRow >= paySlots.inputCount()) inRow --; // 最後の行だった場合はクリック行移動
    inputGrid.setSelection(inRow, 0);
    appendButton.setEnabled(inRow >= 0);

    // 子行表示の調整
    outputGrid.setRowCount(paySlots.outputCount());
    // Repaints the target row, whose contents may have changed even when the row count did not.
    outputGrid.invalidateRow(outRow);
    outputGrid.setSelection(outRow, 0);
    showTotal();
  }

  /**
   * 支払先を削除する
   * @param e
   */
  @EventHandler
  public void removeOutput(SelectionEvent e)
  {
    // 選択
    int row = outputGrid.getSelectedRow();
    if (row < 0) return;
    // 選択されている支払先を削除
    paySlots.unassignOutput(row);

    // 子
    outputGrid.setRowCount(paySlots.outputCount());
    // Same trimming as in appendInput: removing the last output row moves the selection up, and an
    // empty grid disables the button.
    if (row >= paySlots.outputCount()) row --;
    outputGrid.setSelection(row, 0);
    removeButton.setEnabled(row >= 0);

    // 親
    inputGrid.setRowCount(paySlots.inputCount());
    // Selects the last input row after the output is returned.
    inputGrid.setSelection(paySlots.inputCount()-1, 0);
    showTotal();
  }

  protected void showTotal()
  {
    inputLabel.setText(paySlots.inputSummary());
    outputLabel.setText(paySlots.outputSummary());
  }

  @EventHandler
  public void sortByName(SelectionEvent e)
  {
    // Sorting keeps the row count, so a redraw is enough to show the new order.
    paySlots.sortByYomi();
    outputGrid.redraw();
  }

  @EventHandler
  public void sortByPrice(SelectionEvent e)
  {
    paySlots.sortByPrice();
    outputGrid.redraw();
  }

  /**
   * Returns null on every abort: no outputs, a declined warning, a missing source bank, a failed
   * record lock, or a declined final confirmation. The record lock is taken only after the cheaper
   * checks pass, and before the last confirmation.
   */
  protected PayTable createOutput()
  {
    // 支払先がなければなにもしない
    if (paySlots.outputCount() == 0) {
      MessageDialogs.showInfo(getShell(), "書き込むべきデータがありません");
      return null;
    }

    // 支払先が注意があれば、ユーザに問う
    String warning = paySlots.negativeAmountMessages();
    // A null message means no slot needs a warning, so no question is asked.
    if (warning != null) {
      boolean yes = MessageDialogs.askConfirm(getShell(), warning + "\n\nよろしいですか？");
      if (!yes) return null;
    }

    // 自社口座選択が必要なときに、自社口座が選択されていなければ中断
    if (paySlots.getPayMethod().pmd_needs_source_bank && sourceBank.getSelectedBank() == null) {
      MessageDialogs.showInfo(getShell(), "自社口座の指定が必要です");
      return null;
    }

    // 支払指示書作成権限のチェック
    if (!AccessChecker.lockRecordIds(getShell(), session, paySlots.inputRecordIds())) return null;

    // 実行確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "支払指示書を書込みます");
    if (!yes) return null;

    // 支払指示書を作成する
    return paySlots.save(getShell(), sourceBank.getSelectedBank());
  }

  /////////////////////////////////////////////////////////////////////////////////


  private PaySlot getPaySlot(int row)
  {
    // Output row n maps to that entry's PaySlot; every output column reads it through here.
    return paySlots.getOutput(row).getPaySlot();
  }
}
