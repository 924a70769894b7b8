/*
 * Edits the links between makers and suppliers as class trees. A radio pair picks the direction:
 * the main tree shows one side, and a QuickSelector popup lists the other side. Choosing a popup
 * node adds it as an item under the single selected main-tree node. Maker selection changes
 * elsewhere in the session move the tree selection to match. Nested delegates supply icons, node
 * menus and table columns. MakerSelectDialog hosts the panel inside a session save point. init
 * must run before modeChanged, because initialize sets classTreeStore.
 */
package com.cm55.gs.swt.maker;

import com.cm55.grid.DialogMode;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.SupplierStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.ActionList;
import com.cm55.gs.swt.classtree.ClassTreePanel.NodeDelegateProvider;
import com.cm55.gs.swt.classtree.QuickSelector;
import com.cm55.gs.swt.classtree.ItemTablePanel;
import com.cm55.gs.swt.classtree.ItemTablePanel.DelegateFactory;
import com.cm55.gs.swt.classtree.ItemTablePanel.ItemDelegate;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.gs.swt.menu.MenuSelectEvent;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

  /**
  * <p>モードを選択し、ＡにＢを付加する。</p>

  */
  public class ModeSelectPanel extends ListView {
    
   private static final Logger log = LoggerFactory.getLogger(ModeSelectPanel.class);

   // /////////////////////////////////////////////////////////////////////////////////
   //
   // UI
  
   @Bound public RadioGroup modeRadios;
   @Bound public Button selectButton; 
    
   /**
    * create(true) must run first, so that the ListView layout exists before the delegates are set.
    */
   public ModeSelectPanel() {
      create(true);
      // A tree whose target class is Maker gets SupplierIconProvider; any other tree gets
      // MakerIconProvider.
      setNodeDelegateProvider(new NodeDelegateProvider() {
       @Override
       public NodeDelegate createDelegate(ClassTree classTree) {
        
         if (classTree.getTargetClass() == Maker.class) {
           return new SupplierIconProvider();
         } else return new MakerIconProvider();
       }
      });
      
      setItemDelegateFactory(new DelegateFactory() {
        @Override
        public ItemDelegate createDelegate(ItemTablePanel panel, Node node) {
         // Items of a Maker-targeted tree are drawn with MakerColumn; all other items use
         // SupplierColumn.
         if (node.getClassTree().getTargetClass() == Maker.class) {
           return new MakerColumn();
         } else return new SupplierColumn();
       }
      });
   }
  
   @Override
   @SuppressWarnings({ "rawtypes", "unchecked" })
   protected void create(boolean editorMode) {
     super.create(editorMode);

     Item modeItem = new RadioOptions("modeRadios", new String[] {"メーカー/仕入先対応","仕入先/メーカー対応"}, "modeChanged");

     Item selectItem = new ButtonItem("selectButton","この＊＊＊＊＊＊に＊＊＊＊＊＊を追加","selectToAdd");
     
     // super.create left the tree view in panelItem. It is kept here so the new form can stack the
     // mode radios and the add button above it.
     Item treeItem = panelItem;
     
     
     panelItem = new FormItem(this, 
       new Layouts.ColumnLayout(
         new LabeledItem(null, "",
           new Layouts.CompositeItemBuilder(null, modeItem, selectItem)
         ),
         treeItem,null
       )
     );
   }
 
   @Override
   protected void initialize() {
     super.initialize();
     // Sets only the default index; the trees are built later, when modeChanged runs.
     modeRadios.select(0);
     classTreeStore = (ClassTreeStore)session.getStore(ClassTree.class);
     Maker.MakerStore makerStore = (Maker.MakerStore)session.getStore(Maker.class);
     // The listener is found by method name, so renaming makerSelection breaks this without a
     // compile error. The same holds for "modeChanged", "selectToAdd" and "addSelection".
     makerStore.addListener(SelectionChange.class, this, "makerSelection");
   }
   
   protected ClassTreeStore classTreeStore;

   /** 
    * 対象モードと選択対応モードを決める。変更された場合、ツリーも変更する。 
    */
   @EventHandler
   public void modeChanged(SelectionEvent e) {
     if (log.isTraceEnabled()) log.trace("selectionChanged");
     ClassTree.TreeDef modeDef;
     ClassTree.TreeDef selectDef;
     // Example: with index 0, the main tree is makerSupplierCategory, the popup lists
     // supplierMakerCategory, and the button reads "この" + "メーカー" + "に" + "仕入先" + "を追加". Index 1
     // swaps both the trees and the labels.
     if (modeRadios.getSelectionIndex() == 0) {
       modeDef = RootIds.makerSupplierCategory;
       selectDef = RootIds.supplierMakerCategory;
       modeLabel = "メーカー";
       selectLabel = "仕入先";
     } else {
       modeDef = RootIds.supplierMakerCategory;
       selectDef = RootIds.makerSupplierCategory;
       modeLabel = "仕入先";
       selectLabel = "メーカー";
     }
     ClassTree modeTree = classTreeStore.getPredefinedTree(modeDef);
     ClassTree selectTree = classTreeStore.getPredefinedTree(selectDef);
     selectButton.setText("この"+modeLabel+"に"+selectLabel+"を追加");
     setClassTree(modeTree);
     // A new popup is made on every mode change, and its listener is registered on that new
     // instance.
     selectionDialog = new QuickSelector(modeRadios.getShell());
     selectionDialog.setClassTree(selectTree);
     selectionDialog.addListener(MenuSelectEvent.class, this, "addSelection");
   }
   
   /** 選択対応モード表示名 */
   protected String modeLabel;
   
   /** 被選択表示名 */
   protected String selectLabel;
   
   /** 
    * メーカー選択が変更された 
    */
   public @EventHandler void makerSelection(SelectionChange<Maker> e) {
     // Skips events raised by this panel's own item table, so its own selections do not echo back.
     // Only one unique, non-multiple selection is followed.
     if (e.source == itemTablePanel) return;
     if (log.isTraceEnabled()) log.trace("makerSelection");
     if (!e.isUnique()) return;
     if (e.multiple) return;
     final Maker maker = e.loadUnique();
     
     // そのメーカーに対応するノードを選択する。
     MessageDialogs.invokeLater(new Runnable() {
      
       @Override
       public void run() {
         selectMakerNode(maker);
       }
       
     });
     
   }
   
   /** 
    * メーカーに対応するノードを選択する。
    */
   protected void selectMakerNode(Maker maker) {
     ClassTree classTree = getClassTree();
     // In mode 0 each maker is a node of the main tree, found by node id. In mode 1 makers are
     // items under nodes, so the first node holding that item is selected and then its table row.
     if (modeRadios.getSelectionIndex() == 0) {
       Node node = classTree.findNodeById(maker.f_id);
       if (node != null) {
         classTreePanel.selectNode(node);
       }
       return;
     }
     Node[] nodes = classTree.findNodesByItemId(maker.f_id); 
     if (nodes.length == 0) return;
     classTreePanel.selectNode(nodes[0]);
     itemTablePanel.selectItemById(maker.f_id);
   }
   
   /** 
    * 選択されたものの追加
    */
   @EventHandler
   public void selectToAdd(SelectionEvent e) {
     // Opens the popup just below the button.
     selectionDialog.show(selectButton, SWT.DOWN);
   }
   
   @EventHandler
   protected void addSelection(MenuSelectEvent<Node> e) {
     if (log.isTraceEnabled()) log.trace("addSelection "+e);
     
     // 事前チェック
     Node[] selecting = classTreePanel.getSelectedNodes();
     // Preconditions: exactly one destination node must be selected, and it and the chosen popup
     // node must each have an id. A null-id node gets the box icon rather than a maker or supplier
     // icon.
     if (selecting.length != 1) {
       MessageDialogs.showWarning(getShell(), "追加先項目を一つ選択してください");
       return;
     }
     Node dstNode = selecting[0];
     if (dstNode.id == null) {
       MessageDialogs.showWarning(getShell(), "追加先項目として"+modeLabel+"を選択してください");
       return;
     }
     
     Node srcNode = e.object;
     if (srcNode.id == null) {
       MessageDialogs.showWarning(getShell(), "追加する"+selectLabel+"の選択が間違いです");
       return;
     }
     
     // The item is built against the main tree from the popup node's id. The duplicate check
     // relies on ClassTree.Item equality within the destination's item set.
     ClassTree.Item item = new ClassTree.Item(getClassTree(), srcNode.id);
     if (log.isTraceEnabled()) {
       log.trace(srcNode.id+", "+item.id);
     }
     if (dstNode.getItemSet().contains(item)) {
       MessageDialogs.showWarning(getShell(), "既に存在する"+selectLabel+"です。追加されませんでした");
       return;
     }
     getClassTree().insertItems(new ClassTree.Item[]{item}, dstNode, -1, true);
   }

   protected QuickSelector selectionDialog;

   // //////////////////////////////////////////////////////////////////
   //
   // メニュー

   // ノードアクション群
   private static class NodeColumns extends NodeDelegate {
     @Override
     public NodeMenu createMenu() {

       // The menu is built on first request and reused afterwards.
       if (menu == null) {
         menu = new NodeMenu(new Object[] {new NodeDelegate.NodeCopyAction(),
           new NodeDelegate.NodeDeleteAction(),
           new NodeDelegate.NodeRenameAction()});
       }
       return menu;
     }
   }
   
   public static class MakerIconProvider extends NodeColumns {
     public MakerIconProvider() {
     }

     @Override
     public Image getImage(Object element) {
       Node node = (Node)element;
       if (node.id == null) return Icons.arrboxIcon;
       return Icons.makerIcon;
     }

   }

   public static class SupplierIconProvider extends NodeColumns {
     @Override  
     public Image getImage(Object element) {
       Node node = (Node)element;
       if (node.id == null) return Icons.arrboxIcon;
       return Icons.supplierIcon;
     }
     public SupplierIconProvider() {
     }
   }
   
   protected static abstract class ColumnBase extends ItemTablePanel.ItemDelegate {
     @Override
     public ActionList createTableBinder() {
       // Every row menu holds the column's edit action followed by a remove action.
       return new ActionList(new Object[] {
         createEditor(),
         new ItemTablePanel.ItemDelegate.RemoveItemAction()
       });
     }
     
     protected abstract RowMenuItem createEditor();

   }
   
   public static class MakerColumn extends ColumnBase   {

     protected class MakerEditLink extends EditItemAction<Maker>  {
       @Override
       protected String getEditText(Maker maker) {
         return "編集："+maker.getName();
       }
       @Override
       public void run() {
         // For now the edit action only shows an information message.
         MessageDialogs.showInfo(MakerColumn.this.panel.getShell(), "未作成");
       }
     }
     
     protected MakerStore makerStore;
     
     @Override
     protected RowMenuItem createEditor() {
       return new MakerEditLink();
     }
     
     @Override
     public void attachTable(Table table) {
       TableColumn tc1 = new TableColumn(table, SWT.LEFT);
       tc1.setText("メーカー名称");
       tc1.setWidth(250);
     }

     @Override
     public void setItemArray(ClassTree.Item[] items) {
       super.setItemArray(items);
       // The store is looked up on the first item array, when panel and session are available.
       // getCellText depends on this having already run.
       if (makerStore == null) makerStore = (MakerStore)panel.getSession().getStore(Maker.class);
     }
     
     @Override
     public String getCellText(int row, int column, boolean duplicated) {
       // Looks the maker up by item id for each cell. The column is ignored because only one
       // column is attached.
       Maker maker =  makerStore.findById(items[row].id);
       return maker.getName(); 
     }

     @Override
     public Image getCellImage(int row, int column, boolean duplicated) {
       if (column == 0) {
         // The duplicated flag switches the row to the red icon.
         if (duplicated) return Icons.makerRedIcon;
         return Icons.makerIcon;
       }
       return null;
     }
     
   }

   public static class SupplierColumn extends ColumnBase  {
     protected class SupplierEditLink extends EditItemAction<Supplier>  {
       @Override
       protected String getEditText(Supplier supplier) {
         return "編集："+supplier.getName();
       }
       @Override
       public void run() {
         MessageDialogs.showInfo(SupplierColumn.this.panel.getShell(), "未作成");
       }
     }

     protected SupplierStore supplierStore;
     @Override
     protected RowMenuItem createEditor() {
       return new SupplierEditLink();
     }
     
     @Override
     public void attachTable(Table table) {
       TableColumn tc1 = new TableColumn(table, SWT.LEFT);
       tc1.setText("仕入先名称");
       tc1.setWidth(250);
     }

     @Override
     public void setItemArray(ClassTree.Item[] items) {
       super.setItemArray(items);
       // Fetched lazily, the same way as makerStore in MakerColumn.
       if (supplierStore == null) supplierStore = (SupplierStore)panel.getSession().getStore(Supplier.class);
     }
     
     @Override
     public String getCellText(int row, int column, boolean duplicated) {
       Supplier supplier =   supplierStore.findById(items[row].id);
       return supplier.getName();
     }

     @Override
     public Image getCellImage(int row, int column, boolean duplicated) {
       if (column == 0) {
         if (duplicated) return Icons.supplierRedIcon;
         return Icons.supplierIcon;
       }
       return null;
     }
   }

   public static class MakerSelectDialog extends BaseDialog {
       
     public MakerSelectDialog(Control parentControl) {
       super(parentControl, "メーカー/仕入先対応", DialogMode.PRIMARY_MODAL, true);
       
       Layouts.ColumnLayout layout = new Layouts.ColumnLayout(
         null,
         modePanel.getPanelItem(),
         new Layouts.CompositeItemBuilder(
           new ButtonItem(null, "ヘルプ", "help"),
           null,
           new ItemGroup(new Item[] {
             new ButtonItem(null, "ﾒｰｶｰ検索", "searchMaker"),
             new ButtonItem(null, "閉じる", "close")
           })
         )                     
       );
       
       // Wraps the layout in a margin and a menu bar inside the dialog's content area.
       new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(layout));
     }
    
     // //////////////////////////////////////////////////////////////////
     //
     // パネル
     
     protected ModeSelectPanel modePanel = new ModeSelectPanel();
     
     // //////////////////////////////////////////////////////////////////
     //
     // メニュー
     @EventHandler
     public void help(SelectionEvent e) {
       new HelpLauncher("window/customer/MakerSupplier.html").show();
     }
  
     // //////////////////////////////////////////////////////////////////////////////////
     //
     // 編集・セッション
     
     protected Transaction transaction;
     
     @Override
     public Object open(Session session) {
       // The save point is taken before the panel starts working with the session, so the edits
       // made in this dialog fall within this transaction.
       this.transaction = session.setSavePoint();
       modePanel.init(session, getShell());
       // Deferred until the dialog is open and initialize has run. The null event is fine because
       // modeChanged never reads it.
       MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          modePanel.modeChanged(null);
        }
       });
       return super.open(session);
     }
     
     @Override
     protected void onClose() {
       try {
         // The tree is detached from the panel before the transaction ends. commit runs first, and
         // the rollback in finally runs whether or not commit throws.
         modePanel.setClassTree(null);
         transaction.commit();
       } finally {
         transaction.rollback();
       }
     }
    
     @EventHandler
     public void close(SelectionEvent e) {
       close();
     }
     
     @EventHandler
     public void searchMaker(SelectionEvent e) {
       // Only one search dialog is open at a time. The overridden onClose clears the field, so a
       // later click opens a new one.
       if (searchDialog != null) return;
       searchDialog = new MakerSearch.MakerSearchDialog(getShell()) {
         @Override
         protected void onClose() {
           super.onClose();
           searchDialog = null;        
         }
        
       };
       searchDialog.open(modePanel.getSession());
     }
     protected MakerSearch.MakerSearchDialog searchDialog; 
   } 
 


  }
