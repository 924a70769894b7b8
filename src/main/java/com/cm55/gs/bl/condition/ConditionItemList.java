/*
 * Keeps a fixed set of filter items, each turning a condition value into a set of matching record
 * ids, and combines them into one sorted id result. Setting an item's condition reloads that item
 * and its child items. updateItems then brings the ordered item list in line with which items are
 * valid and drops the cached result. getValidIds intersects the ids of every valid item and sorts
 * them by the comparators of sortable items, in list order, caching the array until an item
 * change, a move or a sortable toggle marks it stale. Each change is announced as an ItemEvent
 * through the inherited event bus, and subclasses must call setAllItems before updateItems or
 * getValidIds runs.
 */
package com.cm55.gs.bl.condition;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.usercol.UserColDefTable.UserColBinding;
import com.cm55.gs.db.usercol.UserColumnDefLink;
import com.cm55.gs.db.usercol.UserColumnDefLink.UserColStringStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of condition items
 */
public abstract class ConditionItemList extends EventBus {

  private static final Logger LOG = LoggerFactory.getLogger(ConditionItemList.class);
  /**
   * Used by UserDefItem.load to reach the user-defined column string store.
   */
  public Session session;

  /** A set of all items */
  private Set<Item<?>> allItemSet;

  /** List of items */
  private List<Item<?>> itemList = new ArrayList<>();

  /** Set of ids which are satisfing all items' conditions */
  private Long[] validIds;

  /**
   * False means validIds holds the right ids but in a stale order, so the next getValidIds call
   * re-sorts without recomputing the intersection.
   */
  private boolean idsSorted;

  protected ConditionItemList(Session session) {
    this.session = session;
  }

  /**
   * May be called only once, with a non-null array; duplicate entries collapse in the set.
   */
  protected void setAllItems(Item<?>[] allItems) {
    assert allItemSet == null && allItems != null;
    this.allItemSet = new HashSet<>(Arrays.asList(allItems));
  }

  /**
   * Returns a copy in list order, which is also the priority order of the sort comparators.
   */
  public Item<?>[] getItems() {
    return itemList.toArray(new Item<?>[0]);
  }

  public Item<?>[] getDisplayedItems() {
    List<Item<?>> list = new ArrayList<>();
    for (Item<?> item:itemList) {
      if (item.isVisible()) list.add(item);
    }
    return list.toArray(new Item<?>[0]);
  }

  /**
   * Example: with valid items holding ids {1,2,3} and {2,3,4}, the result is {2,3}, which is then
   * sorted by the sortable items. Items that are not valid, or that have not loaded ids, add no
   * restriction; if no item contributes, the result is an empty array rather than every id.
   */
  public Long[] getValidIds() {

    if (validIds == null) {

      /*
       * まず、結果対象となるIDを取得する。
       * 全てのアイテムにおいて有効とされるIDのセットのintersectとなる。
       */
      Set<Long> resultIdSet = null;
      for (Item<?> item:allItemSet) {
        if (!item.isValid()) continue;
        Set<Long> idSet = item.getIds();
        if (idSet == null) continue;
        // The first contributing item's set is copied, so retainAll never changes an item's own
        // set or map key set.
        if (resultIdSet == null) resultIdSet = new HashSet<>(idSet);
        else resultIdSet.retainAll(idSet);
      }

      // 結果対象IDを配列にする。nullの場合は空配列
      if (resultIdSet != null) validIds = resultIdSet.toArray(new Long[0]);
      else validIds = new Long[0];

      // Zero or one id needs no ordering, so the sort step is skipped.
      if (validIds.length <= 1) return validIds;

      // A freshly computed array comes in hash-set order and must be sorted before it is returned.
      idsSorted = false;

    }

    /*
     * 必要あればソートする
     */
    if (!idsSorted) {
      idsSorted = true;
      sortIds();
    }

    return validIds;
  }

  /**
   * validIdsをソートする
   */
  private void sortIds() {

    List<Comparator<Long>> comparators = new ArrayList<>();
    // 各アイテムについて
    Item<?>[] items = getItems();
    // Items are taken from itemList, not allItemSet, so only valid items take part, and earlier
    // items take priority over later ones.
    for (Item<?> item:items) {
      // ソート可能で比較子を持つ場合は（値を持たないアイテムの比較子はnull）
      if (item.isSortable() && item.getComparator() != null) {
        // 比較子を追加する
        comparators.add(item.getComparator());
      }
    }

    // 比較子が無ければソートしない
    if (comparators.size() == 0) return;

    // ソート実施
    Arrays.sort(validIds, new Comparator<Long>() {

      @Override
      public int compare(Long o1, Long o2) {

        // 比較子のいずれかがエントリの大小を示すようであればその結果を返す。
        for (Comparator<Long> comp:comparators) {
          // The first comparator that finds a difference decides the order, and later comparators
          // only break its ties. Arrays.sort on objects is stable, so pairs that tie on every
          // comparator keep the set's iteration order.
          int result = comp.compare(o1, o2);
          if (result != 0) return result;
        }
        // 比較子の全てが大小が決められないようであれば、ソートしない。
        return 0;
      }
    });
  }

  /**
   * Swaps the item with the one above it; index 0 or an out-of-range index returns false and fires
   * nothing. Only the sort order is invalidated, because the set of ids does not depend on list
   * order.
   */
  public boolean moveUp(int index) {
    if (index <= 0 || index >= itemList.size()) return false;
    Item<?> item = itemList.remove(index);
    itemList.add(index - 1, item);
    idsSorted = false;
    fireEvent(new ItemEvent(true, true, true));
    return true;
  }

  public boolean moveDown(int index) {
    // The last index is rejected because there is nothing below it to swap with.
    if (index < 0 || index >= itemList.size() - 1) return false;
    Item<?> item = itemList.remove(index);
    itemList.add(index + 1, item);
    idsSorted = false;
    fireEvent(new ItemEvent(true, true, true));
    return true;
  }

  /**
   * Items状態変化に伴う処理。
   */
  protected void updateItems() {

    /*
     * itemListとして表現されていないアイテムがあるのでそれを追加する。
     */
    Set<Item<?>> notValid = new HashSet<>(allItemSet);
    // Walks backwards so that removing entry i does not shift entries not yet visited. Items that
    // were already listed keep their relative order, and invalid ones are dropped.
    for (int i = itemList.size() - 1; i >= 0; i--) {
      Item<?> item = itemList.get(i);
      notValid.remove(item);
      if (!item.isValid()) itemList.remove(i);
    }
    // After the loop notValid holds only the items that were not listed; those that are now valid
    // are appended at the end of the list.
    for (Item<?> item:notValid) if (item.isValid()) itemList.add(item);

    // Forces getValidIds to recompute the intersection, because some item's ids or validity may
    // have changed.
    validIds = null;
    ConditionItemList.this.fireEvent(new ItemEvent(true, true, true));
  }

  /**
   * The three flags say what changed. Moves and item updates set all three, setVisible sets only
   * displayChanged, and setSortable sets only resultChanged.
   */
  public class ItemEvent {
    public final boolean valueChanged;
    public final boolean displayChanged;
    public final boolean resultChanged;

    /**
     * 
     * @param valueChanged Itemの状態が変化した場合はtrue
     * @param displayChanged Itemの表示が変更された場合はtrue
     */
    private ItemEvent(boolean valueChanged, boolean displayChanged, boolean resultChanged) {
      this.valueChanged = valueChanged;
      this.displayChanged = displayChanged;
      this.resultChanged = resultChanged;
    }

    public ConditionItemList getList() {
      return ConditionItemList.this;
    }

    @Override
    public String toString() {
      return "Event " + valueChanged + ", " + displayChanged + ", " + resultChanged;
    }
  }

  /**
   * Events go to the EventBus subscribers through dispatch; the trace message is built only when
   * tracing is on.
   */
  private void fireEvent(ItemEvent e) {
    if (LOG.isTraceEnabled()) LOG.trace("fireEvent " + e);
    dispatch(e);
  }

  /**
   * A condition item
   * 
   * @param C 条件値の型
   */
  public abstract class Item<C> {
    /**
     * A child item is valid only while its parent is, and it is reloaded whenever the parent
     * refreshes.
     */
    protected Item<?> parentItem;
    protected List<Item<?>> childItems;
    protected C condition;

    public abstract String getName();

    public abstract String getDisplayText();

    protected Item() {}

    /**
     * Registers this item as a child of the parent, so the parent must be non-null or the call
     * throws a NullPointerException.
     */
    protected Item(Item<?> parentItem) {
      this.parentItem = parentItem;
      this.parentItem.addChild(this);
    }

    private void addChild(Item<?> child) {
      if (childItems == null) childItems = new ArrayList<>();
      childItems.add(child);
    }

    /**
     * The cast is unchecked, so the caller's expected type must match the parent's condition type.
     */
    protected <T> T getParentCondition() {
      return (T) parentItem.getCondition();
    }

    public C getCondition() {
      return condition;
    }

    /**
     * 条件値設定
     */
    public final void setCondition(C cond) {
      // Order matters: refresh loads the new ids before updateItems recomputes list membership and
      // clears the cached result.
      this.condition = cond;
      refresh();
      updateItems();
    }

    /**
     * Null stands for no condition. Validity is checked recursively up through every parent.
     */
    public boolean isValid() {
      if (condition == null) return false;
      if (parentItem != null) return parentItem.isValid();
      return true;
    }

    public abstract boolean isLoadable();

    public abstract int size();

    public abstract Set<Long> getIds();

    /**
     * Loads when valid and clears when not, then recurses into the children, which check their own
     * validity against this item's new state.
     */
    public void refresh() {

      if (LOG.isTraceEnabled()) LOG.trace("AItem#refresh");
      if (isValid()) {
        if (LOG.isTraceEnabled()) LOG.trace(" loading");
        load();
      } else {
        if (LOG.isTraceEnabled()) LOG.trace(" clearing");
        clear();
      }

      if (childItems == null) return;
      for (Item<?> item:childItems) item.refresh();
    }

    /**
     * 有効な条件に従ってアイテムの状態を最新の内容とする
     */
    protected abstract void load();

    @Override
    public String toString() {
      return getName() + " " + condition;
    }

    protected abstract void clear();

    /**
     * Null means the item cannot order results, and sortIds skips it even when it is marked
     * sortable.
     */
    public Comparator<Long> getComparator() {
      return null;
    }

    private boolean display = true;

    public boolean isVisible() {
      return display;
    }

    /**
     * Only display changes, so itemList and the results are left alone and listeners get a
     * display-only event.
     */
    public void setVisible(boolean value) {
      if (display == value) return;
      this.display = value;
      ConditionItemList.this.fireEvent(new ItemEvent(false, true, false));
    }

    private boolean sortable;

    public boolean isSortable() {
      return sortable;
    }

    /**
     * Toggling sortability changes which comparators sortIds uses, so only the sort order is
     * invalidated.
     */
    public void setSortable(boolean value) {
      if (sortable == value) return;
      this.sortable = value;
      idsSorted = false;
      ConditionItemList.this.fireEvent(new ItemEvent(false, false, true));
    }
  }

  /**
   * Base for items whose result is only a set of ids and gives no ordering.
   */
  public abstract class SetItem<C> extends Item<C> {
    protected Set<Long> ids;

    protected SetItem() {}

    protected SetItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public boolean isLoadable() {
      return true;
    }

    /**
     * Assumes the item is loaded; after clear, ids is null.
     */
    @Override
    public int size() {
      return ids.size();
    }

    @Override
    public Set<Long> getIds() {
      if (ids == null) return null;
      return ids;
    }

    @Override
    protected void clear() {
      ids = null;
    }
  }

  /**
   * The condition itself chooses which label is shown.
   */
  public abstract class BooleanItem extends SetItem<Boolean> {

    public final String title;
    public final String falseLabel;
    public final String trueLabel;

    public BooleanItem(String title, String falseStr, String trueStr) {
      this.title = title;
      this.falseLabel = falseStr;
      this.trueLabel = trueStr;
    }

    @Override
    public String getName() {
      return title;
    }

    @Override
    public String getDisplayText() {
      // Relies on a non-null condition, since unboxing null would throw.
      if (condition) return trueLabel;
      return falseLabel;
    }

    @Override
    public boolean isValid() {
      if (super.isValid() && condition != null) return true;
      return false;
    }

  }

  public abstract class DateSpanItem extends SetItem<DateSpan> {

    protected DateSpanItem() {}

    protected DateSpanItem(Item<?> parentItem) {
      super(parentItem);
    }

    /**
     * super.isValid returns false for a null condition first, so isOpen is called only on a
     * non-null span. An open span counts as no condition.
     */
    @Override
    public boolean isValid() {
      if (super.isValid() && !condition.isOpen()) return true;
      return false;
    }
  }

  /**
   * The condition pairs a column definition with a value, and load finds the ids whose value in
   * that column matches.
   */
  public class UserDefItem extends SetItem<UserColBinding> {

    public UserDefItem() {}

    @Override
    public boolean isValid() {
      return super.isValid();
    }

    @Override
    public String getName() {
      return "ユーザ定義列";
    }

    @Override
    public String getDisplayText() {
      if (!isValid()) return "";
      return condition.def.ucd_title + "：" + condition.value;
    }

    @Override
    protected void load() {
      // The related store is looked up from the session on each load and cast to the string store
      // type.
      UserColStringStore strStore = (UserColStringStore) session.getRelated(UserColumnDefLink.class);
      ids = strStore.findTargetIds(condition.def.f_id, condition.value);
    }
  }

  /**
   * Maps each matching id to a comparable value. The keys give the id set and the values give the
   * sort order.
   */
  public abstract class MapItem<C, T extends Comparable<T>> extends Item<C> {
    protected Map<Long, T> valueMap;

    protected MapItem() {}

    protected MapItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public boolean isLoadable() {
      return true;
    }

    @Override
    public int size() {
      return valueMap.size();
    }

    /**
     * Returns the live key set, which getValidIds copies before changing.
     */
    @Override
    public Set<Long> getIds() {
      if (valueMap == null) return null;
      return valueMap.keySet();
    }

    @Override
    protected void clear() {
      if (LOG.isTraceEnabled()) LOG.trace("MapItem#clear");
      valueMap = null;
    }

    /**
     * An id missing from the map gives the text "null", because string concatenation turns a null
     * value into that text.
     */
    public String getValueText(Long id) {
      return valueMap.get(id) + "";
    }

    public Comparator<Long> getComparator() {
      return new Comparator<Long>() {

        @Override
        public int compare(Long o1, Long o2) {
          T a = valueMap.get(o1);
          T b = valueMap.get(o2);
          // If either id has no value, the pair is treated as equal, leaving the decision to the
          // next comparator.
          if (a == null | b == null) return 0;
          return a.compareTo(b);
        }
      };
    }
  }

  /**
   * The condition is an explicit id list, and each id's position in that list becomes its sort
   * value.
   */
  public abstract class ListItem extends MapItem<List<Long>, Integer> {

    public ListItem() {}

    @Override
    public String getDisplayText() {
      return condition.size() + "";
    }

    @Override
    public boolean isValid() {
      if (super.isValid() && condition != null) return true;
      return false;
    }

    @Override
    protected void load() {
      // Example: the list [7,3,9] maps 7 to 0, 3 to 1 and 9 to 2, so sorting by this item restores
      // the list order. For a duplicate id, its later position wins.
      valueMap = new HashMap<>(condition.size());
      int order = 0;
      for (Long id:condition) valueMap.put(id, order++);
    }

  }

  public abstract class IndexedItem<T extends Comparable<T>> extends MapItem<Integer, T> {

    protected IndexedItem() {}

    protected IndexedItem(Item<?> parentItem) {
      super(parentItem);
    }

  }

  public abstract class IntSpanItem<T extends Comparable<T>> extends MapItem<IntSpan, T> {

    protected IntSpanItem() {}

    protected IntSpanItem(Item<?> parentItem) {
      super(parentItem);
    }

    /**
     * Like DateSpanItem, an open integer span is treated as no condition.
     */
    @Override
    public boolean isValid() {
      if (super.isValid() && !condition.isOpen()) return true;
      return false;
    }

  }

 public abstract class SpanMapItem<T extends Comparable<T>> extends MapItem<DateSpan, T> {

    protected SpanMapItem() {}

    protected SpanMapItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public boolean isValid() {
      // The null check keeps the trace message from calling isOpen on a missing condition.
      if (LOG.isTraceEnabled()) LOG.trace("DateSpanItem.conditionValid " + condition + (condition != null ? condition.isOpen() : false));
      if (super.isValid() && !condition.isOpen()) return true;
      return false;
    }
  }



  /**
   * The condition is a tree node. It matches the ids of that node and all of its descendants,
   * ordered by tree position.
   */
  public class NodeItem extends MapItem<Node, Integer> {

    private String name;

    public NodeItem(String name) {
      this.name = name;
    }

    public void setName(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    /**
     * A child NodeItem gets no name here, so getName returns null until setName is called.
     */
    protected NodeItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getDisplayText() {
      return condition.getFullPath("＞");
    }

    @Override
    protected void load() {
      // The anonymous object holds a running counter shared across the recursion.
      valueMap = new HashMap<>();
      // ノードとその子孫のIDを深さ優先で順番付けする
      new Object() {

        int order;

        // Numbers the ids in pre-order, with a node's own ids before its children's. Example: a
        // root with ids [1,2] and a child with [3] gives 1 to 0, 2 to 1 and 3 to 2. An id repeated
        // deeper in the tree keeps the later number.
        protected void collect(Node node) {
          for (Long id:node.getItemIds()) valueMap.put(id, order++);
          for (Node child:node.children())
            collect(child);
        };
      }.collect(condition);
    }

  }

}
