/*
 * Shows the items of one class-tree node in a lazily filled SWT table, plus a list of the other
 * nodes that hold the same item when the tree allows duplicates. applyNode attaches the panel to a
 * node's ClassTree (event listener plus lock), asks a DelegateFactory for an ItemDelegate,
 * rebuilds the columns and sizes the virtual table. From then on the lazy content provider has the
 * delegate load records in blocks of 50, and the label provider asks it for each cell by row
 * index. Table selections are re-sent as ItemSelectionEvent and pushed to the tree's target store.
 * Drag and drop between panels passes the dragged items through DragContext and ends in moveItems
 * or copyItems on the ClassTree.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.grid.RowColorProvider;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.ListView;
import com.cm55.grid.ListView.ListSelectionEvent;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ColorProvider;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ChildrenEvent;
import com.cm55.gs.db.br.ClassTree.Event2;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.ItemsInsertedEvent;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.NodeRefreshEvent;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.DirtyChecker;
import com.cm55.gs.swt.panel.classtree.ColumnConfig;
import com.cm55.gs.swt.panel.classtree.ColumnConfig.ColumnSelectionEvent;
import com.cm55.gs.swt.drag.DragContext;
import com.cm55.gs.swt.menu.ControlAction;
import com.cm55.gs.swt.menu.TableBinder;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Base for the read-only and editable panels; editorMode, fixed by create, decides whether drops
 * can be accepted and whether isEditable can ever return true.
 */
public class ItemTablePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ItemTablePanel.class);
  
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // パネル構造関連
  //
  //////////////////////////////////////////////////////////////////////////////////////
  
  /** 編集可能モードか */
  protected boolean editorMode;
  
  /** パス */
  public @Bound Label pathLabel;
 
  /**
   * Child panel for choosing a column set; it is given the current delegate's column set and dirty
   * checker, and its ColumnSelectionEvent is routed to itemColumnsSelection.
   */
  private ColumnConfig columnConfig;
  
  /** テーブルパネル */
  public @Bound TablePanel.FillableTablePanel customTable;
  
  /**
   * Reassigned in initialize from customTable, so every later use sees the viewer that belongs to
   * the table panel.
   */
  public @Bound TableViewer tableViewer;
  
  /**
   * Raw SWT table behind tableViewer; its row indices are the same indices used into items and
   * into the delegate's item array.
   */
  private Table table;
  
  /** テーブル部分は一杯に広がっているがテーブルの下に重複リストが表示されるセクション */
  public @Bound SashForm duplicatedSash;
  
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // データ表示等
  //
  //////////////////////////////////////////////////////////////////////////////////////  

  /** 現在参照しているＤＢ */
  protected ClassTree classTree;
  
  /** 現在対象としているノード */
  protected ClassTree.Node currentNode;

  /** テーブルに表示されているアイテム一覧 */
  protected ClassTree.Item[] items;
    
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // 重複表示関連
  //
  //////////////////////////////////////////////////////////////////////////////////////  
  
  /** 重複リストを表示するためのグループ */
  public @Bound Group duplicatedGroup;
  
  /** 重複格納場所一覧  */
  public @Bound ListView duplicatedList;
  
  /** テーブルの選択アイテム */
  protected ClassTree.Item selectedItem;
  
  /** 選択アイテムと重複しているノード */
  protected ClassTree.Node[] selectedNodes;

  /////////////////////////////////////////////////////////////////
  //
  // 変化状態チェック
  //
  /////////////////////////////////////////////////////////////////
  
  /** 変化状態保持、チェック */
  protected DirtyChecker dirtyChecker;
  
  /////////////////////////////////////////////////////////////////
  //
  // テーブルの選択ノードプログラム変更
  //
  /////////////////////////////////////////////////////////////////
  
  /** プログラムによりノードが設定されたのか、通常選択によるのかを区別する */
  protected boolean programmaticNodeSet;
  
  /////////////////////////////////////////////////////////////////
  //
  // データモデル関連
  //
  /////////////////////////////////////////////////////////////////
  
  private static final int ROW_BLOCK_SIZE = 50;
  
  /**  現在データ取り込みに使用しているItemDelegate */
  protected ItemDelegate delegate;

  /** カラムのバインダー */
  protected TableBinder tableBinder;
  
  /** デリゲートファクトリ */
  protected DelegateFactory delegateFactory;
  
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // 作成
  //
  //////////////////////////////////////////////////////////////////////////////////////

  protected void create(boolean editorMode) {

    // Called once from each subclass constructor; the string names given to the layout items
    // ("pathLabel", "customTable", "duplicatedSash", "duplicatedGroup", "duplicatedList") match
    // the @Bound fields, and the sash splits table and duplicate list with the weights 80 and 20.
    this.editorMode = editorMode;
    
    // カラムコンフィギュレーション
    addChildren(columnConfig = new ColumnConfig(editorMode));
    
    // 重複パネル
    com.cm55.grid.Item duplicatedPanel =
        new LabeledItem(
            "duplicatedGroup", "重複リスト", 
            new FieldItem("duplicatedList", ListView.class)
        );
    
    // メインパネル
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        // ・パス、列構成選択ボタン
        new ItemList(new com.cm55.grid.Item[] {
          new SpacerItem("pathLabel", "　"),
          columnConfig.getPanelItem()
        }),
        // ・列
        new GridItem(
          // カスタムテーブル
          "duplicatedSash", new com.cm55.grid.Item[] {
            new FieldItem("customTable", TablePanel.FillableTablePanel.class),
            // 重複パネル
            duplicatedPanel
          }, new int[] {80, 20}
        ),
        null));
   
  }
  
  /**
   * Returns null until initialize has run.
   */
  public Table getTable() { return table; }
  
  /** エディタモードか */
  public boolean isEditorMode() {
    return editorMode;
  }

  /**
   * Does nothing on an empty table; otherwise selects rows 0..count-1 and runs the selection
   * handler directly, so the duplicate list, store selection and ItemSelectionEvent follow the new
   * selection.
   */
  public void selectAll() {
    int count = table.getItemCount();
    if (count <= 0) return;
    table.setSelection(0, count - 1);
    tableSelectionChanged();
  }
  
  /**
   * アイテムが編集可能かを返す。
   * 未接続の場合、編集可能ではない。
   */
  public boolean isEditable() {
    // With no node applied there is no tree, so nothing is editable; otherwise both editor mode
    // and the tree handler's canEdit must agree.
    if (classTree == null) return false;
    ClassTree.ClassTreeHandler handler = classTree.getHandler();
    return isEditorMode() && handler.canEdit();
  }
  
  public DirtyChecker getDirtyChecker() {
    return dirtyChecker;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // ウィジェット初期化
  //
  //////////////////////////////////////////////////////////////////////////////////////
 
  @Override
  protected void initialize() {

    // Handlers are registered by method name as a string, so renaming tableSelectionChanged,
    // duplicatedSelection or itemColumnsSelection silently breaks these hookups.
    customTable.addListener(TableSelectionEvent.class, this, "tableSelectionChanged");

    // The viewer and table must be fetched before the providers and drag-and-drop are set up,
    // because both read these fields.
    tableViewer = customTable.getTableViewer();
    table = tableViewer.getTable();

    // Each table row's element is its Integer row index; the content provider and label provider
    // both rely on that convention.
    tableViewer.setContentProvider(createContentProvider());
    tableViewer.setLabelProvider(createLabelProvider());
    
    // The drop adapter's constructor passes tableViewer to its superclass, so this must run after
    // the assignment above.
    setupDragAndDrop();
    
    // 最初は非表示
    duplicatedSash.setMaximizedControl(customTable.getControl());
    
    // 重複リスト選択
    duplicatedList.addListener(ListSelectionEvent.class, this, "duplicatedSelection");
    
    // カラムコンフィギュレーション
    columnConfig.addListener(ColumnSelectionEvent.class, this, "itemColumnsSelection");
    
  }
  
  /** プログラムによるノード設定 */
  public void setNodeProgrammatically(Node node) {
    // Any ItemSelectionEvent dispatched while the node is being applied is marked as not manual;
    // the finally block resets the flag even if applyNode throws.
    programmaticNodeSet = true;
    try {
      applyNode(node);
    } finally {
      programmaticNodeSet = false;
    }
  }
  
  /**
   * ノードに対応する項目の表示をセットする。
   * 必要な場合はカラムも変更する。
   * @param node
   */
  protected void applyNode(Node node) {
    // Every call detaches from the previous tree before anything else, so each panel holds at most
    // one listener and one lock on a ClassTree at a time.
    if (log.isTraceEnabled()) log.trace("setNode " + node);
    
    if (classTree != null) {
      // Balances the addListener and lock at the end of the previous non-null applyNode.
      classTree.removeListener(Event2.class, this);
      classTree.unlock();
    }
    
    currentNode = node;
    
    // A null node empties the panel: no tree, no rows, no header, no columns, no duplicate list
    // and no dirty checker; the delegate is kept for the next node.
    if (currentNode == null) {
      classTree = null;
      // テーブル設定し直し
      items = new ClassTree.Item[0];
      table.setHeaderVisible(false);

      // アイテム表示更新
      tableViewer.setItemCount(0);
      if (log.isTraceEnabled()) log.trace("setItemCount 0");
      
      // パス・説明・計数
      pathLabel.setText("　");
      // 重複リストの非表示
      duplicatedSash.setMaximizedControl(customTable.getControl());
      
      // カラム全削除
      for (int i = table.getColumnCount() - 1; i >= 0; i--) {
        // Columns are disposed from the last index down, because disposing one shifts the indices
        // of those after it.
        table.getColumn(i).dispose();
      }
      dirtyChecker = null;
      columnConfig.setDirtyChecker(null);
      return;
    } 

    // The tree is locked for as long as this node is shown and unlocked when another node (or
    // null) is applied.
    classTree = currentNode.getClassTree();
    classTree.addListener(Event2.class, this, "classTreeEvent");
    classTree.lock();

    // 実際のデリゲート切替が行われた場合、カラムクリアとデリゲート設定が必要
    if (switchDelegate(node)) {
      for (int i = table.getColumnCount() - 1; i >= 0; i--) {
        table.getColumn(i).dispose();
      }
      // 既定のカラム設定
      delegate.resetColumns();
      // テーブル設定し直し・更新
      setupTargets();
      refresh();
      // The old binder is detached from the table before a binder from the new delegate is
      // attached.
      if (tableBinder != null) tableBinder.attach(null);
      tableBinder = delegate.createTableBinder();
      tableBinder.attach(table);
    } 
    // デリゲートの変更がないが、テーブルのカラム数がゼロであれば、カラム設定が必要
    else {
      // Same delegate, but an earlier null node may have disposed all columns, in which case they
      // are rebuilt from the delegate.
      if (table.getColumnCount() == 0) {
        delegate.resetColumns();
      }
      setupTargets();
    }
    
    // 重複可能分類か
    if (classTree.ctr_duplicatable) {
      // 重複リスト表示
      duplicatedSash.setMaximizedControl(null);
    } else {
      // 重複リスト非表示
      duplicatedSash.setMaximizedControl(customTable.getControl());
    }
            
    // A fresh dirty checker is made for every applied node, bound to the shell and the new tree,
    // and shared with the column configuration.
    dirtyChecker = new DirtyChecker(getShell(), classTree);
    columnConfig.setDirtyChecker(dirtyChecker);
  }

  @EventHandler    
  public void classTreeEvent(Event2 e) {
    // Three event kinds are handled: a refresh of the current node reloads the rows, a children
    // event that removes the current node or one of its ancestors clears the panel, and an insert
    // into the current node selects the new rows.
    if (log.isTraceEnabled()) log.trace("classTreeEvent " + e);
    
    if (e instanceof NodeRefreshEvent) {
      NodeRefreshEvent event = (NodeRefreshEvent)e;
      
      // 自分と違う時は無視
      if (event.node != currentNode) return;        
      
      // テーブル設定し直し・更新
      setupTargets();
      // setupTargets resets the row count and selection; refresh then redraws the rows so they
      // pick up changed records.
      refresh();
    } 
    // アイテム削除等イベントの場合、現在のノードがその下にあるかチェックし、ある場合は強制的に消去する
    else if (e instanceof ChildrenEvent) {
      ChildrenEvent event = (ChildrenEvent)e;

      // Nothing is shown, so there is nothing to clear.
      if (currentNode == null) return;

      for (Node child : event.nodes) {
        // If the current node is in the event's list or lies below one of its nodes, the panel is
        // cleared programmatically and the loop stops at the first match.
        if (child == currentNode || currentNode.isDescendantOf(child)) {
          setNodeProgrammatically(null);
          return;
        }
      }     
    } 
    else if (e instanceof ItemsInsertedEvent) {
      ItemsInsertedEvent event = (ItemsInsertedEvent)e;
      if (log.isTraceEnabled()) log.trace("ShowItemsEvent");
      
      if (currentNode != event.node) return;
      // For start 3 and count 2 the selection is rows 3..4; a count of 0 would give the empty
      // range 3..2, so it is skipped.
      if (event.count == 0) return;
      // This selects the rows only; the selection handler is not called from here.
      table.setSelection(event.start, event.start + event.count - 1);
    }
  }

  @EventHandler
  public void tableSelectionChanged() {
    if (log.isTraceEnabled()) {
      log.trace("tableSelectionChanged entry " + getCurrentNode().getName());
    }
        
    try {
      // The duplicate list starts cleared and disabled, so it stays empty unless exactly one
      // duplicated item ends up selected.
      duplicatedList.clearItems();
      duplicatedList.setEnabled(false);
      
      // 選択されたスロットから項目一覧
      int[] selections = customTable.getSelectionIndices();
      if (log.isTraceEnabled()) {
        log.trace("selections " + selections.length);
      }
      
      ArrayList<Item> itemList = new ArrayList<>();
      for (int selection: selections) {
        itemList.add(items[selection]);
      }
      // The selected items are sent out with manual set to the opposite of programmaticNodeSet.
      Item[] selectedArray = itemList.toArray(new Item[0]);
      if (log.isTraceEnabled()) {
        log.trace("selected Items " + selectedArray.length);
      }
        
      //「アイテムの選択イベントを他に発行する」
      dispatch(new ItemSelectionEvent(currentNode, selectedArray, !programmaticNodeSet));
  
      // 外部データストアからのデータ取得とその監視・・・指定テーブル選択に伴う選択項目一覧
      Store targetStore = classTree.getTargetStore();
      // One selected item is passed to the target store as a single id and several as a set of
      // ids; an empty selection leaves the store alone.
      if (selectedArray.length == 1) {
        targetStore.select(this, selectedArray[0].id);
      } else if (selectedArray.length > 1) {  
        Set<Long> idSet = new HashSet<>(selectedArray.length);
        for (Item item: selectedArray) idSet.add(item.id);
        targetStore.select(this, idSet);
      }
      // Everything below concerns the duplicate list, which is only filled for a single selection.
      if (selectedArray.length != 1) return;
  
      //...........................................................................
      // 選択が１つだけの場合でその行が重複可能ノードであれば、
      // 同一アイテムを参照する他のノードの一覧を表示させる。
      selectedItem = selectedArray[0];
              
      // アイテムが重複していなければ表示しない
      if (!classTree.isDuplicate(selectedItem)) return;
      
      // 選択アイテムの重複ノードを配列化
      selectedNodes = classTree.findNodesByItemId(selectedItem.id);
              
      // 選択アイテムと重複しているノードをリストテキスト化
      String[] nodePaths = new String[selectedNodes.length];
      for (int i = 0; i < selectedNodes.length; i++) {
        // Each duplicate location is shown as its full node path joined with "＞".
        nodePaths[i] = selectedNodes[i].getFullPath("＞");
      }
      
      // 重複リストグループの中身をセット
      duplicatedList.setEnabled(true);
      // The list's order matches selectedNodes, which is what duplicatedSelection relies on when
      // it maps a list index back to a node.
      duplicatedList.setItems(nodePaths);
  
      // 現在のノードに該当する行を選択する
      for (int i = 0; i < selectedNodes.length; i++) {
        // Highlights the entry for the node this panel is showing, if it appears among the
        // duplicates.
        if (currentNode != selectedNodes[i]) continue;
        duplicatedList.select(i);
        break;
      }      
    } finally {
      if (log.isTraceEnabled()) log.trace("tableSelectionChanged exit");
    }
  }

  /**
   * 重複選択。重複選択した相手を通知
   */
  @EventHandler
  public void duplicatedSelection(ListSelectionEvent e) {
    // e.index selects the node in the order the list was filled, and it is paired with the single
    // selected item as a NodeItemRef.
    dispatch(new NodeItemRef(selectedNodes[e.index], selectedItem));

    duplicatedList.setFocus();
  }
  
  /** テーブルのアイテム数関係セットする */
  protected void setupTargets() {
    
    // 項目取得
    items = currentNode.getItemArray();
    
    
    // ストアデリゲートに項目の一覧をセット
    delegate.setItemArray(items);

    // The delegate now shares the same items array as the panel, so both agree on which row holds
    // which item.
    if (log.isTraceEnabled()) {
      log.trace("setupTargets currentNode:" + currentNode + 
          ", currentDelegate:" + delegate + ", " + items.length);
    }
    
    // テーブル設定し直し
    table.setHeaderVisible(true);
    // Scrolls back to the first row, so a node with fewer rows doesn't open at a stale offset.
    table.setTopIndex(0);
    
    // アイテム表示更新
    tableViewer.setItemCount(items.length);
    if (log.isTraceEnabled()) log.trace("setItemCount " + items.length);
    // The selection is cleared so that stale row indices from the previous node don't map to the
    // wrong items.
    tableViewer.setInput(null);

    // 今ある選択クリア
    tableViewer.setSelection(new StructuredSelection());
    
    // まず左半分のパスと「アイテム数」、「以下全数」を設定
    pathLabel.setText(currentNode.getFullPath("＞") + "　　　　" +
        "アイテム数:" + currentNode.getItemCount() + "    以下全数:" + currentNode.countAllItems());
  }
  
  /** 現在観測している分類ノードを返す */
  public Node getCurrentNode() { return currentNode; }
   
  /** 現在の分類を返す */
  public ClassTree getClassTree() { return classTree; }

  private final void emptyHook() {
  }
  
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // その他
  //
  //////////////////////////////////////////////////////////////////////////////////////

  
  @Override
  public Shell getShell() { return table.getShell(); }

  /**
   * Reads the selection straight from the table and maps each index into items, in the table's
   * selection order.
   */
  public Item[] getSelectedItems() {
    ArrayList<Item> itemList = new ArrayList<>(table.getSelectionCount());
    for (int i: table.getSelectionIndices()) {
      itemList.add(items[i]);
    }
    return itemList.toArray(new Item[0]);
  }

  /** 指定行を選択する */
  public void selectRow(int row) {
    // Out-of-range rows are ignored; with 5 items, row 5 or -1 leaves the selection as it is.
    if (items == null || row < 0 || row >= items.length) return;
    table.setSelection(row);
    tableSelectionChanged();
  }

  /**
   * Linear search by id using equals; only the first matching row is selected, and with no match
   * the selection is unchanged.
   */
  public void selectItemById(Long targetId) {
    if (log.isTraceEnabled()) log.trace("selectTargetId " + targetId);
    for (int i = 0; i < items.length; i++) {
      if (!items[i].id.equals(targetId)) continue;
      table.setSelection(i);
      tableSelectionChanged();
      return;
    }
  }
  
  @EventHandler
  public void itemColumnsSelection(ColumnSelectionEvent e) {
    // A null column list means no change.
    if (e.columns == null) return;
    if (log.isTraceEnabled()) log.trace("itemColumnsSelection " + e);
    
    // Order matters: the delegate takes the new column set first, then the old widget columns are
    // removed, the delegate attaches columns for the new set, and the rows are reset and redrawn.
    delegate.setColumns(e.columns);
    customTable.removeAllColumns();    
    delegate.resetColumns();

    
    setupTargets();
    refresh();
  }
  
  /**
   * The root of a non-duplicating tree is refused outright, unsaved changes are checked next, and
   * an empty selection does nothing.
   */
  public void removeSelectedItems() {
    
    // ルートは通常動かせない。ただし重複分類である場合のみは特別
    if (currentNode.isRoot() && !classTree.ctr_duplicatable) {
      MessageDialogs.showWarning(getShell(), "ユニーク分類のルートアイテムは除去できません");
      return;
    }
    
    // If the dirty checker returns false the removal is abandoned.
    if (!dirtyChecker.checkDirty(null)) return;
    
    ClassTree.Item[] selected = getSelectedItems();
    if (selected.length == 0) return;
      
    StringBuilder builder = new StringBuilder();
    builder.append("これらの " + selected.length + " 個のアイテムを");
    // Only the question text differs between the two kinds of tree; both paths end in the same
    // moveItems call.
    if (classTree.ctr_duplicatable) {
      // 重複分類はこの分類から除去するのみ
      builder.append("除去しますか？");
    } else {
      builder.append("ルートに移動しますか？");
    }
    
    boolean yes = MessageDialogs.askConfirm(getShell(), builder.toString());
    if (!yes) return;
    
    // Selected items go from the current node to the tree's root, with -1 as the position
    // argument.
    classTree.moveItems(getCurrentNode(), selected, classTree.getRoot(), -1);
  }
  
  public void refresh(int row) {
    // This range check runs only when assertions are enabled.
    assert row >= 0 && row < items.length;

    // The element is the Integer row index, matching what the providers cast their elements to.
    tableViewer.refresh(new Integer(row));
  }
  
  public void refresh() {
    if (log.isTraceEnabled()) log.trace("refresh");
    // A call after the table panel is disposed is ignored.
    if (customTable.isDisposed()) return;
    
    tableViewer.refresh();
  }
  
  // //////////////////////////////////////////////////////////////////////////////////////
  //
  // コンテンツ提供
  //
  // //////////////////////////////////////////////////////////////////////////////////////

  protected IContentProvider createContentProvider() { return new ItemContentProvider(); }
   
  /**
   * テーブルが表示を更新するためのデータプロバイダ
   */
  public class ItemContentProvider implements ILazyContentProvider {

    /**
     * Called by the virtual table for each row that needs data; indices past the current item
     * count are ignored.
     */
    @Override
    public void updateElement(int index) {

      if (index >= items.length) return;

      // ブロック単位でアイテムを読み込む
      int rowCount = Math.min(ROW_BLOCK_SIZE - (index % ROW_BLOCK_SIZE), items.length - index);
      delegate.loadItems(index, rowCount);

      // Hands the viewer the row's Integer index as its element, which the label provider then
      // reads.
      tableViewer.replace(new Integer(index), index);
    }

    @Override
    public void dispose() {}

    @Override
    public void inputChanged(Viewer viewer, Object old_object, Object new_object) {}
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // ラベルの提供
  //
  // ///////////////////////////////////////////////////////////////////////////

  protected IBaseLabelProvider createLabelProvider() { return new ItemLabelProvider(); }
  
  /** テーブルに表示項目をセットする */
  public class ItemLabelProvider implements ITableColorProvider, ITableLabelProvider {

    /**
     * One row color provider per label provider, picking the background from the row index alone.
     */
    ColorProvider colorProvider = new RowColorProvider();
   
    /////////////////////////////////////////////////////
    //
    // テキスト
    //
    /////////////////////////////////////////////////////
    
    @Override
    public String getColumnText(Object element, int column) {
      Integer row = (Integer)element;
      // The duplicated flag is true only when the tree allows duplicates and this row's item is
      // duplicated.
      return delegate.getCellText(row, column, classTree.ctr_duplicatable && classTree.isDuplicate(items[row]));
    }

    /////////////////////////////////////////////////////
    //
    // イメージ
    //
    /////////////////////////////////////////////////////
    @Override
    public Image getColumnImage(Object element, int column) {
      Integer row = (Integer)element;
      return delegate.getCellImage(row, column, 
          classTree.ctr_duplicatable && classTree.isDuplicate(items[row]));
    }

    /////////////////////////////////////////////////////
    //
    // 背景色
    // 
    /////////////////////////////////////////////////////   
    @Override
    public Color getBackground(Object element, int columnIndex) {
      return colorProvider.colorAt((Integer)element);
    }

    /////////////////////////////////////////////////////
    //
    // 文字色
    //
    /////////////////////////////////////////////////////
    @Override
    public Color getForeground(Object element, int columnIndex) {
      // Null keeps the table's default text color.
      return null;
    }

    @Override
    public void addListener(ILabelProviderListener listener) { }

    @Override
    public void removeListener(ILabelProviderListener listener) { }

    @Override
    public void dispose() { }

    /**
     * No property change ever requires a relabel.
     */
    @Override
    public boolean isLabelProperty(Object element, String property) { return false; }
  }
  
  // //////////////////////////////////////////////////////////////////////////////////////
  //
  // 出力スロットのデリゲートクラス
  // 
  // //////////////////////////////////////////////////////////////////////////////////////

  /**
   * ファクトリのセット 
   */
  public void setDelegateFactory(DelegateFactory value) {
    // Must be set before a non-null node is applied, since switchDelegate calls the factory
    // without a null check.
    delegateFactory = value;
  }
  
  /**
   * 指定ノードに従いデリゲートをセットする。
   * デリゲートが切り替えられた場合はtrueを返す。
   */
  protected boolean switchDelegate(Node node) {

    // Delegates are compared by identity; returning the current instance keeps the existing
    // columns and binder.
    ItemDelegate newDelegate = delegateFactory.createDelegate(this, node);
    if (newDelegate != delegate) {
      delegate = newDelegate;
      // The back-reference has to be set here, because loadItems and resetColumns read
      // panel.classTree and panel.table.
      delegate.panel = this;
      columnConfig.setDelegate(delegate.getColumnSet());
      return true;
    }
    return false;
  }
  
  /**
   * ストアデリゲート
   * アイテムのデータを読み取り表示するクラス
   */
  public static abstract class ItemDelegate {

    /** アイテム一覧 */
    protected Item[] items;
    
    /** パネル */
    protected ItemTablePanel panel;

    /**
     * The default has no selectable column set; subclasses supply one for the column
     * configuration.
     */
    public VarColumnBase getColumnSet() { return null; }
    
    public void setColumns(VarColArray value) {}

    /**
     * 指定インデックスから始まるnCount個のアイテムをロードする。
     * @param index
     * @param nCount
     */
    protected void loadItems(int index, int nCount) {
      // Only the first item of the block is checked against the cache; if it is missing, all
      // nCount ids are fetched in one getRecords call (index 50, nCount 50 gives items 50..99).
      Item item = items[index];
      Store<? extends Record> targetStore = panel.classTree.getTargetStore();
      // With no target store nothing is loaded.
      if (targetStore == null) return;

      // 先頭アイテムがなければ、後の分も含め取得
      Item idItem = item;
      if (!targetStore.isCached(idItem.id)) {
        Long[] ids = new Long[nCount];
        for (int i = 0; i < ids.length; i++) ids[i] = items[index + i].id;
        
        // 全部読み込む
        targetStore.getRecords((ProgressInfo)null, ids);
        return;
      }
    }
    
    /**
     * Itemアイテム列をセット
     * @param array
     */
    protected void setItemArray(Item[] array) {
      if (log.isTraceEnabled()) log.trace("setItemArray " + array.length);
      // Set from setupTargets with the panel's own array, so both index the same rows.
      items = array;
    }
    
    /**
     * テーブルに対しカラムをアタッチする。
     */
    public void attachTable(Table table) {
      // Subclasses are expected to override this; the base version fails whenever assertions are
      // enabled.
      assert false;
    }

    /**
     * パネルのテーブルにカラムをアタッチする
     */
    protected void resetColumns() {
      // Called on a delegate switch, when the table has no columns, and after a column-set change.
      attachTable(panel.table);
    }

    /** カラムを加える：　0:左づめ, 1:中央, 2:右づめ */
    protected void addColumn(String text, int width, int align) {

      // 指定に対応するスイッチ定数
      int alignSw;
      // 0, 1 and 2 map to left, center and right; any other value is passed through unchanged as
      // the SWT style, so SWT.RIGHT itself also works.
      switch (align) {
        case 0:
          alignSw = SWT.LEFT;
          break;
        case 1:
          alignSw = SWT.CENTER;
          break;
        case 2:
          alignSw = SWT.RIGHT;
          break;
        default:
          alignSw = align;
      }
      
      // Each call appends a column to the right of the panel table's existing ones.
      TableColumn column = new TableColumn(panel.table, alignSw);
      column.setText(text);
      column.setWidth(width);
    }

    /**
     * テキスト取得
     * @param row
     * @param nColumn
     * @return
     */
    public abstract String getCellText(int row, int nColumn, boolean duplicated);
      
    /**
     * イメージ取得
     * @param row
     * @param nColumn
     * @return
     */
    public Image getCellImage(int row, int nColumn, boolean duplicated) { return null; }

    /**
     * カラムをバインダーが使用するためつくる
     */
    public TableBinder createTableBinder() { return new TableBinder(); }
    
    /**
     * Menu action that records which table row the mouse was on, then lets subclasses update their
     * text and enabled state for that row.
     */
    public class RowMenuItem extends ControlAction {

      protected int clickedRow;
      
      public RowMenuItem(String text) { super(text); }

      @Override
      protected void onMouseEvent(MouseEvent e) {
        Table table = (Table)control;

        // Point lookup gives null below the last row, which is stored as -1; otherwise the row's
        // data is its Integer index.
        TableItem item = table.getItem(new Point(e.x, e.y));
        if (item == null) this.clickedRow = -1;
        else this.clickedRow = (Integer)item.getData();

        // Subclasses update themselves here after clickedRow has been set.
        refreshForClickedRow();
      }

      /**
       * サブクラスで、指定行依存状況更新
       */
      protected void refreshForClickedRow() { }
      
    }

    /**
     * 項目削除
     */
    public class RemoveItemAction extends RowMenuItem {

      public RemoveItemAction() {
        super("アイテム除去");
      }

      /**
       * Disabled on the root node or off any row; otherwise the label carries the number of
       * selected items and is enabled if there are any.
       */
      protected void updateTextForRow(int row) {
        if (panel.getCurrentNode().isRoot() || row < 0) {
          setText("アイテム除去");
          setEnabled(false);
        } else {
          Item[] selected = panel.getSelectedItems();
          if (selected.length == 0) {
            setText("アイテム除去");
            setEnabled(false);
          } else {
            setText("アイテム除去 ： " + selected.length + " 個");
            setEnabled(true);
          }
        }
      }

      @Override
      public void run() {
        // With no node shown there is nothing to remove.
        if (panel.getCurrentNode() == null) return;
        panel.removeSelectedItems();
      }
    }

    /**
     * 項目一覧の再表示
     */
    public class RefreshAction extends RowMenuItem {

      public RefreshAction() {
        super("最新の状態に更新");
      }

      @Override
      public void run() {
        // Redraws all rows; the item count is not reloaded.
        panel.refresh();
      }
    }

    /**
     * 項目編集
     */
    public abstract class EditItemAction<T extends Record> extends RowMenuItem {

      protected T editTarget;
      public EditItemAction(String text) { super(text); }
      public EditItemAction(){ super("編集"); }
      
      @Override
      protected void refreshForClickedRow() {
        // The target is cleared first, so clicking off the rows leaves the action disabled with
        // the placeholder text.
        editTarget = null;
        if (clickedRow >= 0) {
          Store<?> targetStore = panel.getClassTree().getTargetStore();
          // The record is looked up in the tree's target store by the id of the clicked row's
          // item.
          editTarget = (T)(targetStore.getRecord(items[clickedRow].id));
        }
        setEnabled(editTarget != null);
        if (editTarget == null) {
          setText("--------");
        } else {
          setText(getEditText(editTarget));
        }
      }

      protected String getEditText(T rightClicked) {
        // Adds the record's string form to the label when one is given.
        if (rightClicked == null) return "編集";
        return "編集：" + rightClicked;
      }
    }
    
      
  }
  
  ///////////////////////////////////////////////////////////////////////////
  //
  // ファクトリ
  //
  ///////////////////////////////////////////////////////////////////////////
  
  /**　デリゲートファクトリ */
  public static abstract class DelegateFactory {
    /**
     * Returning the same instance as the panel's current delegate tells applyNode to keep its
     * columns and binder.
     */
    protected abstract ItemDelegate createDelegate(ItemTablePanel panel, Node node);
  }
  
  public static abstract class CachingDelegateFactory extends DelegateFactory {
    
    /** パネルとデリゲートのマップ。 */
    protected HashMap<ItemTablePanel, ItemDelegate> delegatesByPanel = new HashMap<>();
    
    @Override
    protected ItemDelegate createDelegate(ItemTablePanel panel, ClassTree.Node node) {
      // One delegate per panel, created on first request and reused for every node afterward.
      ItemDelegate delegate = delegatesByPanel.get(panel);
      if (delegate == null) {
        delegate = createNewDelegate();
        delegatesByPanel.put(panel, delegate);
      }
      return delegate;
    }
    
    /**
     * Called once per panel to build that panel's delegate.
     */
    protected abstract ItemDelegate createNewDelegate();
  }
  
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // ドラッグの感知
  //
  //////////////////////////////////////////////////////////////////////////////////////
  
  protected void setupDragAndDrop() {

    // Only a text transfer is registered; the dragged items themselves travel through DragContext.
    Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
    
    // The same table is both drag source and drop target, so items can be dragged within one panel
    // as well as between panels.
    DragSource source = new DragSource(table, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
    source.setTransfer(types);
    source.addDragListener(new ItemDragListener());

    DropTarget dropTarget = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
    dropTarget.setTransfer(types);
    dropTarget.addDropListener(new ItemDropAdapter());
  }
  
  protected class ItemDragListener implements DragSourceListener {

    @Override
    public void dragStart(DragSourceEvent e) {
      if (log.isTraceEnabled()) log.trace("table dragStart ");
      
      // 現在の選択状態取得。
      ClassTree.Item[] selectingItems = getSelectedItems();

      // With nothing selected the drag is cancelled.
      if (selectingItems.length == 0) {
        // 何も選択されていないなら、処理しない
        e.doit = false;
        return;
      }
      // Records this panel and its selected items as the drag source for the drop side to read.
      e.doit = true;
      
      // ドラッグ元パネルと選択アイテムを記録
      DragContext.start(ItemTablePanel.this, selectingItems);
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
      if (log.isTraceEnabled()) log.trace("table dragSetData");
      // The transferred text is not what is dropped; performDrop takes the items from DragContext.
      event.data = "TEST";
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
      if (log.isTraceEnabled()) log.trace("table dragFinished");
      // The drag record is cleared whether or not the drop succeeded, and the table is redrawn.
      DragContext.clear();
      customTable.redraw();
    }
  }
  
  protected class ItemDropAdapter extends ViewerDropAdapter {

    /**
     * Row index under the drop point as recorded by validateDrop, or null when the drop is below
     * the last row.
     */
    protected Integer dropTargetRow;
    protected int dropOperation;
    
    /**
     * Needs tableViewer already assigned, which initialize ensures before setupDragAndDrop.
     */
    protected ItemDropAdapter() { super(ItemTablePanel.this.tableViewer); }
    
    @Override
    public void dragEnter(DropTargetEvent e) {
      // Both entering and changing the operation pass through the same rule in computeDropType.
      e.detail = computeDropType(e.detail);
    }
    
    @Override
    public void dragOperationChanged(DropTargetEvent e) {
      e.detail = computeDropType(e.detail);
    }
    
    /**
     * Within one tree a copy stays a copy only when duplicates are allowed and the source node
     * differs from this one; every other operation becomes a move. Drops from another tree are
     * always copies, and drops in read-only mode, from a non-panel source or onto a non-editable
     * panel are refused.
     */
    protected int computeDropType(int type) {
      if (editorMode) {
        ItemTablePanel panel = getSourcePanel();
        if (panel == null || !isEditable()) type = DND.DROP_NONE;
        else {
          // 同じClassTreeへの
          if (panel.getClassTree() == classTree) {
            // COPY以外は移動
            if (type != DND.DROP_COPY) type = DND.DROP_MOVE;
            // 重複不可、または同一ノードの場合は移動
            if (!classTree.ctr_duplicatable || panel.getCurrentNode() == getCurrentNode()) {
              type = DND.DROP_MOVE;
            }
          } 
          // 違うClassTreeへの場合はコピーのみ
          else type = DND.DROP_COPY;
        }
      } else {
        type = DND.DROP_NONE;
      }
      if (log.isTraceEnabled()) log.trace("dropType " + type);
      return type;
    }
    
    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
      
      if (!editorMode) return false;
      if (!isEditable()) return false;
      // The target is the Integer row element under the cursor, or null past the rows.
      this.dropTargetRow = (Integer)target;
      this.dropOperation = operation;
      
      return true;
    }

    @Override
    public boolean performDrop(Object data) {
      
      if (!editorMode) return false;
      // Unsaved changes are checked before any change to the tree.
      if (!dirtyChecker.checkDirty(null)) return false;
      
      if (log.isTraceEnabled()) log.trace("performDrop");
      
      int targetIndex = 0;
      // A drop below the last row becomes an insert at items.length, after the last item.
      if (dropTargetRow == null) {
        // nullの場合は、最終行の後の挿入に変更。
        targetIndex = items.length;
      } else {
        targetIndex = dropTargetRow;
      }
      
      Node fromNode = getSourcePanel().getCurrentNode();
      // This local shadows the panel's items field; from here on it holds the dragged items.
      Item[] items = (Item[])DragContext.getItems();
      Node toNode = getCurrentNode();
      ClassTree classTree = toNode.getClassTree();

      // もし重複可能分類のルートの場合、移動・コピー不可とする。
      if (classTree.ctr_duplicatable && toNode.isRoot()) {
        MessageDialogs.showWarning(ItemTablePanel.this.getShell(), "重複可能分類のルートには移動・コピーできません");
        return false;
      }
      
      // Any operation other than a move is treated as a copy.
      if (dropOperation == DND.DROP_MOVE) {
        classTree.moveItems(fromNode, items, toNode, targetIndex);
      } else {
        classTree.copyItems(fromNode, items, toNode, targetIndex, false);
      }
      return true;
    }
    
    /**
     * Null when the drag did not come from an item panel, which makes computeDropType refuse the
     * drop.
     */
    protected ItemTablePanel getSourcePanel() {
      Object source = DragContext.source();
      if (source instanceof ItemTablePanel) return (ItemTablePanel)source;
      return null;
    }
    
    protected boolean isSourceSelf() {
      // True only when the drag started in this same panel.
      if (DragContext.source() == ItemTablePanel.this) return true;
      return false;
    }
  }
  
  // ///////////////////////////////////////////////////////////////////////////
  //
  // 読取専用パネル
  //
  // ///////////////////////////////////////////////////////////////////////////
  
  public static class ReadOnlyItemPanel extends ItemTablePanel {
    /**
     * Builds the panel with editing and drops disabled.
     */
    public ReadOnlyItemPanel() { create(false); }
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // 編集可能パネル
  //
  // ///////////////////////////////////////////////////////////////////////////

  public static class EditableItemPanel extends ItemTablePanel {
    /**
     * Builds the panel with editor mode on; actual edits still depend on the tree handler's
     * canEdit.
     */
    public EditableItemPanel() { create(true); }
  }

  /////////////////////////////////////////////////////////
  //
  // 重複選択イベント
  //
  /////////////////////////////////////////////////////////
   
  public static class NodeItemRef {
    /**
     * Dispatched when a duplicate location is picked: the node chosen in the duplicate list and
     * the item selected in the table.
     */
    public ClassTree.Node node;
    public ClassTree.Item item;
    /**
     * The parameter named targetId holds the Item itself, not an id.
     */
    private NodeItemRef(ClassTree.Node node, ClassTree.Item targetId) {
      this.node = node;
      this.item = targetId;
    }
    @Override
    public String toString() { return node + ":" + item; }
  }
  
  /**
   * Dispatched on every selection change in the table, carrying the shown node, the selected items
   * in selection order, and whether the change was manual.
   */
  public static class ItemSelectionEvent {
    
    /**　実際のノード */
    public final ClassTree.Node node;
    
    /** 選択項目 */
    public final ClassTree.Item[] items;
    
    /** マニュアルでの選択 */
    public final boolean manual;
    
    /////////////////////////////////////////////////////
    //
    // プライベートコンストラクタ
    //
    /////////////////////////////////////////////////////
    private ItemSelectionEvent(ClassTree.Node node, ClassTree.Item[] items, boolean manual) {
      this.node = node;
      this.items = items;
      this.manual = manual;
    }
    
    @Override
    public String toString() {
      // Shows only the item count and the manual flag, not the items themselves.
      return "ItemSelectionEvent items:" + items.length + ", manual:" + manual;
    }
    
    
  }

}
