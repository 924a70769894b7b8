/*
 * Edits one supplier debt (請求書) held in a DebtModel. The constructor lays out a form of labels, a
 * debt-number field, a tax field and three child panels. initialize right-aligns the total labels
 * and ties tax edits to taxModified. loadModel binds the model, sends the model's executor work
 * through the SWT display, fills the fields, hands the model to each child panel and subscribes to
 * TotalChanged so refreshTotals keeps the totals current. debtModel is only set by loadModel, so
 * it must run before taxModified, refreshTotals, selectEverything or confirmDebt; confirmDebt
 * closes the edit by returning the model or null.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.TextEdit;
import com.cm55.gs.bl.supplier.DebtModel;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import java.util.concurrent.Executor;
import com.cm55.util.ProgressInfo;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * 購入請求書の作成
 */
public class DebtEditView extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(DebtEditView.class);

  /**
   * Dialog wrapper around the panel: setInput forwards the model to loadModel, and getOutput
   * returns whatever confirmDebt gives, which is null when the number is blank or the user
   * declines.
   */
  public static class DebtEditWindow extends BasePanel.BaseEditorDialog<DebtEditView, DebtModel> {
    public DebtEditWindow(Control parent) {
      super(parent, "仕入先請求書編集", new DebtEditView());
    }
    @Override
    public void setInput(DebtModel input) {
      panel.loadModel(input);
    }
    @Override
    public DebtModel getOutput() {
      return panel.confirmDebt();
    }

  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/SuppDebtEdit.html");
  }
  
  /**
   * Null until loadModel runs; every event handler below dereferences it.
   */
  private DebtModel debtModel;

  /** 仕入先 */
  @Bound public Label2 supplierLabel;

  /** 請求書番号 */
  @Bound public TextEdit numberText;

  /** 最終計上日 */
  @Bound public Label2 lastChargedDateLabel;
  
  /** 支払予定情報 */
  @Bound public Label2 schedPayDateLabel;

  /** 仕入商品 */
  private DebtGoodsPanel goodsPanel;

  /** 仕入値引 */
  private DebtDeductionPanel deductionPanel;
  
  /** 仕入伝票 */
  private DebtGroupPanel invoicePanel;

  /** 金額編集 */
  @Bound public Label2 excTotalLabel;
  /**
   * Editable tax amount; each text change is pushed into the model by taxModified.
   */
  @Bound public IntegerField taxEdit;
  @Bound public Label2 incTotalLabel;

  public DebtEditView() {
    super();

    // 子パネル
    addChildren(goodsPanel = new DebtGoodsPanel());
    // Each child panel is registered with this panel, gets its layout item from getPanelItem below
    // and receives the same DebtModel in loadModel.
    addChildren(deductionPanel = new DebtDeductionPanel());
    addChildren(invoicePanel = new DebtGroupPanel());

    // 一般情報
    {
      // 仕入先
      Item supplier = new LabeledItem (
        null,
        "仕入先",
        new LabelItem("supplierLabel", "") 
      );
    
      // 請求書番号
      Item number = new LabeledItem (
        null,
        "請求書番号",
        new FieldItem("numberText", TextEdit.class)
      ); 
    
      // One row holds two labels side by side; loadModel writes the last charged date into the
      // first and the scheduled payment date into the second.
      Item date = new LabeledItem (
        null,
        "日付",
        new ItemGroup(
          (Item)new LabelItem("lastChargedDateLabel", ""),
          new LabelItem("schedPayDateLabel", "")
        )
      );
    
      // The button is bound by name to selectEverything; the placeholder texts of excTotalLabel
      // and incTotalLabel are replaced on the first refreshTotals call.
      Item total = new LabeledItem(
        null,
        "合計",
        new Layouts.CompositeItemBuilder(
          // すべてを選択する
          new ButtonItem(null, "すべてを選択", "selectEverything"),
          
          new LabelItem("excTotalLabel", "税別総合計：0"),
          
          new ItemGroup(
            new Layouts.CompositeItemBuilder(
              new LabelItem(null, "　　　　消費税額："),
              new FieldItem("taxEdit", IntegerField.class),
              null
            ),
            new LabelItem("incTotalLabel", "税込総合計：0")
          )
        )
      );
    
      // 左上
      Item leftUpper = new ItemGroup(
        supplier,
        number,
        date
      );

      // 商品関係
      Item goodsPart = new LabeledItem(
        null,
        "仕入商品",
        goodsPanel.getPanelItem()
      );
    
      // 値引関係
      Item deductionPart = new LabeledItem(
        null,
        "仕入値引",
        deductionPanel.getPanelItem()
      );
    
      // 伝票関連
      Item invoicePart = new LabeledItem(
        null,
        "仕入伝票",
        invoicePanel.getPanelItem()
      );
      
      // General info sits on top and totals at the bottom; the middle grid takes weights 40 and 60
      // for a row of invoice and deduction panels (split 60/40) and the goods panel.
      panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(
          leftUpper,
          new GridItem(
            new Item[] {
              new HorizontalLayout(
                new Item[] {
                  invoicePart,
                  deductionPart
                },
                new int[] {60, 40}
              ),
              goodsPart
            },
            new int[] {40, 60}
          ), total
        ) 
      );
    }
  }

  @Override
  protected void initialize() {

    // テキストの変更を監視   
    taxEdit.addListener(TextEdit.TextChangedEvent.class, this, "taxModified");
    // Right alignment keeps the long total strings lined up at the right edge of the form.
    excTotalLabel.setAlignment(SWT.RIGHT);
    incTotalLabel.setAlignment(SWT.RIGHT);
  }
  
  private final void reset() {
  }

  /**
   * 請求書をロードする。
   * @param model　請求書
   */
  public void loadModel(final DebtModel model) {
    // Checked only when assertions are enabled; a null model would otherwise fail at the first
    // getter call below.
    assert model != null;
    this.debtModel = model;
    
    // 同期実行
    final Display display = getShell().getDisplay();
    // SWT's asyncExec queues each runnable onto the display thread, so model work that passes
    // through this executor can touch widgets safely and runs after the current event finishes.
    model.setExecutor(new Executor() {
      public void execute(Runnable r) {
        display.asyncExec(r);
      }
    });
    
    // 請求番号
    numberText.setText(model.getDebtNumber());

    // 仕入先
    supplierLabel.setText(model.getSupplier().getName());
    
    // 最終計上日
    lastChargedDateLabel.setText("最終計上日：" + model.getLastChargedDate());
    
    // 支払予定日
    schedPayDateLabel.setText("支払予定日：" + model.getPaymentDate());
    
    // 税を与える
    // テキストの変動をチェックするようにする
    taxEdit.setValue(model.getTax().toInteger());
    
    // 各品の状況
    goodsPanel.setModel(model);
    invoicePanel.setModel(model);
    deductionPanel.setModel(model);
    
    LOG.trace("loadModel");
    // From here on every TotalChanged event from this model reaches totalChanged, which rewrites
    // the total labels.
    model.addListener(DebtModel.TotalChanged.class, this, "totalChanged");
    // 合計などの状況
    refreshTotals(true);
  }

  @EventHandler
  public void totalChanged(DebtModel.TotalChanged e) {
    // The event's includesTax flag decides whether the tax field is also reloaded from the model,
    // or only the total labels are rebuilt.
    refreshTotals(e.includesTax);
  }

  @EventHandler
  public void taxModified() {
    // Whatever integer the field holds becomes the model's tax; the model can then report new
    // totals through TotalChanged.
    debtModel.setTax(new GsMoney(taxEdit.getInt()));
  }

  /**
   * Rebuilds both total labels from the model's current sums; with atAll true the tax field is
   * first reset to the model's tax, as loadModel does on first display.
   */
  public void refreshTotals(boolean atAll) {

    if (atAll) {
      // 税を与える
      // テキストの変動をチェックするようにする
      taxEdit.setValue(debtModel.getTax().toInteger());
    }
    // 合計を再計算する
    excTotalLabel.setText("商品合計：" + debtModel.getGoodsTotal().toString() +
        "　　" + "うち非課税分：" + debtModel.getTaxFreeTotal().toString() +
        "　　" + "値引合計：" + debtModel.getDeductionTotal().toString() +
        "　　" + "課税分合計：" + debtModel.getTaxableTotal().toString() +
        "　　");
    
    // 税込み合計
    incTotalLabel.setText("税込総合計：" + debtModel.getTotalWithTax().toString());
  }
  
  /** すべてを選択する */
  @EventHandler
  public void selectEverything(SelectionEvent e) {
    
    // Runs the model's selectAll(info, true) inside a progress dialog so the user sees progress;
    // the callback's null result is ignored.
    new ProgressDialog(getShell(), "選択中")
      .run(new Invoker.Callback<Object>() {
          @Override
          public Object execute(ProgressInfo info) {
            debtModel.selectAll(info, true);
            return null;
          }
      });
  }
  
  /** 請求書を確定する */
  public DebtModel confirmDebt() {

    // 請求書番号
    String debtNumber = StringUtil.blankToNull(numberText.getText());
    // A number that StringUtil.blankToNull turns into null blocks confirmation with an error, and
    // the model is left unchanged.
    if (debtNumber == null) {
      MessageDialogs.showError(getShell(), "請求書番号が未設定です");
      return null;
    }

    // 作成するかどうかを確認する
    boolean ok;
    // A negative total gets an extra warning that negative debt data should only be created in
    // special cases; otherwise the plain question is asked.
    if (debtModel.getTotalWithTax().isNegative()) {
      ok = MessageDialogs.askConfirm(getShell(), 
        "合計金額は "  + debtModel.getTotalWithTax().toString() + " 円です\n" +
        "\n" +
        "※※※マイナス値の請求書データは特別な場合のみに作成してください　※※\n" +
        "\n" +
        "請求書データを作成しますか？"
      );
    }
    else {
      ok = MessageDialogs.askConfirm(getShell(), 
        "合計金額は " + debtModel.getTotalWithTax().toString() + " 円です\n" +
        "請求書データを作成しますか？"
      );
    }
    // On cancel nothing is written to the model, and the dialog gets null as its output.
    if (!ok) return null;

    // 請求書番号を設定する
    debtModel.setDebtNumber(debtNumber);
    
    // The same instance that loadModel received is returned, now holding the confirmed number.
    return debtModel;
  }
}
