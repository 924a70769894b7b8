/*
 * Maps a bug detail row, which holds free-length detail text linked to one bug title through
 * bgd_title_id. The nested store looks up a title's detail by that id, and BugTitle.deleteDetails
 * removes these rows by the same column.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * バグ詳細
 */
@Table2(tableName="gs_bug_detail",entityType=BugDetail.BugDetailHome.class,sequence="bgd")
public class BugDetail extends Record {

  @Column(fk=BugTitle.class) 
  public Long bgd_title_id;

  @Column(schema="詳細文字列", size=0)
  public String bgd_detail;
  
  public static class BugDetailHome extends Store<BugDetail> {
    
    public BugDetailHome(Session ds, TableMapping table) {
      super(ds, table);
    }
 
    /**
     * The id is concatenated into the condition, so a null titleId yields the text
     * bgd_title_id=null.
     */
    public BugDetail findByTitleId(Long titleId) {
      return findOne("bgd_title_id="+titleId);
    }

  }
}
