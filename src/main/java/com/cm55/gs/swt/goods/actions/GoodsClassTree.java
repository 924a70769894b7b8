/*
 * Builds a goods classification-tree window in which a SplitPane pairs a read-only view and an
 * editable view of the same trees, with buttons for help, goods info, select-all, goods
 * operations, maker search, goods search and extraction search. Each view picks a node delegate
 * per tree from the tree's handler type and shares one item delegate per item table. After the
 * layout is built, load wires the listeners. A goods selection made elsewhere moves the split pane
 * to that item, selections in the editable item table go to the operations object, and the end of
 * an operation refreshes that table.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.bl.goodslist.TreeObtainers;
import com.cm55.gs.bl.goodslist.GoodsGroupTree;
import com.cm55.gs.bl.maker2.MakerTreeBase;
import com.cm55.gs.bl.supplier.classify.TreeAdjuster;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.classtree.ItemTablePanel;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.SplitPane;
import com.cm55.gs.swt.goods.ClassTreeLabelProvider;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsItemDelegate;
import com.cm55.gs.swt.goods.GoodsContextMenu;
import com.cm55.gs.swt.goods.GoodsPicker;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.goods.staple.StapleNodeDelegate;
import com.cm55.gs.swt.inventory.DepotNodeDelegate;
import com.cm55.gs.swt.maker.MakerTreeView;
import com.cm55.gs.swt.maker.MakerSearch;
import com.cm55.gs.swt.supplier.SupplierNodeDelegate;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class GoodsClassTree extends ListView {

  private static final Logger logger =
    LoggerFactory.getLogger(GoodsClassTree.class);

  @Override
  protected void create(boolean editMode) {
    // Each view gets its own freshly built provider and factory, so the per-panel delegate cache
    // below is never shared between the read-only and editable views.
    super.create(editMode);
    setDelegateProvider(createDelegateProvider());
    setDelegateFactory(createDelegateFactory());
  }

  /**
   * 各種項目の表示と編集のためのDelegateを生成するファクトリー
   */
  public static ItemTablePanel.DelegateFactory createDelegateFactory() {
    return new ItemTablePanel.DelegateFactory() {
      // Keyed by panel only; the node argument is ignored, so every node shown in one panel is
      // drawn by the same GoodsItemDelegate.
      protected Map<Object, ItemTablePanel.ItemDelegate> delegateMap = new HashMap<>();
      @Override
      public ItemTablePanel.ItemDelegate createDelegate(ItemTablePanel panel, ClassTree.Node node) {
        ItemTablePanel.ItemDelegate delegate = delegateMap.get(panel);
        // The first request for a panel creates and caches a delegate, and later requests for that
        // panel return the cached one. Two panels asking twice each yield two delegates, not four.
        if (delegate == null) {
          delegate = new GoodsItemDelegate();
          delegateMap.put(panel, delegate);
        }
        return delegate;
      }
    };
  }
  
  /**
   * 分類木のハンドラの種類に応じたNodeDelegateを返す
   */
  public static ClassTreePanel.ItemDelegateProvider createDelegateProvider() {
    return new ClassTreePanel.ItemDelegateProvider() {
      @Override
      protected NodeDelegate createDelegate(ClassTree classTree) {
        // The handler is tested in a fixed order and the first match wins. A handler implementing
        // several of these types gets the delegate of the earliest check.
        ClassTree.ClassTreeHandler handler = classTree.getHandler();
        // メーカー分類木
        if (handler instanceof MakerTreeBase) {          
          return new MakerTreeView();
        }
        if (handler instanceof TreeAdjuster) {          
          return new SupplierNodeDelegate();
        }
        if (handler instanceof Depot.DepotTreeHandler) {
          return new DepotNodeDelegate();
        }
        if (handler instanceof Staple.StapleTreeHandler) {
          return new StapleNodeDelegate();
        }
        // 商品分類木
        if (handler instanceof GoodsGroupTree) return new ClassTreeLabelProvider();
        // Any handler matching none of the checks, including a null handler, falls back to the
        // goods context menu.
        return new GoodsContextMenu();
      }
    };
  }
  

  public static class EditableView extends GoodsClassTree {
    public EditableView() { create(true);}
  }

  public static class ReadOnlyView extends GoodsClassTree {
    public ReadOnlyView() {create(false);}
  }

  /**
   * Construction and loading happen together, so the session is bound as soon as the window
   * exists.
   */
  public static void open(Control parentControl, Session session) {
    new GoodsClassTreePanel(parentControl).load(session);
  }

  public static class GoodsClassTreePanel extends SplitPane.Window {

    /**
     * Both views are created at field initialisation, before the constructor body, so they already
     * exist when the SplitPane is built from them.
     */
    protected ReadOnlyView readOnlyView = new ReadOnlyView();
    protected EditableView editableView = new EditableView();

    protected SplitPane treeSupport;

    @Bound
    public Button searchMakerButton;

    protected MakerSearch.MakerSearchDialog makerSearchDialog;

    @Bound
    public Button searchGoodsButton;

    @Bound
    public Button extractGoodsButton;

    protected GoodsPicker.GoodsSearchWindow goodsPicker;

    protected GoodsExtractWindow.ExtractSearchAction goodsExtractor;

    protected GoodsInfoButton goodsInfoButton;

    protected Goods.GoodsStore goodsStore;

    protected GoodsOperations goodsOperations;

    public GoodsClassTreePanel(Control control) {
      super(control);


      /*
       * 商品分類木のインスタンスを取得。編集ではないのでfalse
       */
      ClassTree.TreeDefProvider trees = TreeObtainers.createUniqueTreeObtainer(false);

      // The same provider instance is handed to both halves, so both views read their tree
      // definitions from one source.
      treeSupport = new SplitPane(readOnlyView, trees, editableView, trees);

      setSplitPane(treeSupport);
    }

    @Override
    protected Item buildLayout() {
      
      // These are created here because their panel items are placed in the layout below. load
      // later calls init on them, so it depends on buildLayout having run first.
      goodsInfoButton = new GoodsInfoButton();      
      goodsOperations = new GoodsOperations();
      
      // Each ButtonItem's last argument is the name of a handler method in this class, and the
      // first names the @Bound Button field that receives it. A rename on either side must be
      // matched in these strings.
      return new FormItem(this, new Layouts.CompositeItemBuilder(
         new ItemGroup(new Item[] {
          new ButtonItem(null, "ヘルプ", "showHelp"),
          goodsInfoButton.getPanelItem()
         }),
         null,
         new ItemGroup(new Item[] {
             new ButtonItem(null, "全選択", "selectAll"),
             goodsOperations.getPanelItem(),
             new ButtonItem("searchMakerButton", "ﾒｰｶｰ検索(&M)", "searchMaker"),
             new ButtonItem("searchGoodsButton", "商品検索(&S)", "searchGoods"),
             new ButtonItem("extractGoodsButton", "抽出検索(&E)", "extractGoods")
         })
        )
      );    
    }

    /**
     * 動作を開始。セットアップ処理。
     */
    @Override
    public void load(Session session) {
      goodsInfoButton.init(session, getShell());
      goodsOperations.init(session, getShell());
      // Listeners below are registered by method name as a string, so these names must match the
      // @EventHandler methods exactly.
      goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
      /*
       * 商品選択状態遷移が発生したらgoodsSelectedを呼び出す。
       */
      goodsStore.addListener(
          SelectionChange.class, this, "goodsSelected");    
      /*
       * 商品分類木のアイテムテーブルで項目が選択されたら
       */
      editableView.itemTable.addListener(
        ItemTablePanel.ItemSelectionEvent.class, this, "editorItemSelectionEvent");
      /*
       * 商品に対する操作が終了したら
       */
      
      goodsOperations.addListener(ActionSupport.EndOperationEvent.class, this, "endOperationEvent");

      /*
       * 商品テーブルに表示されているアイテムの中で先頭のアイテムを選択する
       */
      
      MessageDialogs.invokeLater(new Runnable() {
        // Posted through invokeLater, so it runs only after load, including super.load, has
        // returned. It does nothing when the lower tree is hidden.
        public void run() {
          if (!treeSupport.isLowerTreeVisible()) return;
          editableView.selectRow(0);
        }
      });
      
      // The base load is called last, after every listener is already registered.
      super.load(session);
    }

    @EventHandler
    public void showHelp(SelectionEvent e) {
      new HelpLauncher("window/goods/GoodsClassTreePanel.html").show();
    }

    @EventHandler
    public void selectAll(SelectionEvent e) {
      editableView.itemTable.selectAll();
    }

    @EventHandler
    public void editorItemSelectionEvent(ItemTablePanel.ItemSelectionEvent e) {
      // The node, the selected items and the manual flag from the editable table are forwarded
      // unchanged.
      goodsOperations.itemsSelected(e.node, e.items, e.manual);
    }

    @EventHandler
    public void endOperationEvent(ActionSupport.EndOperationEvent e) {
      // Refreshing redraws the editable table so the effect of the finished operation shows.
      editableView.itemTable.refresh();
    }

    /**
     * メーカー検索ボタンがクリックされたときの処理
     */
    @EventHandler
    public void searchMaker(SelectionEvent e) {
      /*
       * 既にダイアログが表示されてたら無視する。
       * ボタン二重起動とならないようにする。
       */
      if (makerSearchDialog != null) return;
      /*
       * メーカー検索ダイアログを生成する
       */
      makerSearchDialog = new MakerSearch.MakerSearchDialog(searchMakerButton) {
        @Override
        protected void onClose() {
          super.onClose();
          // Clearing the field on close lets the next click open a new dialog; until then the null
          // check above blocks a second one.
          makerSearchDialog = null;
        }
      };
      makerSearchDialog.open(session);
    }

    @EventHandler
    public void searchGoods(SelectionEvent e) {
      // Cleared by searchDialogClosing through the ClosedEvent listener, which allows only one
      // goods search window at a time.
      if (goodsPicker != null) return;
      goodsPicker = new GoodsPicker.GoodsSearchWindow(searchGoodsButton);
      goodsPicker.addListener(BaseDialog.ClosedEvent.class, this, "searchDialogClosing");
      goodsPicker.open(session);
    }

    @EventHandler
    public void extractGoods(SelectionEvent e) {
      // Same single-instance guard as the goods search, cleared by extractDialogClosing.
      if (goodsExtractor != null) return;
      goodsExtractor = new GoodsExtractWindow.ExtractSearchAction(getShell());
      goodsExtractor.addListener(BaseDialog.ClosedEvent.class, this, "extractDialogClosing");
      goodsExtractor.open(session);
    }

    @EventHandler
    public void searchDialogClosing() {
      goodsPicker = null;
    }

    @EventHandler
    public void extractDialogClosing() {
      goodsExtractor = null;
    }

    /**
     * 商品選択状態が遷移したら
     */
    @EventHandler
    public void goodsSelected(SelectionChange<Goods> e) {
      if (logger.isTraceEnabled()) logger.trace("goodsSelected");
      /*
       * isUniqueがfalseの場合は何もしない。
       */
      if (!e.isUnique()) return;
      /*
       * 自分自身からの選択だったら何もしない
       */
      if (e.source == this) return;
      /*
       * 商品テーブルが選択された場合
       */
      if (e.source instanceof ItemTablePanel) {
        /*
         * 読み出し系のみの場合は無視
         */
        if (!treeSupport.isLowerTreeVisible()) return;
      }
      // Reached only for a unique selection from another source. A selection from an item table
      // while the lower tree is hidden has already returned, but one from a search window gets
      // here either way. The selected Goods is loaded and its f_id is used to select the matching
      // item.
      treeSupport.selectItem(e.loadUnique().f_id);
    }

  }
}
