/*
 * Shows goods information in a modal dialog that holds a single table. The page is an
 * AbstractEditor for Goods whose loadId looks the goods up by id through the session's goods store
 * and passes the result to load. GoodsSelectionDialog holds one page. open initializes that page
 * with the session, applies the font, resizes the shell, loads the goods and restores the window
 * bounds. select is the one-call entry point.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.DialogMode;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.MenuBarLayout;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 商品選択時の商品表示ダイアログ
 */
public class GoodsSelectionPage extends AbstractEditor<Goods> {
  public SimpleTablePanel goodsTable;

  public GoodsSelectionPage() {
    super(Goods.class, false);
    panelItem = new FormItem(this,
      new FieldItem("goodsTable", SimpleTablePanel.class)
    );
  }
  
  @Override
  protected void initialize() {
    initControls();
  }

  protected void initControls() {
  }

  @Override
  public boolean loadById(Long id) {
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    Goods goods = goodsStore.findById(id);
    return load(goods);
  }

  @Override
  public boolean load(Goods goods) {
    return true;
  }  
  
  
  /** 商品情報ダイアログ */
  public static class GoodsSelectionDialog extends BaseDialog {

    /** 商品パネル */
    public GoodsSelectionPage page = new GoodsSelectionPage();
    
    /** 選択があったかどうか */
    protected boolean selection;
    
    public GoodsSelectionDialog(Control parentControl) {
      super(parentControl, "商品情報", DialogMode.PRIMARY_MODAL, true);
      // Layout is applied at construction, before the page has a session; the session arrives
      // later, in open.
      new DialogBuilder().applyLayout(contentArea, this, new MenuBarLayout(page.panelItem));
      getShell().pack();
    }
    
    public boolean open(Font font, Session session, Long goodsId) {
      page.init(session, getShell());
      FontHelper.applyFont(getShell(), font);
      // The shell is packed again after the font is applied, because the font changes the size of
      // the content.
      getShell().pack();
      page.loadById(goodsId);
      super.restoreBounds(null);
      return selection;
    }
    
    
  }
  
  public static boolean select(Control parent, Font font, Session session, Long goodsId) {
    return new GoodsSelectionDialog(parent).open(font, session, goodsId);
  }
}
