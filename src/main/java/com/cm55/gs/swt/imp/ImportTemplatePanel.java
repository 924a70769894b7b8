/*
 * Edits an ImportTemplate: its name, and for each column its display flag, assigned functions and
 * position, shown in a three-column grid whose cells read straight from the template. setTemplate
 * must run before any grid event, because it stores the template and builds the function popup
 * menu from the template's reader. A click on the display column toggles the flag, and a click on
 * the function column opens that menu and adds or clears functions. The selected row drives the up
 * and down buttons. TemplateEditorFactory wraps the panel in a popup and forwards showTemplate to
 * setTemplate.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.TreeMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * インポートテンプレートする。
 */
public class ImportTemplatePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ImportTemplatePanel.class);

  /*************************************************************************
   * A: 上部
   *************************************************************************/
  @Bound
  public CategoryNameInput nameEdit;

  /*************************************************************************
   * B: 中部：項目リスト
   *************************************************************************/
  @Bound
  public Grid columnGrid;

  // 読み込み項目
  protected ImportTemplate template;

  // 項目の機能割り当てメニュー
  @Bound
  public TreeMenu<ColumnFunc> colFuncMenu;

  /*************************************************************************
   * B: 中部：下部
   *************************************************************************/
  @Bound
  public Button upButton, downButton;

  // クリックタイプ
  private static final int //
      CLICK_TOGGLE = 1, // 切り替え
      CLICK_FUNC_MENU = 2; // 機能メニュー

  /**
   * 機能割り当て解除を表す機能
   */
  private static final ColumnFunc CLEAR_FUNC = new ColumnFunc(0) {
   // Named （クリア） in the menu. cellClicked compares the chosen function with this instance by
   // identity, so choosing it clears the column's functions instead of adding one.
   @Override
   public String getName(ImportContext context) {return "（クリア）";}
  };
  
  /**
   * Created once in initialize. It is used both to describe a column's functions in the grid and
   * to add a chosen function.
   */
  private ImportContext funcContext;

  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/ImportTemplate.html");
  }

  /**
   * Puts the name field above the column list. Below the grid is a button row for showing and
   * hiding columns and for moving them, and each ButtonItem names its handler method.
   */
  public ImportTemplatePanel() {

    // 設定名項目
    Item nameItem = new LabeledItem("設定名称", new FieldItem("nameEdit", CategoryNameInput.class));

    // 中部
    Item columnItem = new LabeledItem("列一覧", new CompositeItemBuilder(null,

        // 項目リスト
        new ColumnLayout(null, new FieldItem("columnGrid", Grid.class), null),
        // 項目リスト下部
        new ButtonRowItem(

            new ItemList(new Item[] {new ButtonItem(null, "全て表示", "showAll"),

                new ButtonItem(null, "割当済のみ表示", "showFuncs"),
                new ButtonItem(null, "全て非表示", "hideAll"),
                new SpacerItem(null, ""),
                new ButtonItem("upButton", "上へ", "upColumn"),
                new ButtonItem("downButton", "下へ", "downColumn")

            })

        )));

    // アイテムセット
    panelItem = new FormItem(this, new ColumnLayout(//
        nameItem, columnItem, null));
  }
  
  // ########################################################################
  //
  // A:共通
  //
  // ########################################################################
  @Override
  protected void initialize() {
    funcContext = new ImportContext(session);
    // Every text change writes the new name straight into the current template through
    // nameModified.
    nameEdit.addListener(TextEdit.TextChangedEvent.class, this, "nameModified");
    // Column positions are fixed: 0 is the column label, 1 the display flag and 2 the assigned
    // functions. cellClicked relies on this through CLICK_TOGGLE and CLICK_FUNC_MENU.
    columnGrid.setColumns(new Column[] {
        
        // この項目のカラム
        new RightTextColumn("列", "12345") {
         // The grid holds no copy of the data; each getText reads the current template at that
         // row, so a redraw is enough after the template changes.
         @Override protected String getText(int row) {
           return template.getColumn(row).getColumnLabel();
         }
        },
        
        // 表示するかカラム
        new TextColumn("表示する", "表示する**") {
          @Override protected String getText(int row) {
            return template.getColumn(row).isDisplay() ? "表示" : "";
          }
          @Override protected boolean isEditable(int row) {return true;}
        },
        
        // テンプレート処理カラム
        new Column("機能割当", null) {
          @Override protected String getText(int row) {
            return template.getColumn(row).describeFuncs(funcContext);
          }
          @Override protected boolean isEditable(int row) {return true;}
        }
        
        
    });
    // Whole-row selection feeds gridSelection, which enables the move buttons. Cell clicks go to
    // cellClicked.
    columnGrid.setRowSelect(true);
    columnGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    columnGrid.addListener(GridEvents.CellClickedEvent.class, this, "cellClicked");

    // none selected now
    upButton.setEnabled(false);
    downButton.setEnabled(false);
    // Queued to run after the current event handling, so the name field gets focus with its text
    // selected and can be overwritten at once.
    MessageDialogs.invokeLater(new Runnable() {
     public void run() {
       nameEdit.setFocus();
       nameEdit.selectAll();
     }
    });
  }  


  // ########################################################################
  //
  // B:テンプレートの変更
  //
  // ########################################################################
  /**
   * テンプレートを設定または変更する
   */
  protected void setTemplate(ImportTemplate template) {

    // テンプレートを保持
    this.template = template;

    // B:設定名

    // 設定名称
    nameEdit.setText(template.getName());



    // B:列グリッド表示
    // 要素数更新
    columnGrid.setRowCount(template.getColumnCount());
    // The row count follows the template's column count, and redraw makes every cell reread the
    // template.
    columnGrid.redraw();

    // 機能メニュー作成
    ImportContext ctx = new ImportContext(session);
    // The menu tree comes from the template's reader for this session, and the same ColumnSet
    // supplies the menu labels.
    ColumnSet handler = template.createReader(ctx);
    TreeNodeWrapper root = handler.getRoot(); 
    // The clear entry is inserted as the first child, so it appears at the top of the menu.
    root.insertChild(0, new TreeNodeWrapper(CLEAR_FUNC));
    // A new menu is built on every call, replacing the one made for the previous template.
    colFuncMenu = new TreeMenu<ColumnFunc>(getShell(), root, handler) {
      // 項目名はColumnFunc.toStringではなく、ColumnSetのラベルとする
      @Override
      protected void flushItems(Menu menu, ArrayList<ColumnFunc> pushItemStock) {
        // Pending functions become two parallel arrays, the functions and their labels from
        // handler.label. The stock is then emptied so no item is added twice.
        Object[] funcs = pushItemStock.toArray();
        Object[] labels = new Object[funcs.length];
        for (int i = 0; i < funcs.length; i++) labels[i] = handler.label(funcs[i]);
        addItems(menu, funcs, labels);
        pushItemStock.clear();
      }
    };
  }






  // ########################################################################
  //
  // B:読込列リスト
  //
  // ########################################################################
  @EventHandler
  public void cellClicked(GridEvents.CellClickedEvent e1) {

    // A click on the display column flips the flag, repaints only that row and refreshes the move
    // buttons. It never opens a menu.
    if (e1.column == CLICK_TOGGLE) {
      ImportTemplate.VirtualColumn columnDef = template.getColumn(e1.row);
      columnDef.setDisplay(!columnDef.isDisplay());
      columnGrid.invalidateRow(e1.row);
      gridSelection(null);
      return;
    }

    // Clicks on the label column, or on any other index, are ignored.
    if (e1.column != CLICK_FUNC_MENU) return;

    // クリックされたセルの下にメニュー表示
    Rectangle rect = columnGrid.getCellBounds(e1.row, e1.column);
    colFuncMenu.showAt(columnGrid.getControl(), new Point(rect.x, rect.y + rect.height),
        new SelectionDialog.SelectionCallback<ColumnFunc>() {
     public void accept(ColumnFunc columnFunc) {
       // The column is looked up again when the callback fires, using the row from the click
       // event.
       ImportTemplate.VirtualColumn column = template.getColumn(e1.row);

       // クリアが選択された場合
       if (columnFunc == CLEAR_FUNC) column.clearFuncs();

       // その他選択された場合
       else column.addFunc(funcContext, (ColumnFunc) columnFunc.clone());
       // A full redraw shows the column's new function description.
       columnGrid.redraw();
     }
    });


  }

  /**
   * グリッド選択状態
   */
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {

    if (log.isTraceEnabled()) log.trace("gridSelection");

    // With five rows, row 0 enables only down, row 4 only up, and rows 1 to 3 both. A negative
    // index, which the move handlers treat as no selection, disables both.
    int colIndex = columnGrid.getSelectedRow();
   
    // 上移動可能かチェック
    upButton.setEnabled(colIndex > 0);

    // 下移動可能かチェック
    downButton.setEnabled(colIndex >= 0 && colIndex < columnGrid.getRowCount() - 1);
  }

  /**
   * 上に項目を移動する
   */
  @EventHandler
  public void upColumn(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("upColumn");

    int index = columnGrid.getSelectedRow();
    // Row 0 cannot move up, and a negative index means nothing is selected.
    if (index <= 0) return;
    // moveUp reports whether the column moved. Only then does the selection follow the column to
    // the row above.
    if (template.getColumn(index).moveUp()) {
      columnGrid.setSelection(index - 1, 0);
    }
  }

  @EventHandler
  public void downColumn(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("downColumn");

    int index = columnGrid.getSelectedRow();
    // Mirrors upColumn: no selection or the last row returns early. For example, with five rows,
    // index 4 stops here.
    if (index < 0 || columnGrid.getRowCount() - 1 <= index) return;
    if (template.getColumn(index).moveDown()) {
      columnGrid.setSelection(index + 1, 0);
    }
  }

  @EventHandler
  public void showAll(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("showAll");
    // Each show or hide button changes display flags inside the template and then redraws, because
    // the grid keeps no copy of them.
    template.showAllColumns();
    columnGrid.redraw();
  }

  @EventHandler
  public void showFuncs(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("showFuncs");
    template.syncDisplayWithFuncs();
    columnGrid.redraw();
  }

  @EventHandler
  public void hideAll(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("hideAll");
    template.hideAllColumns();
    columnGrid.redraw();
  }

  // ########################################################################
  //
  // B:設定名
  //
  // ########################################################################
  @EventHandler
  public void nameModified() {
    // Writes into the stored template, so it relies on setTemplate having been called before the
    // first text change.
    String s = nameEdit.getText(); 
    template.setName(s);
  }

  /**
   * Hosts a new ImportTemplatePanel in a popup titled 読込設定. Callers then pass a template through
   * showTemplate.
   */
  public static class TemplateEditorFactory extends PopupPanel<ImportTemplatePanel> {

    public TemplateEditorFactory(Control parentControl) {
      super(parentControl, "読込設定", new ImportTemplatePanel());
    }

    @Override public void loadContent(Session session) {
      super.loadContent(session);
    }

    public void showTemplate(ImportTemplate template) {
      // Delegates to setTemplate, which replaces the shown template and rebuilds the function
      // menu.
      panel.setTemplate(template);
    }

  }



 
}
