/*
 * Base for records with a name and a reading (name_yomi). Stores built on it return all records
 * sorted by the kana reading comparator. They also build a kana-order tree, map ids to sorted
 * positions, and keep their cache in an OrderedList ordered by ORDER_COMPARATOR. Subclasses supply
 * the root tree node.
 */
package com.cm55.gs.db;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.gs.db.br.PersonView;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.OrderedList;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordList;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 名称と読みを持つ名前表示可能Recordの抽象クラス
 *
 */
public abstract class NamedRecord extends Record implements DefaultValues, PersonView {

  private static final long serialVersionUID = -6520192443743741247L;
  private static final Log log = LogFactory.getLog(NamedRecord.class);

  /**
   * Names default to empty strings rather than null. ORDER_COMPARATOR relies on this when it reads
   * their length.
   */
  @Column(size=40)
  public String name = "";
  @Column(size = 80)
  public String name_yomi = "";

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getNameYomi() {
    return name_yomi;
  }

  public void setNameYomi(String value) {
    this.name_yomi = value;
  }

  /**
   * Returns the reading, not a second name.
   */
  public String getName2() {
    return name_yomi;
  }

  @Override
  public String toString() {
    return name;
  }

  public static abstract class Store<T extends NamedRecord> extends com.cm55.gs.orm.Store<T> {

    public Store(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * リストホルダ
     */
    @Override
    public RecordList<T> getCache() {
      return new OrderedRecordHolder<T>(this);
    }

    /**
     * Returns an empty string for a null id, a failed lookup or a missing record, so callers never
     * get null.
     */
    public String getNameById(Long id) {
      if (id == null)
        return "";
      NamedRecord o = null;
      try {
        o = (NamedRecord) getRecord(id);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      if (o == null)
        return "";
      return o.name;
    }

    /**
     * 五十音順ソート順序のID順序番号マップを生成する。
     */
    public Record.IdOrderComparator getIndexMap() throws SQLException {
      final NamedRecord[] records = getAll();
      return new Record.IdOrderComparator() {
        {
          this.indexById = new HashMap<Long, Integer>(records.length);
          for (int i = 0; i < records.length; i++) {
            indexById.put(records[i].f_id, new Integer(i));
          }
        }
      };

    }

    @SuppressWarnings("unchecked")
    protected T[] querySorted(String where) {
      // A null condition selects every row. The array is then sorted in place by kana reading.
      T[] objects = getWhere(null, where);
      Arrays.sort(objects, KanaCharacters.yomiComparator);
      return objects;
    }

    public T[] getAll()  {
      return querySorted(null);
    }

    /**
     * すべてのレコードに対応する五十音順の木を建てる
     */
    public TreeNodeWrapper buildTree(String rootLabel) {
      return KanaCharacters.buildTree(getAll(), rootLabel);
    }

    /**
     * Each subclass supplies the root node of its own tree.
     */
    public abstract TreeNodeWrapper createRootNode();
    
  }

  private static class OrderedRecordHolder<T extends NamedRecord> extends OrderedList<T> {
    private OrderedRecordHolder(Store<T> store) {
      super(store);
    }

    @Override
    public Comparator<?> createDefaultComparator() {
      return ORDER_COMPARATOR;
    }

    private static Comparator<NamedRecord> ORDER_COMPARATOR = new Comparator<NamedRecord>() {
      // Records with a reading sort before those without, and two records without readings compare
      // by name. Otherwise the order is reading, then name. Equal reading and name with different
      // ids are ordered by id, so distinct records are never reported equal. Example: readings "か" and ""
      // give -1, which puts the first record ahead.
      @Override
      public int compare(NamedRecord y1, NamedRecord y2) {
        int l1 = y1.getNameYomi().length();
        int l2 = y2.getNameYomi().length();
        if (l1 == 0 && l2 == 0) {
          return y1.getName().compareTo(y2.getName());
        } else if (l1 == 0) {
          return 1;
        } else if (l2 == 0) {
          return -1;
        }
        int r = y1.getNameYomi().compareTo(y2.getNameYomi());
        if (r != 0)
          return r;
        r = y1.getName().compareTo(y2.getName());
        if (r != 0)
          return r;
        return y1.getId().compareTo(y2.getId());
      };
    };
  }
}
