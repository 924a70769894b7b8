/*
 * Audits referential integrity across every mapped table and keeps per-table counts. The
 * constructor builds one Slot per TableMapping, sorted by table name, and check walks them in that
 * order with a progress counter. Slots whose record class is a Record subclass get a full
 * reference scan, and the rest only a row count. Read results through slotCount and getSlot after
 * check returns.
 */
package com.cm55.gs.db.refcheck;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceCheck {


  /**
   * Per-table result row; its counts start at zero and are filled in by check.
   */
  public class Slot implements Comparable<Slot> {

    public TableMapping mapping;

    public int recordCount;

    public int missingCount;

    public int unreferencedCount;

    /**
     * Ids stored in this table whose table number, as decoded by EntityRegistry, differs from this
     * table's own number.
     */
    public int orphanCount;

    private Slot(TableMapping mapping) {
      this.mapping = mapping;
    }

    public boolean isSingle() {
      return Record.class.isAssignableFrom(mapping.getRecordClass());
    }

    @Override
    public int compareTo(Slot that) {
      return this.mapping.getTableName().compareTo(that.mapping.getTableName());
    }

  }

  private static final Logger logger = LoggerFactory.getLogger(ReferenceCheck.class);

  private Session session;

  private Collection<TableMapping> mappings;

  private Slot[] slots;

  public ReferenceCheck(Session session) {
    this.session = session;
    this.mappings = TableMapping.getAllMappings();
    this.slots = new Converter<TableMapping, Slot>(Slot.class) {
      @Override
      public Slot convert(TableMapping mapping) { return new Slot(mapping) ; }
    }.toTypedArray(mappings.toArray(new TableMapping[0]));
    Arrays.sort(slots);
  }

  public int slotCount() {
    return slots.length;
  }

  public Slot getSlot(int row) {
    return slots[row];
  }

  /**
   * テーブルの参照チェックをする
   */
  public void check(ProgressInfo progRoot) {
    // A null progress argument gets a throwaway ProgressInfo, so the scan code never has to test
    // for null.
    if (progRoot == null) progRoot = new ProgressInfo();
    checkAll(progRoot);
    progRoot.done();
  }

  private void checkAll(ProgressInfo progRoot) {
    if (logger.isTraceEnabled()) logger.trace("allReferencedIdsExist");
    ProgressInfo progCounter = progRoot.addChild(null, mappings.size());
    for (Slot slot: slots) {
      progCounter.inc();
      TableMapping mapping = slot.mapping;
      if (slot.isSingle()) {
        checkReferences(slot);
      } else {
        countRecords(slot);
      }
    }
  }

  private void countRecords(Slot slot) {
    slot.recordCount = session.executeUpdate("select count(*) from " + slot.mapping.getTableName());
  }

  private void checkReferences(Slot slot) {

    TableMapping mapping = slot.mapping;
    if (logger.isTraceEnabled()) logger.trace("checkForOne " + mapping.getTableName());
    Store<?> store = (Store<?>)session.getRelated(mapping.getRecordClass());

    // Every id present in this table; both the orphan check and the missing-reference check test
    // against this set.
    Set<Long> allIds = store.idSet();

    // 参照されている外部キーがすべて存在するかどうかをチェック
    Map<TableMapping, Integer> missingMap = new HashMap<TableMapping, Integer>();

    // 全参照キー
    Set<Long> allReferencedIds = new HashSet<Long>();

    EntityRegistry idHandler = InjectorHolder.get(EntityRegistry.class);

    for (Long id: allIds) {
      int tableNumber = idHandler.getTableNumber(id);
      if (tableNumber != mapping.getTableNumber())  {
        slot.orphanCount ++;
      }
    }

    for (TableMapping referer: mapping.getReferredFrom()) {
      for (TableMapping.FieldMapping dbField: referer.getFields()) {
        // Only columns that depend on this record class are scanned; other columns of the
        // referring table point elsewhere.
        if (!dbField.getDependsOn().contains(mapping.getRecordClass())) continue;
        String fieldName = dbField.getColumnName();
        // If a referrer column holds ids 5 and 9 but this table has only 5, that referrer's count
        // becomes 1, and both ids still join allReferencedIds.
        Set<Long> referencedIds = session.querySet("select " + fieldName + " from " + referer.getTableName() + " where " + fieldName + " is not null");
        for (Long referencedId: referencedIds) {
          if (!allIds.contains(referencedId)) {
            Integer count = missingMap.get(referer);
            if (count == null) count = 0;
            missingMap.put(referer, count+1);
            System.err.println("referer:" + referer.getTableName());
          }
          allReferencedIds.add(referencedId);
        }
      }
    }
    Set<Long> notReferenced = new HashSet<Long>(allIds);
    notReferenced.removeAll(allReferencedIds);
    slot.recordCount = allIds.size();
    // This is the number of referring tables with at least one dangling id, not the total of
    // dangling ids.
    slot.missingCount = missingMap.size();
    // Ids never seen in any scanned column: 3 ids with 1 referenced gives 2.
    slot.unreferencedCount = notReferenced.size();
  }
}
