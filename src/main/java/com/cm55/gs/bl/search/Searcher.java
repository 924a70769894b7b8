/*
 * Base for record searches: a subclass supplies findIds, and search stores the returned ID set,
 * copies it into an array for row access, and dispatches a SearchResult on the EventBus. The
 * constructor registers recordDeleted on the record type's Store, so a deletion shrinks the held
 * result and sends a new event. IndexSearch wraps the name-index lookup for a fixed list of table
 * numbers, and subclasses override foundSetToIds when hits from several tables must be mapped to
 * one kind of ID. extractDigits turns typed input into a digit string for identification-number
 * lookups.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.orm.DeletedEvent;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.furigana.HankakuConverter;

import java.util.HashSet;
import java.util.Set;

/**
 * 検索クラス
 * <p>識別番号による検索、名前検索等を行う。
 */
public abstract class Searcher<T extends Record> extends EventBus {
  private final static Logger LOG2 = LoggerFactory.getLogger(Searcher.class);

  // セッション
  protected Session session;

  // レコード型
  private Class<T> recordType;
  // レコードテーブル
  private Store<T> recordTable;

  // 結果
  private Set<Long> resultIds;

  /**
   * Starts empty so getResultCount and getRecord work before any search; counts and row lookups
   * read this array, while resultIds is kept for deletion handling.
   */
  private Long[] resultIdArray = new Long[0];

  /**
   * @param session アクセスしたいセッション
   * @param recordClass 検索対象のレコード型
   */
  protected Searcher(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordType = recordClass;
    // The Store found for recordClass is the one whose deletion events this searcher listens to.
    this.recordTable = (Store) session.getRelated(recordClass);

    // リスナー。recordTableで削除イベントが発生したらrecordDeletedが呼び出される。
    recordTable.addListener(DeletedEvent.class, this, "recordDeleted");
  }

  /** 検索する。progressがnullだったら勝手に作成される。 */
  public void search(ProgressInfo progRoot, String text) {
    if (LOG2.isTraceEnabled())
      LOG2.trace("search[" + text + "]");

    // プログレス情報が存在しなかったら新しく作成する
    if (progRoot == null) progRoot = new ProgressInfo();
    // 検索
    this.resultIds = findIds(progRoot, text);
    // findIds is called with progRoot, and progRoot is only marked done afterwards. Row order
    // is the set's iteration order at this moment, so a row number passed to getRecord holds only
    // until the next search, clear or deletion. notFound is true exactly when the set is empty.
    this.resultIdArray = resultIds.toArray(new Long[0]);
    dispatch(new SearchResult(resultIdArray.length, resultIdArray.length == 0));
    
    // 完了
    progRoot.done();
  }
  
  /** クリアする */
  public void clear() {
    if (LOG2.isTraceEnabled()) LOG2.trace ("clear");
    // Both the set and the array are reset here, and the event carries
    // notFound false so listeners can tell a clear from an empty search.
    this.resultIds = new HashSet<>();
    this.resultIdArray = new Long[0];
    dispatch(new SearchResult(resultIdArray.length, false));
  }
  
  /**
   * 実際に検索を行う。
   * @param progRoot プログレス
   * @param text 検索文字列
   * @return 発見したレコードIDセット
   */
  protected abstract Set<Long> findIds(ProgressInfo progRoot, String text);

  @EventHandler
  public void recordDeleted(DeletedEvent<?> event) {

    // 結果が空なら何もしない
    if (resultIds == null) return;
 
    // 結果IDセットに、削除されたレコードIDが含まれていなかったら何もしない
    int size = resultIds.size();
    // The size comparison detects whether any deleted ID was in the result; e.g. with 5 IDs and a
    // deletion of {3, 9} where only 3 is present, the size drops to 4, so the array is rebuilt and
    // a new event is sent. The set is changed in place, so a caller holding getResultIds sees the
    // removal as well.
    resultIds.removeAll(event.ids);
    if (resultIds.size() == size) return;
    
    this.resultIdArray = resultIds.toArray(new Long[0]);
    dispatch(new SearchResult(resultIdArray.length, resultIdArray.length == 0));
  }
  
  public Set<Long> getResultIds() {
    return resultIds;
  }
  
  public Long[] getResultIdArray() {
    return resultIdArray;
  }
  
  public int getResultCount() {
    return resultIdArray.length;
  }
  
  public T getRecord(int row) {
    // The row indexes the current resultIdArray, so an out-of-range row throws
    // ArrayIndexOutOfBoundsException; each call fetches the record from the session by ID.
    return (T) session.getById(resultIdArray[row]);
  }
  
  
  public static abstract class SearchEvent {
    
  }
  
  public static class SearchResult extends SearchEvent {
    // 検索対象のレコード数。
    public final int count;

    /**
     * True when a search found nothing; clear sends false together with count 0.
     */
    public final boolean notFound;

    private SearchResult(int count, boolean notFound) {
      this.count = count;
      this.notFound = notFound;
    }

    @Override
    public String toString() {
      return "ResultChangedEvent " + count;
    }
  }
  
  // 取り敢えず余分な文字は見逃す
  protected String extractDigits(String src, boolean ignoreNonDigit) {
    StringBuilder sb = new StringBuilder();
    // Input goes through HankakuConverter first, and then only digits are kept. With
    // ignoreNonDigit, '-', '(' and ')' are skipped, and any other character makes the whole result
    // null. E.g. "03-1234" gives "031234" when ignoring and null otherwise; input with no digits
    // at all also gives null.
    for (char ch: HankakuConverter.convert(src).toCharArray()) {
      if (Character.isDigit(ch)) { sb.append(ch); continue; }
      if (ignoreNonDigit) {
        if (ch == '-' || ch == '(' || ch == ')') continue;
      }
      return null;
    }
    
    if (sb.length() > 0) return sb.toString();
    return null;
  }
  
  protected String extractDigitsOnly(String src) {
    // Strict form: any non-digit character, separators included, yields null.
    return extractDigits(src, false);
  }

  /**
   * インデックスをサーチするためのヘルパークラス
   */
  protected class IndexSearch {
    protected int[] searchTables;
    
    protected IndexSearch(int[] searchTables) {
      assert searchTables.length > 0;
      this.searchTables = searchTables;
    }
    
    /**
     * インデックスをサーチするための基本動作。
     */
    public Set<Long> searchIndex(ProgressInfo info, String searchString) {
      // Looks up hits for searchString in the name index, limited to searchTables, and then lets
      // the overridable foundSetToIds map them to this searcher's IDs.
      NameIndex.NameIndexStore nameIndexStore = (NameIndex.NameIndexStore) session.getRelated(NameIndex.class);
      Set<NameIndex.TargetRef> resultSet
        = nameIndexStore.searchTargetRefs(info, searchString, searchTables);
      return foundSetToIds(resultSet);
    }

    protected Set<Long> foundSetToIds(Set<NameIndex.TargetRef> foundSet) {
      // 基本実装はテーブルが一つの場合を想定しているのでアサーションを入れる
      assert searchTables.length == 1;
      // The default mapping uses each hit's targetId directly, which fits only when every hit
      // comes from the one table whose IDs are the result IDs.
      Set<Long> result = new HashSet<>(foundSet.size());
      for (NameIndex.TargetRef slot: foundSet) {
        result.add(slot.targetId);
      }
      return result;
    }
  }
}
