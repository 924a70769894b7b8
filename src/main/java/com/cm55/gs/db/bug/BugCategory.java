/*
 * Maps a named bug category row. Its store can return every category sorted by name, which is the
 * same name comparison BugTitleCache uses when ordering titles by category.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/**
 * バグカテゴリ
 */
@Table2(tableName="gs_bug_category",entityType=BugCategory.BugCategoryHome.class,sequence="bgc")
public class BugCategory extends Record {

  @Column(schema="カテゴリ名", size=80) 
  public String bgc_name;
  
  public static class BugCategoryHome extends Store<BugCategory> {
    
    public BugCategoryHome(Session session, TableMapping table) {
      super(session, table);
    }

    public BugCategory[] findAllSorted() {
      // Sorting is done in memory with String.compareTo, so it is case-sensitive and follows
      // UTF-16 code units, and a null name would throw NullPointerException.
      BugCategory[] recs = getAll(null);
      Arrays.sort(recs, new Comparator<BugCategory>() {
        @Override
        public int compare(BugCategory o1, BugCategory o2) {
          return o1.bgc_name.compareTo(o2.bgc_name);
        }
      });
      return recs;
    }
  }
}
