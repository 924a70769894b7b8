/*
 * Shows a set of goods in a grid beside a remarks text area, split 50/50. Selecting a row loads
 * that goods' remark into the area. Text typed there is copied back into the remark only when the
 * selection changes or save runs. save then writes the whole model, and the dialog returns its
 * result.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.goodslist.GoodsRemarksModel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MultiLineText;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class GoodsRemarksPanel extends BasePanel {

  public static class GoodsRemarksDialog extends AbstractInputDialog<GoodsRemarksPanel, Long[], Boolean> {
    public GoodsRemarksDialog(Control parent) {
      super(parent, "備考設定", new GoodsRemarksPanel());
    }
    
    @Override
    protected void setInput(Long[] input) {
      panel.loadGoods(input);
    }
    
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(GoodsRemarksPanel.class);

  private GoodsRemarksModel goodsModel;
  
  @Bound
  public Grid goodsGrid;
  @Bound
  public MultiLineText remarksArea;
  
  public GoodsRemarksPanel() {
    // The two labeled items are laid out side by side, each taking an equal share of the width.
    this.panelItem = new FormItem(this, 
      new GridItem(new Item[] {
          new LabeledItem(null, "商品", new FieldItem("goodsGrid", Grid.class)),
          new LabeledItem(null, "備考", new FieldItem("remarksArea", MultiLineText.class)),
      }, new int[] {50,50})
    );
  }
  
  @Override
  protected void initialize() {
    
    goodsGrid.setRowSelect(true);
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード","123456789") {
        @Override
        protected Number getNumber(int row) {
          return goodsModel.getItem(row).getGoods().gds_code;
        }
      },
      new Column("商品",null) {
        @Override
        protected String getText(int row) {
          return goodsModel.getItem(row).getGoods().getFullName();
        }
      }
    });
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
    // The area stays read-only until a row is selected, so there is no remark to type into before
    // then.
    remarksArea.setEditable(false);
  }
  
  public void loadGoods(Long[] gdsIds) {
    // Rebuilding the model on load also drops rows of any earlier load; selectedGoods is not reset
    // here.
    this.goodsModel = new GoodsRemarksModel(session, gdsIds);
    goodsGrid.setRowCount(goodsModel.size());
  }
  
  /**
   * The remark shown in the text area; null when no row is selected, which saveRemarks relies on.
   */
  private GoodsRemarksModel.GoodsRemark selectedGoods;
  
  @EventHandler
  public void goodsSelection(GridEvents.GridSelectionEvent event) {
    // 既にeditされていれば、モデルに格納
    saveRemarks();
    
    // The previous remark has already been flushed by saveRemarks, so clearing the reference loses
    // no edits.
    selectedGoods = null;
    // With no row selected, the area becomes read-only but keeps its last text on screen.
    if (event.row < 0) {
      remarksArea.setEditable(false);
      return;
    }
    selectedGoods = goodsModel.getItem(event.row);
    remarksArea.setText(selectedGoods.getRemarks());
    remarksArea.setEditable(true);
  }
  
  private void saveRemarks() {
    // Nothing is copied when no row is selected, so text in a locked area is never stored.
    if (selectedGoods != null) selectedGoods.setRemarks(remarksArea.getText());
  }
  
  public Boolean save() {
    saveRemarks(); // 既に編集されていれば、モデルに格納
    // The model writes every goods' remark at once; edits are not saved row by row.
    goodsModel.write();
    return true;
  }
}
