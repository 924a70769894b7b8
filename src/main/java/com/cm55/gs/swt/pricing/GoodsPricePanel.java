/*
 * Goods-record editors whose content is a PriceEditPanel. Each subclass constructor creates the
 * price panel, registers it as a child and wraps its panel item in a FormItem. showRecord then
 * passes the current record to the price panel. The edit-mode variant also saves the price panel
 * before the base editor's save. PriceDialog hosts the non-edit-mode PriceEditor inside a
 * GoodsPanel.
 */
package com.cm55.gs.swt.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.grid.Item;
import com.cm55.grid.FormItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * １商品の価格設定。
 */
public abstract class GoodsPricePanel extends AbstractEditor<Goods> {

  private static final Log LOG = LogFactory.getLog(GoodsPricePanel.class);

  public GoodsPricePanel(boolean editorMode) {
    super(Goods.class, editorMode);
  }
  
  /**
   * Assigned in each subclass constructor before the panel item is built from it.
   */
  protected PriceEditPanel pricePanel;
    
  // =========================================================================
  // エディタ
  /**
   * エディタ。
   */
  public static class PriceEditor extends GoodsPricePanel {

    public PriceEditor() {
      super(false);      
      addChildren(pricePanel = new PriceEditPanel(false));
      Item priceItem = pricePanel.getPanelItem();      
      panelItem = new FormItem(this, priceItem);
    }

    @Override
    protected void showRecord() {
      if (LOG.isTraceEnabled()) LOG.trace("Editor.setupControls");      
      pricePanel.setGoods(record);
    }    
  }
  
  // =========================================================================
  // 編集モードのエディタ
  /**
   * 編集モードの商品価格パネル。
   */
  public static class EditModePriceEditor extends GoodsPricePanel {
    
    public EditModePriceEditor() {      
      super(true);
      // Edit mode is set both by the constructor argument and by withEditMode(true).
      addChildren(pricePanel = new PriceEditPanel(true).withEditMode(true));
      Item priceItem = pricePanel.getPanelItem();      
      panelItem = new FormItem(this, priceItem);
    }

    @Override
    protected void showRecord() {
      if (LOG.isTraceEnabled()) LOG.trace("Editor.setupControls");      
      pricePanel.setGoods(record);
    }
    
    public EditorResult clearButtons() {
      pricePanel.clearButtons();
      // Always returns null.
      return null;
    }

    @Override
    public EditorResult save() {
      // The price panel saves first, then the base editor's save supplies the result.
      pricePanel.save();
      return super.save();
    }
  }
  
  // =========================================================================
  // 商品価格ダイアログ
  public static class PriceDialog extends GoodsPanel implements ParamDialog {
    public PriceDialog(Control parentControl) {
      super(parentControl, "商品価格", new GoodsPricePanel.PriceEditor());
    }
  }  
}
