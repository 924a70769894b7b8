/*
 * Shows the bargains linked to the current goods record in a grid. A radio pair switches the model
 * between bargains valid today and all bargains. Selecting a row enables two buttons that open the
 * bargain editor or the achievement window for that bargain. initialize creates the GoodsBargains
 * model and the columns that read it by row, so it must run before refresh, which hands the record
 * to the model and reloads the grid.
 */
package com.cm55.gs.swt.goods.panel;

import com.cm55.gs.db.bargain.GoodsBargains;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.bargain.BargainEditor.BargainEditorDialog;
import com.cm55.gs.swt.bargain.BargainEditor.BargainGoodsInput;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.sum.BargainAchieve.BargainAchieveWindow;
import com.cm55.gs.swt.sum.BargainAchieve.BargainAchieveInput;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 特売情報パネル
 */
public class BargainPanel extends AbstractEditor<Goods> {
  
  /**
   * Created in initialize and read by both column getters by row index, so the grid row count must
   * always be set from this model's size.
   */
  private GoodsBargains bargainModel;
  
  private static final Logger log = LoggerFactory.getLogger(BargainPanel.class);
  public BargainPanel() {
    super(Goods.class, false); 
    
    // The strings "modeRadios", "listGrid", "viewButton" and "achieveButton" match the @Bound
    // field names below, and "modeChanged", "viewBargain" and "bargainAchieve" match the handler
    // method names, so a rename must change both sides.
    Item right = new LabeledItem(null, "", 
        new Layouts.ColumnLayout(
          new RadioOptions("modeRadios", new String[] {"本日有効な特売のみ", "すべての特売"}, "modeChanged"),        
          new FieldItem("listGrid", Grid.class),
          new ActionItem(
            new ItemGroup(new Item[] {
              new ButtonItem("viewButton", "表示", "viewBargain"),
              new ButtonItem("achieveButton", "実績", "bargainAchieve")
            })
          )
      )
    );
    
    panelItem = new FormItem(this, 
        right
    );
  }
  
  @Bound public RadioGroup modeRadios;
  
  @Bound public Grid listGrid;

  @Bound public Button viewButton;

  @Bound public Button achieveButton;
  
  @Override protected void initialize() {
    listGrid.setRowSelect(true);
    listGrid.setColumns(new Column[] {
       new Column("特売タイトル", null) {
         @Override protected String getText(int row) {
           return bargainModel.getSlot(row).bargain.bgn_title; 
         }
       },
       new Column("期間", null) {
         @Override protected String getText(int row) {
           return bargainModel.getSlot(row).getBargainData().dateTimeSelection.toString();
         }
       },
    });
    listGrid.addListener(GridSelectionEvent.class, this, "bargainSelection");
    viewButton.setEnabled(false);
    achieveButton.setEnabled(false);
    bargainModel = new GoodsBargains(session);
    // Index 0 is the today-only option and 1 is all bargains, the same mapping modeChanged uses
    // when it writes the choice back.
    modeRadios.select(bargainModel.isTodayOnly() ? 0 : 1);
  }
  
  @Override protected void refresh() {
    // With no record the grid is emptied and the model keeps whatever goods it had before.
    if (record == null) {
      listGrid.setRowCount(0);
      return;
    }
    bargainModel.setGoods(record);
    reset();
  }
  
  private void reset() {
    // Reloads the model before the row count is read, so the grid never shows rows from an earlier
    // goods or mode.
    bargainModel.load(null);
    listGrid.setRowCount(bargainModel.size());
    // Selects the last row: with 3 bargains row 2 is selected, and with none the index passed is
    // -1.
    listGrid.setSelection(bargainModel.size() - 1, 0);
  }
  
  /** 表示モード変更 */
  @EventHandler public void modeChanged(SelectionEvent e) {
    // Writes the radio choice into the model, then reset reloads the rows under the new mode.
    bargainModel.setTodayOnly(modeRadios.getSelectionIndex() == 0);
    reset();
  }
  
  /** 特売情報選択 */
  @EventHandler public void bargainSelection(GridSelectionEvent e) {
    // Both buttons follow the selection: enabled for any row at 0 or above, and disabled when the
    // selection is cleared to -1.
    viewButton.setEnabled(e.row >= 0);
    achieveButton.setEnabled(e.row >= 0);
  }
  
  /** 特売情報表示ボタン選択 */
  @EventHandler public void viewBargain(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // The handlers read the grid selection again rather than trusting the button state, and do
    // nothing without a selected row.
    if (row < 0) return;
    new BargainEditorDialog(getShell()).loadContent(session, new BargainGoodsInput(
        bargainModel.getSlot(row).bargain, record)
    );
  }

  /** 特売情報実績ボタン選択 */
  @EventHandler public void bargainAchieve(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    new BargainAchieveWindow(getShell()).loadContent(session, new BargainAchieveInput(bargainModel.getSlot(row).bargain, record));
  }

  /**
   * Wraps a new BargainPanel as the goods tab titled "特売情報".
   */
  public static class BargainTab extends GoodsPanel implements BaseDialog.ParamDialog {

    public BargainTab(Control parent) {
      super(parent, "特売情報", new BargainPanel());
    }
    
  }

}
