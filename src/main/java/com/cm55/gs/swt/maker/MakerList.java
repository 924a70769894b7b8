/*
 * Shows the maker category tree with a table of the makers filed under the selected node, and lets
 * the user edit, delete, sort and add makers. MakerList plugs one shared node delegate and one
 * shared item delegate into the ListView base. The item delegate reads each row's maker from the
 * session's MakerStore and supplies the row menu. The node delegate adds a new-maker action that
 * calls addMaker. Maker selection changes published by the store elsewhere are mirrored into the
 * tree and table, and MakerListWindow hosts the list in a modal dialog wrapped in one save point
 * from open() to onClose().
 */
package com.cm55.gs.swt.maker;

import com.cm55.grid.DialogMode;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.ActionList;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.classtree.ItemTablePanel;
import com.cm55.gs.swt.classtree.ItemTablePanel.ItemDelegate;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class MakerList extends ListView {

  private static final Logger logger = LoggerFactory.getLogger(MakerList.class);

  public MakerList() {
    create(true);

    // One instance of each delegate is made here, and the providers below hand back that same
    // instance for every tree and every node, so neither delegate keeps per-node state of its own.
    NodeDelegate makerNodeDelegate = new MakerNodeDelegate();
    ItemDelegate makerItemDelegate = new MakerItemDelegate();

    setNodeDelegateProvider(new ClassTreePanel.NodeDelegateProvider() {
      @Override
      public NodeDelegate createDelegate(ClassTree classTree) {
        return makerNodeDelegate;
      }
    });

    setDelegateFactory(new ItemTablePanel.DelegateFactory() {
      @Override
      public ItemDelegate createDelegate(ItemTablePanel panel, Node node) {
        return makerItemDelegate;
      }
    });

  }

  @Override
  protected void initialize() {
    super.initialize();
    MakerStore makerStore = (MakerStore)session.getStore(Maker.class);
    // The string must match the handler method name exactly; the store delivers SelectionChange
    // events to makerSelection through it.
    makerStore.addListener(SelectionChange.class,this, "makerSelection");

  }

  @EventHandler
  protected void makerSelection(SelectionChange<Maker> e) {
    // 自分から選択変更した場合には何もしない
    if (e.source == itemTablePanel) return;
    if (logger.isTraceEnabled()) {
      logger.trace("makerSelection " + e);
    }
    ClassTree classTree = getClassTree();
    if (classTree == null) return;
    if (!e.isUnique()) return;
    if (e.multiple) return;
    // 選択されたメーカーを含むノードがあるだろうか？
    Maker maker = e.loadUnique();
    Node[] nodes = classTree.findNodesByItemId(maker.f_id);
    // Zero nodes (the maker is in no category) or several nodes (ambiguous) leave the current
    // selection as it is.
    if (nodes.length != 1) return;
    // ノードは常に一意に識別できること前提
    classTreePanel.selectNode(nodes[0]);
    itemTablePanel.selectItemById(maker.f_id);
  }

  /**
   * Table rows are tree items whose id is a maker id; every cell is resolved from the maker record
   * when it is drawn.
   */
  public static class MakerItemDelegate extends ItemDelegate {

    /**
     * Looked up on the first setItemArray call from the panel's session and then kept; getCellText
     * depends on that call having run first.
     */
    protected MakerStore makerStore;

    /**
     * These indexes must follow the order of the addColumn calls in attachTable.
     */
    private static final int COLUMN_NAME = 0;
    private static final int COLUMN_PHONE = 1;
    private static final int COLUMN_ZIP = 2;
    private static final int COLUMN_ADDRESS = 3;

    @Override
    public void attachTable(Table table) {
      // カラムの追加
      addColumn("メーカー名称", 150, 0);
      addColumn("電話番号", 100, 0);
      addColumn("〒", 70, 0);
      addColumn("住所", 300, 0);
    }

    @Override
    public void setItemArray(Item[] items) {
      super.setItemArray(items);
      if (makerStore == null) {
        this.makerStore = (MakerStore)panel.getSession().getStore(Maker.class);
      }
    }

    @Override
    public String getCellText(int row, int column, boolean duplicated) {

      // The record is fetched again for every cell, by the item id of the row.
      Maker maker = makerStore.getRecord(items[row].id);

      if (column == COLUMN_NAME) return maker.getName();

      // Zip, address and phone all come from the group's location, so a group without a location
      // shows three empty cells.
      Location loc = maker.getGroup().getLocation();
      if (loc == null) return "";
      if (column == COLUMN_ZIP) return loc.loc_zip_code;
      if (column == COLUMN_ADDRESS) return loc.getAddress();

      // 残りは電話番号カラム
      Phone phn = loc.getPhone();
      if (phn == null) return "";
      return phn.phn_number;

    }

    @Override
    public Image getCellImage(int row, int column, boolean duplicated) {
      if (column == COLUMN_NAME) return Icons.makerIcon;
      return null;
    }

    @Override
    public ActionList createTableBinder() {
      return new ActionList(new Object[] {
        new EditAction(),
        new DeleteAction(),
        new Separator(),
        new SortAction(),
        new Separator()});
    }

    protected class EditAction extends EditItemAction<Maker> {
      @Override
      protected String getEditText(Maker rightClicked) {
        if (rightClicked == null) return "編集";
        return "編集：" + rightClicked.getName();
      }

      @Override
      public void run() {
        if (editTarget == null) return;
        Session session = panel.getSession();
        Shell shell = panel.getShell();

        // 編集ダイアログ
        Maker maker = editTarget;
        // commit runs only if the editor returns normally; the rollback in finally runs in every
        // case, so an exception from the dialog discards work done since the save point.
        Transaction savePt = session.setSavePoint();
        try {
          new MakerEditor.MakerEditorDialog(shell).edit(session, maker.f_id);
          savePt.commit();
        } finally {
          savePt.rollback();
        }
        // 再描画
        panel.refresh(clickedRow);
      }
    }

    protected class DeleteAction extends EditItemAction<Maker> {

      @Override
      protected String getEditText(Maker rightClicked) {
        if (rightClicked == null) return "削除";
        return "削除：" + rightClicked.getName();
      }

      @Override
      public void run() {
        if (editTarget == null) return;
        Session session = panel.getSession();
        Shell shell = panel.getShell();

        Maker maker = editTarget;
        // The group and its customer are captured before the maker is deleted, because after that
        // the maker can no longer be used to reach them.
        Group2 group = maker.getGroup();
        Customer customer = group.getCustomer();

        // Blockers are checked before asking, so the user is never asked to confirm a deletion
        // that cannot happen.
        String error = maker.getDeleteBlockers();
        if (error != null) {
          MessageDialogs.showError(shell,"削除できません。\n" + error);
          return;
        }

        // 確認ダイアログ
        boolean yes = MessageDialogs.askConfirm(shell, "メーカー「" + maker.getName() + "」を削除しますか？");

        if (!yes) return;

        panel.getClassTree().onItemDeleted(maker.f_id);

        // 削除実行（削除できない場合は例外）
        try {
          maker.delete(this);
        } catch (Exception ex) {
          MessageDialogs.showError(shell,"削除できません：" + ex.getMessage());
          return;
        }

        // メーカー削除後にグループが削除可能か確認する
        String error2 = customer.checkDeletable();
        if (error2 != null) {
          MessageDialogs.showError(shell,"メーカーは削除しましたが、グループは削除できません\n" + error2);
          return;
        }

        // 確認ダイアログ
        boolean yes2 = MessageDialogs.askConfirm(shell,
          "メーカーを削除しました。\n" //
            + "グループ「" + group.grp_name + "」を削除しますか？");

        if (!yes2) return;

        try {
          // The group is deleted through its customer, and only after the second confirmation.
          customer.delete(this);
        } catch (Exception ex) {
          MessageDialogs.showError(shell,"削除できません：" + ex.getMessage());
          return;
        }

      }
    }

    protected class SortAction extends RowMenuItem {
      protected SortAction() {
        super("５０音順にソート");
      }

      @Override
      protected void updateEnabled() {
        Node node = panel.getCurrentNode();
        // Enabled only with two or more items, since sorting zero or one item changes nothing.
        setEnabled(node.getItemCount() > 1);
      }

      @Override
      public void run() {
        WaitCursor cursor = new WaitCursor(panel.getShell());
        try {
          Node node = panel.getCurrentNode();
          ClassTree classTree = node.getClassTree();
          Session session = classTree.getSession();

          // 現在格納されているメーカ項目の集合
          ArrayList<Item> itemList = node.getItems();
          // A set holds each id once, and its array becomes the value for the query's IN list.
          Set<Long> itemIds = new HashSet<>(itemList.size());
          for (Item item: itemList) itemIds.add(item.id);
          if (logger.isTraceEnabled()) {
            for (Long l: itemIds) logger.trace("item id " + l);
          }

          // メーカＩＤと、グループの読みのマップを取得
          final Map<Long, String> idToYomi = new HashMap<>();
          // The left outer join still yields a row for a maker without a group, with a null
          // reading; the callback fills idToYomi, which the comparator below reads.
          session.queryAsync(null,
            "select M.f_id,G.grp_yomi" //
              + " from gs_maker M left outer join br_group G on M.mkr_group_id=G.f_id" //
              + " where M.f_id in ([)", new Object[] {itemIds.toArray(new Long[0])}, new QueryResult.RowCallback() {
                @Override
                public void onRow(QueryResult qr) {
                  idToYomi.put((Long)qr.getObject(0), qr.getString(1));
                }
              });

          if (logger.isTraceEnabled()) {
            for (Long id: idToYomi.keySet()) {
              logger.trace(id + ":" + idToYomi.get(id));
            }
          }

          // 読みのマップを使用してソート
          classTree.sortItems(node, new Comparator<Item>() {
            @Override
            public int compare(Item ia1, Item ia2) {
              String yomi1 = idToYomi.get(ia1.id);
              String yomi2 = idToYomi.get(ia2.id);
              if (yomi1 == null && yomi2 == null) return 0;
              if (yomi1 == null) return -1; // 読みが無いものが先頭へ
              if (yomi2 == null) return 1; // 読みが無いものが先頭へ
              return yomi1.compareTo(yomi2);
            }
          });
        } finally {
          // The wait cursor is removed even when the query or the sort throws.
          cursor.dispose();
        }

      }
    }

  }


  /**
   * This is a non-static inner class so that NewMakerAction can call addMaker on the enclosing
   * list.
   */
  public class MakerNodeDelegate extends NodeDelegate {

    @Override
    public Image getImage(Object element) {
      return Icons.arrboxIcon;
    }

    @Override
    public NodeMenu createMenu() {
      // The menu is built on the first call and cached in menu, so later calls return the same
      // actions.
      if (menu != null) return menu;
      menu = new NodeMenu(
        new NodeCopyAction(),
        new NodeDeleteAction(),
        new NodeRenameAction(),
        new Separator(),
        new NodeMoveAction(),
        createSubMenu(),
        new NodeRefreshAction(),
        new Separator(),
        new NewMakerAction()
      );
      return menu;
    }

    private class NewMakerAction extends ActionBase {
      public NewMakerAction() {
        super("新規メーカー");
      }

      @Override
      protected void updateEnabled() {
        // Enabled only while a node is selected; run checks again because the selection can change
        // after the enabling.
        setEnabled(selectedNode != null);
      }

      @Override
      public void run() {
        if (selectedNode == null) return;
        addMaker(selectedNode);
      }

    }

  }

  protected void addMaker(Node node) {
    // Picks an existing maker, lets the user edit it and files its id under the node. When the
    // picker or editor returns null the method returns early without commit, and the finally
    // rollback runs on every path.
    Transaction savePt = session.setSavePoint();
    try {

      // メーカー選択ダイアログ
      Long makerId = MakerPicker.pick(getShell(), session);
      if (makerId == null) return;

      // メーカーの編集ができていたらＩＤ取得
      Long resultId = new MakerEditor
        .MakerEditorDialog(getShell())
        .edit(session, makerId);
      if (resultId == null) return;

      // Committed before the tree is changed, so the item is inserted only for an edit that was
      // saved.
      savePt.commit();

      // クラスツリーにメーカー項目を追加
      ClassTree classTree = getClassTree();
      ClassTree.Item item = classTree.createItem();
      item.id = resultId;

      classTree.insertItems(new ClassTree.Item[]{item}, node, -1, true);

      // 選択を行う
      itemTablePanel.selectItemById(resultId);

    } finally {
      savePt.rollback();
    }

  }

  public static class MakerListWindow extends BaseDialog {

    protected MakerList makerList = new MakerList();

    /**
     * Save point opened in open() and committed and rolled back in onClose().
     */
    protected Transaction transaction;

    /**
     * Non-null while a search dialog is showing; search ignores further presses until that
     * dialog's onClose resets this field to null.
     */
    protected MakerSearch.MakerSearchDialog searchWindow;

    public MakerListWindow(Control parentControl) {
      super(
        parentControl, //
        "メーカー分類", //
        DialogMode.PRIMARY_MODAL, //
        true);
      new DialogBuilder().applyMarginLayout(contentArea, this,
        new MenuBarLayout(
          new Layouts.ColumnLayout(null,
            makerList.getPanelItem(),
            new Layouts.CompositeItemBuilder(
              new ButtonItem(null, "ヘルプ", "help"),
              null,
              new ItemGroup(
                new ButtonItem(null, "ﾒｰｶｰ検索", "search"),
                new ButtonItem(null, "閉じる", "close")))))
      );
    }

    @EventHandler
    public void help(SelectionEvent e) {
      new HelpLauncher("window/customer/MakerList.html").show();
    }

    @Override
    public Object open(Session session) {
      // The save point is taken before the list is given the session, so all work done in this
      // window falls inside it.
      transaction = session.setSavePoint();
      makerList.init(session, getShell());

      // メーカー分類をクラスツリーに設定
      ClassTreeStore treeStore = (ClassTreeStore)session.getStore(ClassTree.class);
      ClassTree classTree = treeStore.getPredefinedTree(RootIds.makerCategory);
      makerList.setClassTree(classTree);
      // このセッションを本ウィンドウのセッションとする
      return super.open(session);
    }

    @EventHandler
    public void search(SelectionEvent e) {
      if (searchWindow != null) return;
      searchWindow = new MakerSearch.MakerSearchDialog(getShell()) {
        @Override
        protected void onClose() {
          super.onClose();
          searchWindow = null;
        }
      };
      searchWindow.open(makerList.getSession());
    }

    @Override
    protected void onClose() {
      try {
        // The tree is detached from the list before the window's save point is committed.
        makerList.setClassTree(null);
        transaction.commit();
      } finally {
        transaction.rollback();
      }
    }

    @EventHandler
    public void close(SelectionEvent e) {
      close();
    }
  }

}
