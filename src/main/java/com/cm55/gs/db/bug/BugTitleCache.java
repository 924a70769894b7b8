/*
 * Holds the bug titles that match the current category, status, kind and rank filters. They are
 * loaded lazily from the session's BugTitle store on the first size or getTitle call. Every
 * setter, including the category-order flag, drops the cached array, so the next read reloads with
 * the new settings. By default only open titles are included and the other criteria are
 * unfiltered.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Session;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * バグタイトル・キャッシュ
 */
public class BugTitleCache {
  private static final Log log = LogFactory.getLog(BugTitleCache.class);

  
  /** セッション */
  protected Session session;
  
  /** カテゴリ */
  protected BugCategory category ;
  
  /** 種類 */
  protected BugKind kind = null;
  
  /** ステータス */
  protected BugStatus status = BugStatus.OPEN;
  
  /** ランク */
  protected BugRank rank = null;
  
  /** カテゴリ順 */
  protected boolean byCategory;
  
  /** キャッシュされたデータ */
  protected BugTitle[] titles;
  
  public BugTitleCache(Session session) {
    this.session = session;
  }
  
  public boolean isByCategory() {
    return byCategory;
  }
  
  /**
   * Only the sort order changes here, but the reset forces a reload so that the new order is
   * applied.
   */
  public void setByCategory(boolean flag) {
    byCategory = flag;
    reset();
  }
  
  /**
   * カテゴリを得る。
   * 
   * @return カテゴリ
   */
  public BugCategory getCategory() {
    return category;
  }
  
  /**
   * カテゴリを設定する。
   * 
   * @param cat カテゴリ
   */
  public void setCategory(BugCategory cat) {
    if (log.isTraceEnabled()) log.trace("setCategory "+cat);
    category = cat;
    reset();
  }
  
  public BugStatus getStatus() {
    return status;
  }
  
  public void setStatus(BugStatus status) {
    if (log.isTraceEnabled()) log.trace("setStatus "+status);
    this.status = status;
    reset();
  }
  
  public BugKind getKind() {
    return kind;
  }
  
  public void setKind(BugKind kind) {
    this.kind = kind;
    reset();
  }
  
  /** ランクを得る */
  public BugRank getRank() {
    return rank;
  }
  
  /** ランクを設定する */
  public void setRank(BugRank rank) {
    this.rank = rank;
    reset();
  }
  
  /**
   * サイズを得る。
   *
   * @return タイトル数
   */
  public int size() {
    ensureLoaded();
    return titles.length;
  }
  
  /**
   * タイトルを得る。
   * 
   * @param index インデックス
   * @return タイトル
   */
  public BugTitle getTitle(int index) {
    ensureLoaded();
    // The index must be within 0..size()-1, and titles come in the order chosen when they were
    // loaded.
    return titles[index];
  }
  
  /**
   * フィルタが変更されたときののデータ再ロードに備えて、タイトルデータを
   * リセットする。
   */
  public void reset() {
    titles = null;
  }
  
  /**
   * データがロードされていなければ、ロードする。
   */
  protected void ensureLoaded() {
    // A non-null array means no filter or order setting has changed since the last load, because
    // reset is the only place that sets it to null.
    if (titles != null) return;
    if (log.isTraceEnabled()) log.trace("ensure");

    BugTitle.BugTitleStore store = (BugTitle.BugTitleStore) session.getRelated(BugTitle.class);
    titles = store.findTitles(category, status, kind, rank);
    
    Comparator<BugTitle> comparator;
    // Category order compares category names, and every comparison calls getCategory, which looks
    // each title's category up through the session.
    if (byCategory) {
      comparator = new Comparator<BugTitle>() {
        @Override
        public int compare(BugTitle o1, BugTitle o2) {
          return o1.getCategory().bgc_name.compareTo(o2.getCategory().bgc_name);
        }
      };
    } else if (status == BugStatus.OPEN) {
      // Open titles sort by oldest start date first, with ties broken by id; two titles started
      // the same day with ids 5 and 9 come out as 5, then 9.
      comparator = new Comparator<BugTitle>() {
        @Override
        public int compare(BugTitle o1, BugTitle o2) {
          int r;
          r = o1.bgt_start_date.compareTo(o2.bgt_start_date);
          if (r != 0) return r;
          return Long.signum(o1.f_id - o2.f_id);
        }
      };
    } else {
      // Any other status, including null for all statuses, sorts by end date and then by id.
      // Titles without an end date come after those with one.
      comparator = new Comparator<BugTitle>() {
        @Override
        public int compare(BugTitle o1, BugTitle o2) {
          int r;
          
          if (o1.bgt_end_date ==null || o2.bgt_end_date == null)
            r = (o1.bgt_end_date == null ? 1 : 0) - (o2.bgt_end_date == null ? 1 : 0);
          else
            r = o1.bgt_end_date.compareTo(o2.bgt_end_date);
          if (r != 0) return r;          
          return Long.signum(o1.f_id - o2.f_id);
        }
      };
    }
    
    Arrays.sort(titles, comparator);
  }
}
