/*
 * Maps one bug title row: its category foreign key, a start date, an optional end date, the title
 * text, and status, rank and kind. The last three are kept as enum ordinals behind typed getters
 * and setters, and a new title starts open, mid rank and external. The nested store builds an AND
 * filter from whichever criteria are given and loads the matching rows. deleteDetails removes a
 * title's detail rows before removing the title itself.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * バグ標題
 */
@Table2(tableName="gs_bug_title", entityType=BugTitle.BugTitleStore.class, sequence="bgt")
public class BugTitle extends Record {
  
  @Column(fk=BugCategory.class) 
  public Long bgt_category_id;
  
  @Column(schema="開始日") 
  public EDate bgt_start_date;

  @Column(schema="終了日", nullable=true)
  public EDate bgt_end_date;
  
  @Column(schema="タイトル", size=200) 
  public String bgt_title;
  
  @Column(schema="ステータス")
  public int bgt_status = BugStatus.OPEN.ordinal();
  /**
   * Indexes values() by the stored ordinal, so a number outside 0..2 throws
   * ArrayIndexOutOfBoundsException, and reordering the enum constants changes what existing rows
   * mean.
   */
  public BugStatus getStatus() {
    return BugStatus.values()[bgt_status];
  }
  public void setStatus(BugStatus value) {
    bgt_status = value.ordinal();
  }
  
  @Column(schema="バグランク")
  public int bgt_rank = BugRank.MID.ordinal();
  public BugRank getRank() {
    return BugRank.values()[bgt_rank];
  }
  public void setRank(BugRank value) {
    bgt_rank = value.ordinal();
  }
  
  @Column(schema="バグ種類")
  public int bgt_kind = BugKind.EXTERNAL.ordinal();
  public BugKind getKind() {
    return BugKind.values()[bgt_kind];
  }
  public void setKind(BugKind value) {
    bgt_kind = value.ordinal();
  }
  
  public BugCategory getCategory() {
    return (BugCategory) getSession().getById(bgt_category_id);
  }
  
  /** 詳細を削除してから、このタイトル自体を削除する */
  public void deleteDetails() {
    // Detail rows are deleted first because they point at this title through bgd_title_id; the
    // title row goes only after them.
    getSession().queryInt("delete from gs_bug_detail where bgd_title_id="+f_id);
    delete(null);
  }
  
  public static class BugTitleStore extends Store<BugTitle> {
    
    public BugTitleStore(Session session, TableMapping entityTable) {
      super(session, entityTable);
    }
    
    public BugTitle[] findTitles(
      BugCategory category, BugStatus status, BugKind kind, BugRank rank
    ) {
      Session.Where where = new Session.Where();
      // Each non-null criterion adds one AND term, and a null one adds nothing; with only status
      // COMPLETED given, the filter is just bgt_status=1.
      if (category != null) where.andWhere("bgt_category_id="+category.f_id);
      if (status != null) where.andWhere("bgt_status="+status.ordinal());
      if (kind != null) where.andWhere("bgt_kind="+kind.ordinal());
      if (rank != null) where.andWhere("bgt_rank="+rank.ordinal());
      return getWhere(null, where.getContent());
    }
    
  }
}
