/*
 * Supplies the goods-specific behaviour of an item table: which columns appear, how each cell's
 * text and icon are found, and which row actions are offered. setItemArray turns the tree items
 * into itemIds, where the array index is the table row. loadItems preloads the visible rows, and
 * getCellText reads them by row through a VarColArray that is created lazily. The column source
 * keeps a saved column layout id in SettingsStore and, in editor mode, can reorder the current
 * node by a column sort. The actions create, copy and delete goods inside an entity-cache
 * transaction and then update the class tree and the panel; SortAction leaves the ordering to
 * subclasses through createComparator.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.gui.varcol.GoodsColumnSource;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.ActionList;
import com.cm55.gs.swt.classtree.ItemTablePanel;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.util.ArrayUtil;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class GoodsItemDelegate extends ItemTablePanel.ItemDelegate {

  private static final Logger logger = LoggerFactory.getLogger(GoodsItemDelegate.class);

  /**
   * Default column set. It is used both when the column source builds its columns and when
   * setColumns has supplied no VarColArray.
   */
  private static final Class<VarColumn<?,?>> columnClasses[] = new Class[] {
    GoodsVarColumn.Name.class,
    GoodsVarColumn.Code.class,
    GoodsVarColumn.Maker.class,
    GoodsVarColumn.Jan.class,
    GoodsVarColumn.Staple.class,
    GoodsVarColumn.Inventory.class,
    GoodsVarColumn.PurchasePrice.class,
    GoodsVarColumn.SalesPrice.class,
  };

  /**
   * Item ids in row order, rebuilt by setItemArray; table row n shows itemIds[n].
   */
  protected Long[] itemIds;

  private VarColumnBase varColSource = new GoodsColumnSource() {

    @Override
    public VarColumn<?, ?>[] getColumns() {
      return VarColumn.createColumns(columnClasses);
    }

    // Settings key made of the class's full name plus "varColArray". The id of the chosen column
    // layout is kept under this key.
    private String settingKey = GoodsItemDelegate.class.getName() + "varColArray";

    @Override
    public Long getId() {
      // Anything stored under the key that is not a Long, including no entry at all, yields null.
      Object object = SettingsStore.getByKey(session, settingKey);
      if (object instanceof Long) return (Long)object;
      return null;
    }

    @Override
    public void setId(Long id) {
      SettingsStore.putByKey(session, settingKey, id);
    }

    @Override
    public boolean isSortable(ProgressInfo progRoot, final VarColumn<?, ?> varColumns[]) {
      // A null progress object is replaced by a local one so that done() can always be called.
      // Outside editor mode nothing is sorted and false is returned. Otherwise a copy of itemIds
      // is sorted, which leaves the row-to-id array unchanged, and the new order is applied to the
      // current node later through invokeLater. True is therefore returned before that reorder has
      // run.
      if (progRoot == null) progRoot = new ProgressInfo();
      if (!panel.isEditorMode()) {
        progRoot.done();
        return false;
      }
      Long sorted[] = ArrayUtil.copyArray(itemIds);
      sortIds(progRoot, varColumns, sorted);
      Node node = panel.getCurrentNode();
      MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          node.getClassTree().reorderItems(node, sorted);
        }
      });

      progRoot.done();
      return true;
    }
  };

  private VarColArray varColArray;

  public GoodsItemDelegate() {
    if (logger.isTraceEnabled()) logger.trace("ItemDelegate creation!");
  }

  @Override
  public VarColumnBase getColumnSet() {
    // The session is set on every call, so the column source always uses the panel's current
    // session.
    varColSource.setSession(panel.getSession());
    return varColSource;
  }

  @Override
  public void setColumns(VarColArray varColArray) {
    this.varColArray = varColArray;
  }

  private VarColArray ensureVarColArray() {
    // Falls back to the default columns when setColumns has not supplied an array. Later calls
    // reuse the same instance.
    if (varColArray == null) {
      varColArray = new VarColArray(VarColumn.createColumns(columnClasses));
    }
    return varColArray;
  }

  @Override
  public void setItemArray(Item[] items) {
    if (logger.isTraceEnabled()) logger.trace("setItemArray " +items.length);
    super.setItemArray(items);

    // Converts each Item to its id in the same order: items with ids 7, 3 and 9 give itemIds {7,
    // 3, 9}.
    this.itemIds = new Converter<Item, Long>(Long.class) {
      @Override
      public Long convert(Item source) {
        return source.id;
      }
    }.toTypedArray(items);
  }

  @Override
  protected void loadItems(int firstRow, int rowCount) {
    if (logger.isTraceEnabled()) logger.trace("mayCacheItemData " +firstRow +"," +rowCount);
    VarColArray varColArray = ensureVarColArray();
    if (varColArray == null) return;

    // Collects the ids of rows firstRow to firstRow+rowCount-1 into a set, so a repeated id is
    // preloaded once. For example, firstRow 10 and rowCount 3 take itemIds[10], [11] and [12].
    // firstRow+rowCount must not exceed itemIds.length.
    Set<Long> idSet = new HashSet<Long>(rowCount);
    for (int i  = 0; i < rowCount; i++) {
      idSet.add(itemIds[firstRow + i]);
    }
    // The session is attached lazily because an array passed in through setColumns may arrive
    // without one.
    if (varColArray.getSession() == null) {
      varColArray.setSession(panel.getSession());
    }
    varColArray.preload(idSet);
  }

  @Override
  public void resetColumns() {
    VarColArray goodsCols = ensureVarColArray();
    // Adds one table column per VarColumn, passing the alignment as its enum ordinal.
    for (VarColumn<?, ?> goodsVarColumn: goodsCols) {
      addColumn(goodsVarColumn.getTitle(), goodsVarColumn.getWidth(),
        goodsVarColumn.getAlignment().ordinal());
    }
  }

  @Override
  public String getCellText(int row, int col, boolean fill) {
    VarColArray goodsCols = ensureVarColArray();
    if (logger.isTraceEnabled()) logger.trace("getColumnText " +goodsCols +"," +goodsCols.getSession());

    // セッションが未設定なら設定する
    if (goodsCols.getSession() == null) goodsCols.setSession(panel.getSession());
    // The cell is found by the row's item id and by col, which is the column's position in the
    // VarColArray.
    return goodsCols.getString(itemIds[row], col);
  }

  @Override
  public Image getCellImage(int row, int col, boolean fill) {
    // Only the first column carries an icon, and fill selects the red variant.
    if (col == 0) {
      if (fill) return Icons.goodsRedIcon;
      else return Icons.goodsIcon;
    }
    return null;
  }

  @Override
  public ActionList createTableBinder() {

    // 編集モードの場合
    if (panel.isEditorMode()) return new ActionList(new Object[] {
      new NewAction(),
      new EditAction(),
      new CopyAction(),
      new DeleteAction(),
      new Separator(),
      new RemoveItemAction()});

    else return new ActionList(new Object[0]);
  }

  /** 新規商品作成 */
  protected class NewAction extends RowMenuItem {
    protected NewAction() {
      super("新規商品作成");
    }

    @Override
    public void run() {
      // 無い場合への対応
      if (panel.getCurrentNode() == null) return;

      if (logger.isTraceEnabled()) logger.trace("GoodsNewAction#run");
      if (!panel.getDirtyChecker().checkDirty(null)) return;

      // 確認する
      if (!MessageDialogs.askConfirm(panel.getShell(), "新しい商品を作成します")) return;

      // 商品ストアを獲得
      Session session = panel.getSession();
      GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
      Goods newGoods = null;
      // 一時的なエンティティキャッシュを構築
      Transaction pt = session.setSavePoint();
      try {
        WaitCursor wc = new WaitCursor(panel.getShell());
        try {
          // The new record gets the current date as an EDate, the store's next code and a
          // placeholder name, and is written. An OrderPolicy for its id is then found or created.
          newGoods = goodsStore.newRecord();

          newGoods.gds_registered_date = new EDate();
          newGoods.gds_code = goodsStore.nextCode();
          newGoods.gds_name = "(新規商品)";
          newGoods.write(null);

          OrderPolicyStore orderPolicyStore = (OrderPolicyStore) session.getRelated(OrderPolicy.class);
          orderPolicyStore.findOrCreate(newGoods.f_id);
          if (logger.isTraceEnabled()) logger.trace("written");
        } catch (RuntimeException e) {
          e.printStackTrace();
          throw e;
        } catch (Error e) {
          e.printStackTrace();
          throw e;
        } finally {
          wc.dispose();
        }
        pt.commit();
      } catch (RuntimeException e) {
        e.printStackTrace();
        throw e;
      } finally {
        pt.rollback();
      }

      if (logger.isTraceEnabled()) logger.trace("new completed");

      // ノードに項目を追加する
      Node node = panel.getCurrentNode();
      ClassTree tree = node.getClassTree();
      Item item = tree.createItem();
      item.id = newGoods.f_id;
      tree.insertItems(new Item[] {item}, node, -1, true);
      if (logger.isTraceEnabled()) logger.trace("added to node");

      ClassTreeStore classTreeStore = (ClassTreeStore) session.getRelated(ClassTree.class);

      classTreeStore.onRecordInserted(newGoods);

      new GoodsEditTabs.EditWindow(panel.getShell()).edit(panel.getSession(), newGoods.f_id);
      panel.refresh();
    }
  }

  protected class EditAction extends EditItemAction<Goods> {

    @Override
    protected String getEditText(Goods record) {
      return "商品編集：" +record.gds_name;
    }

    protected EditAction() {}

    public void run() {
      // 該当無い場合対応
      if (editTarget == null) return;

      // ロックを確認
      if (!AccessChecker.lockRecord(panel.getShell(), editTarget)) return;

      Session session = panel.getSession();
      // ClassTreeストアのキャッシュを保存
      ClassTreeStore classTreeStore = (ClassTreeStore) session.getRelated(ClassTree.class);
      // A snapshot of the cached class trees is taken before the editor opens and re-added
      // afterwards. The re-add does not happen if the editor throws, because the exception is
      // rethrown.
      Collection<ClassTree> treeSet = classTreeStore.cachedRecords();
      try {
        new GoodsEditTabs.EditWindow(panel.getShell()).edit(session, editTarget.f_id);
      } catch (Error e) {
        e.printStackTrace();
        throw e;
      } catch (RuntimeException e) {
        e.printStackTrace();
        throw e;
      }

      // Puts the snapshot back into the cache, then refreshes only the clicked row, and only while
      // that row is still within items.
      classTreeStore.addAllToCache(treeSet);

      // 項目のカラム内容を変更している可能性があるためリフレッシュする
      if (clickedRow < items.length) panel.refresh(clickedRow);
    }
  }

  protected class CopyAction extends EditItemAction<Goods> {

    @Override
    protected String getEditText(Goods record) {
      return "商品コピー：" +record.gds_name;
    }

    protected CopyAction() {}

    /** 商品のコピー */
    @Override
    public void run() {
      // 該当が無い場合への対応
      if (editTarget == null) {
        return;
      }

      // 変更を保存するかしないかを問い合わせる。
      if (!panel.getDirtyChecker().checkDirty(null)) return;

      // 確認する
      if (!MessageDialogs.askConfirm(panel.getShell(), editTarget.getFullName() +" をコピーして新しい商品を作成します")) return;
      if (logger.isTraceEnabled()) logger.trace("GoodsCopyAction#run");

      // 商品ストアを獲得
      Session session = panel.getSession();
      GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
      Goods newGoods;
      // 一時的なエンティティキャッシュを構築
      Transaction pt = session.setSavePoint();
      try {
        WaitCursor wc = new WaitCursor(panel.getShell());
        try {

          if (logger.isTraceEnabled()) logger.trace("duplicating");
          // copyGoods duplicates editTarget. The suffix is appended to the copied name before the
          // copy is written, so "Pen" becomes "Pen(コピー)".
          newGoods = goodsStore.copyGoods(editTarget);

          // 名前を設定する
          newGoods.gds_name += "(コピー)";
          newGoods.write(null);

          if (logger.isTraceEnabled()) logger.trace("written");
        } catch (RuntimeException e) {
          e.printStackTrace();
          throw e;
        } catch (Error e) {
          e.printStackTrace();
          throw e;
        } finally {
          wc.dispose();
        }
        pt.commit();
      } catch (RuntimeException e) {
        e.printStackTrace();
        throw e;
      } finally {
        pt.rollback();
      }
      if (logger.isTraceEnabled()) logger.trace("copy completed");

      // ノードに項目を追加する
      Node node = panel.getCurrentNode();
      ClassTree tree = node.getClassTree();
      Item item = tree.createItem();
      item.id = newGoods.f_id;
      tree.insertItems(new Item[] {item}, node, -1, true);
      if (logger.isTraceEnabled()) logger.trace("added to node");


      // ClassTreeストアのキャッシュを保存
      ClassTreeStore classTreeStore = (ClassTreeStore) session.getRelated(ClassTree.class);
      // As in EditAction, the cached class trees are captured before the insert notice and the
      // editor, and are restored before the panel refresh.
      Collection<ClassTree> treeSet = classTreeStore.cachedRecords();

      // レコードの挿入を通知
      classTreeStore.onRecordInserted(newGoods);

      new GoodsEditTabs.EditWindow(panel.getShell()).edit(panel.getSession(), newGoods.f_id);

      classTreeStore.addAllToCache(treeSet);
      panel.refresh();
    }
  }
  protected class DeleteAction extends EditItemAction<Goods> {

    @Override
    protected String getEditText(Goods record) {
      return "商品削除：" +record.gds_name;
    }

    protected DeleteAction() {}

    public void run() {

      // 該当無い場合への対応
      if (editTarget == null) return;

      final Shell shell = panel.getShell();

      if (!panel.getDirtyChecker().checkDirty(null)) return;

      // A non-null message from checkReferences is shown as a warning, and nothing is deleted.
      String errorMessage = editTarget.checkReferences();
      if (errorMessage != null) {
        MessageDialogs.showWarning(shell, "削除できません。\n" +errorMessage);
        return;
      }

      boolean result = MessageDialogs.askConfirm(shell, editTarget.getFullName() +" を削除していいのですか？");
      if (!result) return;

      Session session = panel.getSession();
      // 書き込み用にエンティティキャッシュを用意
      Transaction pt = session.setSavePoint();
      try {
        // The class tree store is notified before deleteCascade removes the record. A DbException
        // shows a warning and returns, and the finally block still runs the rollback.
        ClassTreeStore classTreeStore = (ClassTreeStore) panel.getSession().getRelated(ClassTree.class);
        classTreeStore.onRecordWillBeDeleted(this.editTarget);
        editTarget.deleteCascade(null);
        pt.commit();
      } catch (DbException anInstance) {
        anInstance.printStackTrace();
        MessageDialogs.showWarning(shell, "削除できません");
        return;
      } finally {
        pt.rollback();
      }
    }
  }

  abstract protected class SortAction extends RowMenuItem {
    protected SortAction(String text) {
      super(text);
    }
    @Override
    protected void updateEnabled() {
      // Sorting is offered only when the current node holds at least two items.
      Node node = panel.getCurrentNode();
      setEnabled(node != null && node.getItemCount() > 1);
    }

    @Override
    public void run() {
      final Node node = panel.getCurrentNode();
      ClassTree tree = node.getClassTree();
      final Store<? extends Record> targetStore = tree.getTargetStore();

      WaitCursor wc = new WaitCursor(panel.getShell());
      try {
        // ソート対象商品を一括して読み込んでおく
        targetStore.getRecordsByIds((ProgressInfo)null, (Collection)ClassTree.toIdSetOf(node.getItems()));
        ChainedComparator<Goods> comparator = this.createComparator();
        final Goods[] records = (Goods[])targetStore.getRecords((ProgressInfo)null, node.getItemIds());
        comparator.bindSession(panel.getSession());
        tree.sortItems(node, new Comparator<Item>() {
          public int compare(Item item1, Item item2) {
            Goods record1 = (Goods)targetStore.getRecord(item1.id);
            Goods record2 = (Goods)targetStore.getRecord(item2.id);
            return comparator.compare(record1, record2);
           }
        });
      } finally {
        wc.dispose();
      }
    }

    /**
     * Subclasses supply the ordering. The comparator receives Goods records, so the node's target
     * store must hold Goods.
     */
    protected abstract ChainedComparator<Goods> createComparator();
  }
}
