/*
 * Keeps an in-memory list of register sounds, each row holding only a record id and the title read
 * at construction. add appends a row for a record the caller already has and returns the new last
 * index. remove also deletes the database record at once. Full records are fetched from the
 * session each time they are asked for.
 */
package com.cm55.gs.bl.trace;

import com.cm55.gs.db.register.RegisterSound;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class SoundRegisterList {

  private static final Logger log = LoggerFactory.getLogger(SoundRegisterList.class);

  private Session session;

  // 詳細一覧
  private List<SoundRecord> items;

  public SoundRegisterList(Session session) {
    this.session = session;
    items = new ArrayList<SoundRecord>();
    QueryResult qr = session.queryResult(
        "select f_id, rsd_title from gs_regi_sound");
    try {
      while (qr.next()) {
        Long recordId = (Long) qr.getObject(0);
        String title = qr.getString(1);
        items.add(new SoundRecord(recordId, title));
      }
    } finally {
      qr.close();
    }
    
  }


  /** レコードを追加する。*/
  public int add(RegisterSound rec) {
    items.add(new SoundRecord(rec.f_id, rec.rsd_title));
    return items.size()-1;
  }
  
  /** レコードを削除する。即時永続化 */
  public int remove(int row) {
    SoundRecord r = items.remove(row);
    r.delete();
    // Returns the row to select next: the same index, or the one before it when the last row was
    // removed. For example, removing row 2 of 3 returns 1, and removing the only row returns -1.
    if (items.size()<=row) return row-1;
    return row;
  }
  
  /** 詳細一覧の件数を返す。 */
  public int size() {
    return items.size();
  }
  
  /** 指定行の項目を取得する。 */
  public SoundRecord get(int row) {
    return items.get(row);
  }
  
  public class SoundRecord {
    private Long recordId;
    private String title;
    private SoundRecord(Long recordId, String title) {
      this.recordId = recordId;
      this.title = title;
    }
    
    public void setTitle(String title) {
      // Only the cached title changes; the database record is not written here.
      this.title = title;
    }
    
    public String getTitle() {
      return title;
    }
    
    public RegisterSound getRecord() {
      return (RegisterSound) session.getById(recordId);
    }
    
    private void delete() {
      RegisterSound rec = (RegisterSound) session.getById(recordId);
      rec.delete(null);
    }
  }
}
