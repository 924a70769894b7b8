/*
 * Shows a browsable history of stock losses, filtered by loss reason and by a recent period. The
 * layout is built in the constructor, and initialize wires the grid, the selector and the model
 * once the session exists. Every filter change or edit ends in refresh, which reloads the
 * LossHistoryModel, resizes the grid, and sets the selection and the delete button. Grid columns
 * read model rows lazily by index, so the model must be reset before the row count is set. Adding
 * and deleting losses commit the session themselves. Export hands the current loss ids to
 * LossHistoryExporter2, which runs under a progress dialog.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.bl.inventory.loss.LossHistoryModel;
import com.cm55.gs.bl.inventory.loss.LossOperations;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class LossHistoryPage extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(LossHistoryPage.class);

  /**
   * Its category selection events reach reasonSelection, which narrows the model to one reason.
   */
  private LossReasonSelector reasonSelector;

  /**
   * Shares its name with the "intervalRadios" RadioOptions item built in the constructor.
   */
  @Bound
  public RadioGroup intervalRadios;

  @Bound
  public Label2 totalLabel;

  @Bound
  public Button newButton;

  @Bound
  public Button deleteButton;

  /**
   * Row indexes in this grid are indexes into the model's rows.
   */
  @Bound
  public Grid historyGrid;

  private LossDetailPanel detailPanel;

  private LossHistoryModel model;

  /**
   * Parallel to intervalDays: the radio at index i selects intervalDays[i] days, so the third
   * option gives 180. Both arrays must keep the same length and order.
   */
  private String[] intervalLabels = new String[]{"一ヶ月", "三ヶ月", "半年", "一年",};

  private int[] intervalDays = new int[]{30, 90, 180, 365};
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/LossHistory.html");
  }

  /**
   * The third argument of each ButtonItem and RadioOptions names the handler method below:
   * newLoss, deleteLoss, export and intervalSelection. The session is not touched here, so the
   * model is created later in initialize.
   */
  public LossHistoryPage() {

    addChildren(reasonSelector = new LossReasonSelector(true, "ロス理由"));
    addChildren(detailPanel = new LossDetailPanel());

    Item selectorItem = new ItemGroup(new Item[]{
        reasonSelector.getPanelItem(),
        new LabeledItem(null, "表示期間", new RadioOptions("intervalRadios", intervalLabels, "intervalSelection"))
    });

    Item listItem = new ItemGroup(new Item[]{
      new ButtonItem("newButton", "新規ロス", "newLoss"),
      new ButtonItem("deleteButton", "ロス削除", "deleteLoss")
    });

    Item mainItem = new GridItem(new Item[]{
        new LabeledItem(null, "ロス履歴", new Layouts.ColumnLayout(
            null, new FieldItem("historyGrid", Grid.class),
            new Layouts.CompositeItemBuilder(
                    new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export"),
                    new LabelItem("totalLabel", ""),
                    listItem
            )
        )),
        new LabeledItem(null, "ロス詳細", detailPanel.getPanelItem()),
      }, new int[]{50,50}
    );
    
    Item listMainItem = new Layouts.ColumnLayout(
        selectorItem,
        mainItem,
        null
    );
    
    Item item = new Layouts.CompositeItemBuilder(null, listMainItem, null);

    panelItem = new FormItem(this, item);

  }

  @Override
  protected void initialize() {
    model = new LossHistoryModel(session);
    // Each column computes its text from the row at the requested index, so the grid always shows
    // what the model held at its last reset.
    historyGrid.setColumns(new Column[]{
        new TextColumn("日時", "1111/11/11 11:11:11*") {
          @Override
          protected String getText(int index) {
            LossHistoryModel.HistoryRow row = model.getRow(index);
            return row.date.toString() + " " + row.time.toString();
          }
        },
        new TextColumn("ロス理由", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getText(int index) {
            return model.getRow(index).lossReason;
          }
        },
        new RightTextColumn("商品額(別)", "1234567890123") {
          @Override
          protected String getText(int index) {
            return model.getRow(index).bodyPrice.toString();
          }
        },
        new RightTextColumn("税額", "1234567890123") {
          @Override
          protected String getText(int index) {
            return model.getRow(index).taxPrice.toString();
          }
        },
        new RightTextColumn("運賃(込)", "1234567890123") {
          @Override
          protected String getText(int index) {
            return model.getRow(index).carfare.toString();
          }
        },
        new TextColumn("備考", null) {
          @Override
          protected String getText(int index) {
            return model.getRow(index).getLoss().getRemarks();
          }
        }
    });
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");
    historyGrid.setRowSelect(true);
    reasonSelector.addListener(ObjectSelector.CategoryStateSelection.class, this, "reasonSelection");

    totalLabel.setAlignment(SWT.RIGHT);
    intervalRadios.select(0);
    // The days must be set before the first refresh so that the initial load matches the first
    // radio, 30 days.
    model.setDays(intervalDays[0]);

    refresh(null);

  }

  /**
   * Passing a loss id reselects that loss after reloading, for example a newly created one.
   * Passing null, or an id no longer in the filtered list, leaves index -1, so nothing is selected
   * and deletion is disabled.
   */
  protected void refresh(Long lossId) {
    if (log.isTraceEnabled())
      log.trace("reset");
    // The model is reset first, because the row count and every column's text come from it.
    model.reset();
    historyGrid.setRowCount(model.size());
    int newIdx = -1;
    if (lossId != null) {
      newIdx = model.indexOf(lossId);
    }
    historyGrid.setSelection(newIdx, 0);
    deleteButton.setEnabled(newIdx >= 0);
    totalLabel.setText(model.getTotalText());
  }

  @EventHandler
  public void historySelection(GridSelectionEvent event) {
    deleteButton.setEnabled(event.row >= 0);
    if (event.row < 0) {
      detailPanel.setLoss(null);
    } else {
      detailPanel.setLoss(model.getRow(event.row).getLoss());
    }
  }

  @EventHandler
  public void newLoss(SelectionEvent event) {
    if (log.isTraceEnabled())
      log.trace("newLoss");
    // The edit dialog returns null when no loss was created; otherwise the new loss is committed
    // and selected in the reloaded list.
    Loss scl =
        (new LossEditPanel.LossEditDialog(getShell())).open(session);
    if (log.isTraceEnabled())
      log.trace(" ... " + scl);
    if (scl == null)
      return;
    session.commit(null);
    refresh(scl.f_id);
  }

  @EventHandler
  public void deleteLoss(SelectionEvent event) {
    // The selected row is read straight from the grid, so it indexes the model as loaded by the
    // last refresh.
    int selectedRow = historyGrid.getSelectedRow();
    if (selectedRow < 0)
      return;
    Loss loss = model.getRow(selectedRow).getLoss();
    // Losses tied to a supplier order are refused before any lock is taken or any confirmation is
    // asked.
    if (loss.getSuppOrder() != null) {
      MessageDialogs.showError(getShell(), "返品拒否によるロスの削除はできません");
      return;
    }
    // Every record the deletion would change is locked first; if locking fails, nothing is
    // deleted.
    if (!AccessChecker.lockRecordIds(getShell(), session, LossOperations.getTargets(loss))) {
      return;
    }
    if (!MessageDialogs.askConfirm(getShell(),
        "このロスを削除して良いですか？\n※ロスを削除すると、その分の在庫が増加します。")) {
      return;
    }

    // The deletion is collected into a transaction and run against the session, then committed.
    // The confirmation text warns that stock increases by the deleted amount.
    Transaction3 txs = new Transaction3();
    LossOperations.delete(loss, txs);
    txs.tryExecute(session);
    session.commit(null);
    refresh(null);
  }

  @EventHandler
  public void reasonSelection(ObjectSelector.CategoryStateSelection event) {
    if (log.isTraceEnabled())
      log.trace("reasonSelection " + event.value);
    // The event value is cast to LossReason and passed to the model unchanged.
    LossReason reason = (LossReason) event.value;
    model.setReason(reason);
    refresh(null);
  }

  @EventHandler
  public void intervalSelection(SelectionEvent event) {
    int selectedIdx = intervalRadios.getSelectionIndex();
    if (log.isTraceEnabled())
      log.trace("intervalSelection " + selectedIdx);
    // A negative index means no radio is selected, and that index cannot be used in intervalDays.
    if (selectedIdx < 0) {
      return;
    }
    model.setDays(intervalDays[selectedIdx]);
    refresh(null);
  }

  @EventHandler
  public void export(SelectionEvent event) {
    // The ids are taken before the file dialog opens, so the export covers the list as it was when
    // the button was pressed.
    Long[] ids = model.getLossIds();
    if (ids.length == 0) {
      MessageDialogs.showError(getShell(), "データがありません");
      return;
    }

    final LossHistoryExporter2 exporter = new LossHistoryExporter2(session, ids);

    File file = FileDialogs.saveFileInDir(
        getShell(),
        "EXCELエクスポートファイル",
        "xls",
        null,
        true);
    if (file == null) {
      return;
    }

    try {
      ProgressDialog dlg = new ProgressDialog(getShell(), "ロス履歴エクスポート中");
      // The callback cannot throw checked exceptions, so export failures are wrapped in a
      // RuntimeException.
      dlg.run(new Callback<Object>() {
        @Override
        public Object execute(ProgressInfo progress) {
          try {
            exporter.export(progress, file);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          return null;
        }
      });
    } catch (RuntimeException e) {
      // One level of wrapping is removed, so the message shown is that of the exporter's
      // exception, not of the wrapper.
      Throwable rootCause = e;
      if (rootCause.getCause() != null) {
        rootCause = rootCause.getCause();
      }
      MessageDialogs.showError(getShell(), "エクスポートできません\n" + rootCause.getMessage());
    }
  }

  /**
   * Opens a fresh LossHistoryPage as a dialog titled with the page name.
   */
  public static class HistoryCreator extends BasePanel.AbstractPanelDialog<LossHistoryPage> {

    public HistoryCreator(Control control) {
      super(control, "ロス履歴", new LossHistoryPage());
    }
  }

}
