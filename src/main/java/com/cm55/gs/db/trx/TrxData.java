/*
 * Accumulates at most one pending operation per record id, folding successive insert, update and
 * delete calls into their net effect. A delete after an insert drops the record, a delete after an
 * update becomes a delete, and an update after an insert or update changes nothing. TrxData keeps
 * cells in a list in first-registration order and finds them by linear search. TrxDataBuilder
 * applies the same folding with a hash map and an insertion counter, and its build sorts by that
 * counter to recover the order. merge replays another instance's cells in order through these
 * rules.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.OperationType;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Persistent
public class TrxData implements Serializable, Iterable<TrxData.TrxCell> {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(TrxData.class);
  
  private static EntityRegistry entityRegistry = InjectorHolder.get(EntityRegistry.class);
  
  /**
   * These codes index describeCounts's array and are mapped through OperationType.values() in
   * getOperationType, so the two orders must agree.
   */
  public static final int
    INSERT = 0,
    UPDATE = 1,
    DELETE = 2;

  @Persistent
  static public class TrxCell implements Serializable {
    private static final long serialVersionUID = 1L;
    public int    operation;
    public final  Long   recordId;
    /**
     * Registration order, used only by TrxDataBuilder.build. It is -1 for cells made by TrxData
     * itself and is not serialized.
     */
    transient private int    index;
    private TrxCell(int operation, Long recordId) {this(operation, recordId, -1);}
    private TrxCell(int operation, Long recordId, int index) {
      this.operation = operation; this.recordId = recordId; this.index = index;
    }
    public OperationType getOperationType() {return OperationType.values()[operation];}
    /**
     * Equality and hash use operation and record id only, not index.
     */
    @Override public int hashCode() {return operation + recordId.hashCode();}
    @Override public boolean equals(Object o) {
      if (!(o instanceof TrxCell)) return false;
      TrxCell that = (TrxCell)o;
      if (operation != that.operation) return false;
      if (!recordId.equals(that.recordId)) return false;
      return true;
    }
  }

  private List<TrxCell> cellList = new ArrayList<TrxCell>();

  public TrxData() {}

  /** 複数のTrxDataを古い順にマージして一つにする */
  public static class Builder {
    /**
     * Cells are replayed in the order merge is called, so older data must be merged first for
     * later operations to fold over it.
     */
    private final TrxData data = new TrxData();

    public void merge(TrxData that) {
      data.merge(that);
    }

    public TrxData build() {
      return data;
    }
  }

  public Iterator<TrxCell> iterator() {
    return cellList.iterator();
  }

  private TrxData(List<TrxCell> cellList) {this.cellList = cellList;}

  public synchronized String describeCounts() {
    int[] count = new int[3];
    for (TrxCell op: cellList) {
      // Operation codes 0 to 2 index the counts directly.
      count[op.operation]++;
    }
    StringBuilder buf = new StringBuilder();
    buf.append("挿入数：" + count[INSERT]);
    buf.append("、更新数：" + count[UPDATE]);
    buf.append("、削除数：" + count[DELETE]);
    return buf.toString();
  }

  public synchronized int size() {
    return cellList.size();
  }

  public synchronized boolean isEmpty() {
    if (cellList.size() == 0) return true; else return false;
  }

  public synchronized void insert(Long recordId) {
    if (logger.isTraceEnabled()) logger.trace("insert " + recordId + ", " + entityRegistry.getEntityClass(recordId).getSimpleName());
    // An id already present must not be inserted again, and the assertion checks this.
    int index = indexOf(recordId);
    if (index < 0) {
      cellList.add(new TrxCell(INSERT, recordId));
    } else {
      assert false;
    }
  }

  public synchronized void update(Long recordId) {
    if (logger.isTraceEnabled()) logger.trace("update " + recordId);
    int index = indexOf(recordId);
    if (index < 0) {
      cellList.add(new TrxCell(UPDATE, recordId));
      if (logger.isTraceEnabled()) logger.trace("   add");
      return;
    } else {
      TrxCell current = cellList.get(index);
      // A pending insert or update already covers this update. An update after a pending delete is
      // not allowed.
      switch (current.operation) {
      case INSERT:
      case UPDATE:
        if (logger.isTraceEnabled()) logger.trace("  ignore");
        return;
      case DELETE:
      default: assert false; return;
      }
    }
  }

  public synchronized void delete(Long recordId) {
    if (logger.isTraceEnabled()) logger.trace("delete " + recordId);
    int index = indexOf(recordId);
    if (index < 0) {
      cellList.add(new TrxCell(DELETE, recordId));
      return;
    } else {
      TrxCell current = cellList.get(index);
      // Insert then delete cancels out, so the cell is removed. Update then delete keeps the
      // cell's position but turns it into a delete. A repeated delete changes nothing.
      switch (current.operation) {
      case INSERT:
        cellList.remove(index);
        return;
      case UPDATE:
        cellList.get(index).operation = DELETE;
        return;
      case DELETE:
        return;
      default:
        System.out.println(recordId + ", " + entityRegistry.describeRecord(recordId));
        Thread.dumpStack();
        assert false; return;
      }
    }
  }

  /**
   * Drops the record's cell whatever its operation, and returns false when there is none.
   */
  public synchronized boolean remove(Long recordId) {
    int index = indexOf(recordId);
    if (index < 0) return false;
    cellList.remove(index);
    return true;
  }

  public synchronized void merge(TrxData that) {
    assert that != null;
    if (that.isEmpty()) return;
    // Runs under this instance's lock. The insert, update and delete calls re-enter that lock,
    // which Java monitors allow.
    for (TrxCell op: that.cellList) {
      switch (op.operation) {
      case INSERT: insert(op.recordId); break;
      case UPDATE: update(op.recordId); break;
      case DELETE: delete(op.recordId); break;
      default: assert false; break;
      }
    }
  }

  public synchronized TrxCell getCell(Long recordId) {
    int index = indexOf(recordId);
    if (index < 0) return null;
    return cellList.get(index);
  }

  public synchronized void clear() {
    // A new list replaces the old one, so an iterator obtained earlier keeps walking the old
    // cells.
    cellList = new ArrayList<TrxCell>();
  }

  /**
   * A linear scan, so each insert, update and delete costs time proportional to the number of
   * cells.
   */
  private synchronized int indexOf(Long recordId) {
    for (int i = 0 ; i < cellList.size(); i++) {
      if (cellList.get(i).recordId.equals(recordId)) return i;
    }
    return -1;
  }

  @Override
  public int hashCode() {
    // Summing cell hashes ignores order while equals compares cells position by position. Equal
    // instances still get equal hashes.
    int code = 0;
    for (TrxCell o: cellList) code += o.hashCode();
    return code;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TrxData)) return false;
    TrxData that = (TrxData)o;
    if (this.cellList.size() != that.cellList.size()) return false;
    for (int i = 0; i < cellList.size(); i++) {
      if (!this.cellList.get(i).equals(that.cellList.get(i))) return false;
    }
    return true;
  }

  static public class TrxDataBuilder {

    private int counter = 0;

    /**
     * Keyed by record id so lookups avoid a list scan. counter gives each new cell its
     * registration index.
     */
    private Map<Long, TrxCell> cells = new HashMap<Long, TrxCell>();

    public TrxDataBuilder() {

    }

    public synchronized TrxData build() {
      List<TrxCell> cellList = new ArrayList<TrxCell>(cells.values());
      // 登録順に並べる
      Collections.sort(cellList, new Comparator<TrxCell>() {
        // The map's iteration order is unrelated to registration, so sorting by index restores
        // first-registration order.
        public int compare(TrxCell op1, TrxCell op2) {
          return op1.index - op2.index;
        }
      });
      // The built TrxData holds the same cell objects as this builder's map. A later delete on the
      // builder that turns an update into a delete therefore also changes the built data.
      return new TrxData(cellList);
    }

    public void merge(TrxData that) {
      if (that.isEmpty()) return;
      for (TrxCell op: that.cellList) {
        switch (op.operation) {
        case INSERT: insert(op.recordId); break;
        case UPDATE: update(op.recordId); break;
        case DELETE: delete(op.recordId); break;
        default: assert false; break;
        }
      }
    }

    public synchronized void insert(Long recordId) {
      TrxCell operation = cells.get(recordId);
      if (operation == null) {
        cells.put(recordId, new TrxCell(INSERT, recordId, counter++));
      } else {
        assert false;
      }
    }

    public synchronized void update(Long recordId) {
      TrxCell operation = cells.get(recordId);
      if (operation == null) {
        cells.put(recordId, new TrxCell(UPDATE, recordId, counter++));
        return;
      }
      switch (operation.operation) {
      case INSERT:
      case UPDATE:
        return;
      case DELETE:
      default: assert false; return;
      }
    }

    public synchronized void delete(Long recordId) {
      TrxCell operation = cells.get(recordId);
      if (operation == null) {
        cells.put(recordId, new TrxCell(DELETE, recordId, counter++));
        return;
      }
      switch (operation.operation) {
      case INSERT:
        // Removing an inserted cell leaves a gap in the indices, which does not affect the sort in
        // build.
        cells.remove(recordId);
        return;
      case UPDATE:
        // Changed in place, so the cell keeps its original registration index.
        operation.operation = DELETE;
        return;
      case DELETE:
        return;
      default:
        System.out.println(recordId + ", " + entityRegistry.describeRecord(recordId));
        Thread.dumpStack();
        assert false; return;
      }
    }
  }

}
