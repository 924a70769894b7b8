/*
 * Lets the user set the maker id of selected import rows. For each row it shows the current maker,
 * the sheet's maker name and JAN code when those columns exist, and the goods name. Makers can be
 * picked from a list, cleared, guessed from the name or JAN code through MakerImporter, or created
 * from unregistered names. setRowsModel, called through MakerCheckDialog.setInput, must run before
 * any handler, and it builds MakerImporter on the same rows. All changes therefore land in the
 * shared rows that the caller redraws. Buttons follow the selection and the columns present.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsImportSheet;
import com.cm55.gs.db.goods.imp.GoodsUpdateBase;
import com.cm55.gs.db.goods.imp.MakerImporter;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.imp.ImportTemplate.VirtualColumn;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.furigana.FuriganaAction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.select.MakerSelectDialog;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * メーカー設定
 */
public class MakerCheckWindow extends BasePanel {

  /**
   * Opens the panel in a dialog. The rows it edits are the caller's own model.
   */
  public static class MakerCheckDialog extends BaseErrorDialog<MakerCheckWindow, GoodsUpdateBase> {
    public MakerCheckDialog(Control control) {
      super(control, "メーカーチェック", new MakerCheckWindow());
    }
    
    @Override
    protected void setInput(GoodsUpdateBase rowsModel) {
      panel.setRowsModel(rowsModel);
    }    
  }
  
  
  private static final Logger logger = LoggerFactory.getLogger(MakerCheckWindow.class);
  
  @Bound public FillableTablePanel rowsTable;
  @Bound public Button selectButton;
  @Bound public Button clearButton;
  @Bound public Button fromNameButton;
  @Bound public Button fromJanButton;
  @Bound public Button newButton;

  private GoodsUpdateBase rowsModel;
  private ImportTemplate template;
  /**
   * Created in setRowsModel over rowsModel. Its column checks decide which table columns and
   * buttons exist.
   */
  private MakerImporter makerHelper;
    
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/GoodsRegisterImport.html#MakerCheck");
  }
  
  public MakerCheckWindow() {
    
    Item controlItem = new ItemGroup(new Item[] {
        new ButtonItem("selectButton", "メーカー選択", "selectMaker"),
        new ButtonItem("clearButton", "メーカークリア", "clearMaker"),
        new ButtonItem("fromNameButton", "名称推定", "getFromName"),
        new ButtonItem("fromJanButton", "JAN推定", "getFromJan"),
        new ButtonItem("newButton", "メーカー作成", "newMaker")
    });
    
    // The null entry leaves an empty slot between the select-all button and the action group.
    panelItem = new FormItem(this, new ColumnLayout(null, 
        new FieldItem("rowsTable", FillableTablePanel.class),
        new LabeledItem(null, "選択行操作", new CompositeItemBuilder(
            new ButtonItem(null, "全選択", "selectAll"),
            null,
            controlItem     
        ))
      )      
    );
      
  }

  @Override
    protected void initialize() {
    rowsTable.addListener(FillItemEvent.class, this, "fillItem");
    rowsTable.addListener(TableSelectionEvent.class, this, "rowsSelection");
    selectButton.setEnabled(false);
    clearButton.setEnabled(false);
    fromNameButton.setEnabled(false);
    fromJanButton.setEnabled(false);
    newButton.setEnabled(false);
  }

  /**
   * Columns are added as maker, then maker name if present, then JAN code if present, then goods
   * name. fillItem must add texts in the same order. Titles use the 1-based physical column, so
   * physical column 2 gives "3:" plus the function name.
   */
  public void setRowsModel(GoodsUpdateBase rowsModel) {
    this.rowsModel = rowsModel;
    this.template = rowsModel.getModel().getTemplate();
    this.makerHelper = new MakerImporter(rowsModel);
    
    rowsTable.setHeaderVisible(true);
    // メーカー
    rowsTable.addColumn("[メーカー設定]", 200, 0);
    ImportContext ctx = new ImportContext(session);
    // メーカー名称
    if (makerHelper.hasMakerNameColumn()) {
      VirtualColumn col = template.findUniqueColumn(GoodsColumnFunc.MakerName.class);
      String title = (col.getPhysicalColumn()+1)+":"+ColumnFunc.nameOf(ctx, GoodsColumnFunc.MakerName.class);
      rowsTable.addColumn(title, 200, 0);
    }
    // JANコード
    if (makerHelper.hasJanCodeColumn()) {
      VirtualColumn col = template.findUniqueColumn(GoodsColumnFunc.JanCode.class);
      String title = (col.getPhysicalColumn()+1)+":"+ColumnFunc.nameOf(ctx, GoodsColumnFunc.JanCode.class);
      rowsTable.addColumn(title, 100, 0);
    }
    // 商品名
    {
      // Used without a null check, so the template is expected to have a Name column.
      VirtualColumn col = template.findUniqueColumn(GoodsColumnFunc.Name.class);
      String title = (col.getPhysicalColumn()+1)+":"+ColumnFunc.nameOf(ctx, GoodsColumnFunc.Name.class);
      rowsTable.addColumn(title, 300, 0);
    }
    rowsTable.setItemCount(rowsModel.getRowCount());    
  }

  @EventHandler
  public void fillItem(FillItemEvent e) {
    GoodsImportSheet.GoodsImportRow row = rowsModel.getRow(e.index);
    List<String> str = new ArrayList<>();
    if (row.getMakerId() != null) {
      Maker m = session.getById(row.getMakerId());
      str.add(m.getName());
    } else {
      str.add("");
    }
    if (makerHelper.hasMakerNameColumn()) {
      str.add(row.getStringValueByClass(GoodsColumnFunc.MakerName.class));
    }
    if (makerHelper.hasJanCodeColumn()) {
      str.add(row.getStringValueByClass(GoodsColumnFunc.JanCode.class));
    }
    str.add(row.getStringValueByClass(GoodsColumnFunc.Name.class));
    e.item.setText(str.toArray(new String[0]));    
  }

  @EventHandler
  public void rowsSelection(TableSelectionEvent _e) {
    int [] indices = rowsTable.getSelectionIndices();
    selectButton.setEnabled(indices.length > 0);
    clearButton.setEnabled(indices.length > 0);
    fromNameButton.setEnabled(indices.length > 0 && makerHelper.hasMakerNameColumn());
    fromJanButton.setEnabled(indices.length > 0 && makerHelper.hasJanCodeColumn());    
    newButton.setEnabled(indices.length > 0 && makerHelper.hasMakerNameColumn());    
  }
  
  @EventHandler 
  public void selectAll(SelectionEvent e) {
    rowsTable.selectAll();
    // Called directly so the buttons match the new full selection.
    rowsSelection(null);
  }
  
  
  /**
   * メーカーを選択する
   */
  @EventHandler 
  public void selectMaker(SelectionEvent e) {
    // The indices are captured before the dialog opens. The callback writes the chosen maker's
    // f_id into each of those rows and then redraws.
    final int [] indices = rowsTable.getSelectionIndices();
    if (indices.length == 0) return;
    
    MakerSelectDialog dialog = new MakerSelectDialog(getShell(), session);    
    dialog.show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Maker>() {
      public void accept(Maker selected) {
        for (int row: indices) {
          rowsModel.getRow(row).setMakerId(selected.f_id);
        }
        rowsTable.redraw();
      }
    });
  }
  
  /**
   * メーカークリア
   */
  @EventHandler
  public void clearMaker(SelectionEvent e) {
    final int [] indices = rowsTable.getSelectionIndices();
    if (indices.length == 0) return;
    for (int index: indices) {
      // A null id makes fillItem show an empty maker cell.
      rowsModel.getRow(index).setMakerId(null);
    }
    rowsTable.redraw();
  }
  
  @EventHandler
  public void getFromName(SelectionEvent e) {
    final int [] indices = rowsTable.getSelectionIndices();
    if (indices.length == 0) return;
    makerHelper.presumeMakerIdsByName(indices);
    rowsTable.redraw();
  }
  
  @EventHandler
  public void getFromJan(SelectionEvent e) {
    final int [] indices = rowsTable.getSelectionIndices();
    if (indices.length == 0) return;
    makerHelper.presumeMakerIdsByJanCode(indices);
    rowsTable.redraw();
  }
  
  @EventHandler
  public void newMaker(SelectionEvent e) {
    // Finds the unregistered maker names among the selected rows, asks for their readings, and
    // registers the makers under a progress dialog. indices, names and yomis are all captured by
    // the callback.
    final int [] indices = rowsTable.getSelectionIndices();
    if (indices.length == 0) return;

    // メーカー名称リストの取得
    String [] names = makerHelper.findUnregisteredMakerNames(indices);
    // No unregistered names means there is nothing to create, so the user is told and the method
    // stops.
    if (names.length == 0) {
      MessageDialogs.showInfo(getShell(), "未登録の名称はありません");
      return;
    }
    
    // ふりがなを取得する
    FuriganaAction flistExec = new FuriganaAction(session); 
    String [] yomis = flistExec.convertNames(getShell(), names); 
    // A null result stops the method before any maker is created.
    if (yomis == null) return;
    
    // メーカー作成する
    new ProgressDialog(getShell(), "作成中").run(
      new Callback<Object>() {
        public Object execute(ProgressInfo monitor) {
          // Gets the selected rows together with the names and their readings, which are matched
          // by position.
          makerHelper.registerMakers(monitor, indices, names, yomis);
          return null;
        }        
      }
    );
    
    rowsTable.redraw();
  }
  
  
}
