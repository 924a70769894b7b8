/*
 * Shows a tabbed panel where the user picks a goods record, either by keyword search or from a
 * class-based list, and turns either kind of pick into one GoodsSearchResultEvent that carries the
 * goods id. The nested dialog wraps the panel and re-dispatches that event as its own. On load it
 * restores the last tab and the "keep open" choice from stored settings. On close it saves them
 * again, then releases the table lock and closes its inner session. GoodsSelector is the
 * caller-side entry: it keeps at most one dialog open, looks up each id in the caller's session
 * and passes the record to onGoodsSelected.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Dialog;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.Item;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * 商品選択パネル。
 * <p>
 * ダイアログとして使う場合は{@link SelectGoodsDialog}を用いる。
 * </p>
 */
public class GoodsSelectionPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(GoodsSelectionPanel.class);

  @Bound
  public TabFolder tabFolder;
  
  /**
   * Search tab; a row chosen here is only remembered in selectedGoods until the search reports it
   * has finished.
   */
  private GoodsPicker searchPanel;

  private ClassGoodsPanel listPanel;

  // タブ番号。
  private static final int TAB_SEARCH = 0;
  private static final int TAB_LIST = 1;

  /**
   * 商品選択ダイアログ。
   * <p>
   * {@link GoodsSelectionPanel}で商品が選択された時に、イベント{@link GoodsSearchResultEvent}を発呼する。
   * これは商品ＩＤを持つ。
   * </p>
   */
  public static class SelectGoodsDialog extends BasePanel.AbstractPanelDialog<GoodsSelectionPanel> {

    /**
     * Inner session taken from the outer session's metadata in loadContent; the dialog owns it and
     * closes it in onBeforeClose, so loadContent must run before the dialog closes.
     */
    private com.cm55.gs.orm.Session innerSession;

    private Setting setting;

    @Bound
    public Button keepButton;
    
    /**
     * コンストラクタ。
     * 
     * @param parentControl 親コントロール。
     */
    public SelectGoodsDialog(Control parentControl) {
      super(parentControl, "商品選択", new GoodsSelectionPanel());
      // Re-dispatches the panel's event from the dialog itself, so subscribers such as
      // GoodsSelector only need to listen to the dialog.
      panel.addListener(GoodsSearchResultEvent.class, new Object() {
        @EventHandler
        public void processEvent(GoodsSearchResultEvent e) {
          SelectGoodsDialog.this.dispatch(e);
        }
      });
    }
    
    /**
     * Called after a selection has been handled; it returns at once if the shell is already gone,
     * and otherwise closes later on the UI queue instead of inside the running event handler.
     */
    public void closeUnlessKept() {
      if (getShell().isDisposed()) return;
      if (!keepButton.getSelection()) {
        MessageDialogs.invokeLater(new Runnable() {
          @Override
          public void run() {
            SelectGoodsDialog.this.close();

          }
        });
      }
    }

    @Override
    protected Item getLeftItem() {
      // The item name matches the bound keepButton field, whose state is loaded from and saved to
      // Setting.keepDisplay.
      return  new ButtonItem2("keepButton", "商品選択後も表示継続", null);
    }
    
    @Override
    protected HelpLauncher getHelp() {
      return new HelpLauncher("window/common/SelectGoods.html");
    }

    /**
     * 表示内容をロードする。
     */
    @Override
    public void loadContent(com.cm55.gs.orm.Session outerSession) {

      // 内部セッションを得る。
      innerSession = outerSession.getMetadata().getSession();

      // 設定データをロードする。
      setting = SettingsStore.getByClass(innerSession, Setting.class);
      
      // 商品選択パネルにタブ番号を指定する。
      panel.tabFolder.setSelection(setting.tabIndex);
      // Setting the selection in code does not fire SWT's selection event, so tabChanged is called
      // by hand; deferring it lets it run after super.loadContent below has loaded innerSession into
      // the panel.
      MessageDialogs.invokeLater(new Runnable() {

        @Override
        public void run() {
          panel.tabChanged(null);
        }
        
      });
      
      // 表示継続チェック
      keepButton.setSelection(setting.keepDisplay);
      

      // 商品選択パネルにセッションをロードする
      super.loadContent(innerSession);
    }

    /**
     * ダイアログが閉じる時に呼び出される。
     */
    @Override
    protected void onBeforeClose() {
      if (logger.isTraceEnabled()) logger.trace("onClose");
      // Order matters: the list settings and this dialog's Setting are written through innerSession
      // before its lock is released and it is closed.
      super.onBeforeClose();

      panel.reloadList();

      // タブインデックスと表示継続の設定を保存しておく。
      setting.tabIndex = panel.tabFolder.getSelectionIndex();
      setting.keepDisplay = keepButton.getSelection();
      
      // 保存しておく
      SettingsStore.putObject(innerSession, setting);

      // ロックを解除
      innerSession.commit(null);
      // セッションをクローズする。
      innerSession.close();
      
    }
    
  }

  /** 商品選択パネル */
  public GoodsSelectionPanel() {
    // The children must exist before panelItem is built, because their panel items become the two
    // tab pages; "tabChanged" names the handler called when the user switches tabs.
    addChildren(searchPanel = new GoodsPicker());
    addChildren(listPanel = new ClassGoodsPanel());
    
    // 上のタブフォルダの中に、タブを追加する。
    panelItem
        = new FormItem(this,
            new GroupSpec("tabFolder", "tabChanged",
                new GroupSpec.ItemDefinition("検索",searchPanel.getPanelItem()),
                new GroupSpec.ItemDefinition("リスト",listPanel.getPanelItem())
            )
       );
  }
  
  @Override
  protected void initialize() {

    // A selection only records the goods; nothing is dispatched until FinishedEvent arrives.
    searchPanel.addListener(SearchPanel.Selection.class, new Object() {
      @EventHandler public void processEvent(SearchPanel.Selection e) {
        if (logger.isTraceEnabled()) logger.trace("GoodsSearchPanel.Selection "+e);
        selectedGoods = (Goods) e.selection;
      }
    });
    
    searchPanel.addListener(SearchPanel.Finished.class, new Object() {
      @EventHandler public void processEvent(SearchPanel.Finished e) {
        if (logger.isTraceEnabled()) logger.trace("GoodsSearchPanel.Finished "+e);
        // A finish with no recorded selection sends nothing; clearing selectedGoods before
        // dispatch keeps a later finish from sending the same goods again.
        if (selectedGoods == null) return;
        Goods selection = selectedGoods;
        selectedGoods = null;
        dispatch(new GoodsSearchResultEvent(selection.f_id));
      }
    });
    
    // The list tab already reports a goods id, so it is forwarded at once.
    listPanel.addListener(ClassGoodsPanel.SelectedGoods.class, new Object() {
      @EventHandler public void processEvent(ClassGoodsPanel.SelectedGoods e) {
        dispatch(new GoodsSearchResultEvent(e.goodsId));
      }
    });

  }
  
  /**
   * タブ変更イベントを処理する。
   * @param e
   */
  @EventHandler
  public void tabChanged(SelectionEvent e) {
    // Indices other than the two tab constants are ignored.
    switch(tabFolder.getSelectionIndex()) {
    case TAB_SEARCH:
      searchPanel.setFocus();
      break;
    case TAB_LIST:
      // リスト一覧のセットアップ
      listPanel.ensureSetup();
      break;
    }
  }

  /** 検索パネルで選択されている商品 */
  private Goods selectedGoods;

  /** ダイアログが閉じるタイミングで呼び出される。 */
  private void reloadList() {
    // Called only from the dialog's onBeforeClose, so the list panel's settings are stored while
    // innerSession is still open.
    listPanel.saveSetting();
  }

  /** 商品が選択されたことを示すイベント */
  public static class GoodsSearchResultEvent  {
    /**
     * Private constructor: only this panel creates the event, and it always carries the f_id of
     * the chosen goods.
     */
    public final Long goodsId;
    private GoodsSearchResultEvent(Long goodsId) {
      this.goodsId = goodsId;
    }
  }
  
  /**
   * Subclasses implement onGoodsSelected; open shows the dialog and calls it once for each goods
   * record picked while the dialog is shown.
   */
  public static abstract class GoodsSelector {
    
    private SelectGoodsDialog dialog;

    /**
     * 商品が選択された時に呼び出される。
     * 
     * @param goods
     */
    protected abstract void onGoodsSelected(Goods goods);

    /**
     * ダイアログを表示する。
     * 
     * @param session
     */
    public void open(Shell shell, Session session, Font font) {

      if (logger.isTraceEnabled())
        logger.trace("selectGoods");

      // A second open while a dialog is showing does nothing; the ClosedEvent handler clears
      // dialog so that the next open creates a new one.
      if (dialog != null) {
        return;
      }
      dialog = new SelectGoodsDialog(shell);
      if (font != null) {
        dialog.setFont(font);
      }
      dialog.addListener(Dialog.ClosedEvent.class, new Object() {
        @EventHandler
        public void processEvent() {
          dialog = null;
        }
      });
      
      dialog.addListener(GoodsSearchResultEvent.class, new Object() {

        // 選択処理中の再入を防ぐ
        boolean processing = false;
        
        // An id that the session cannot resolve is ignored, as are events that arrive while
        // onGoodsSelected is running.
        @EventHandler
        public void processEvent(GoodsSearchResultEvent e) {
           
          Goods goods = (Goods) session.getById(e.goodsId);
          if (goods == null) return;
          if (processing) return;
          
          // The callback runs later on the UI queue, outside the event dispatch; processing is set
          // only for its duration.
          MessageDialogs.invokeLater(new Runnable() {
            @Override
            public void run() {
              processing = true;
              try {
                onGoodsSelected(goods);
                // dialog may already be null if the dialog was closed while onGoodsSelected was
                // running.
                if (dialog != null) dialog.closeUnlessKept();
              } finally {
                processing = false;
              }
            }
          });
        }

      });



      // Loading comes last, so both subscriptions are in place before the panel can report a
      // selection.
      dialog.loadContent(session);
    }
    
  }

  @Persistent
  public static class Setting implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the tab index read from tabFolder: TAB_SEARCH (0) or TAB_LIST (1).
     */
    public int tabIndex;

    public boolean keepDisplay;
  }
  
}
