/*
 * Maintains and queries a character-bigram index of the name and reading ("yomi") fields of
 * records in other tables, one row per distinct bigram, item, target ID and table number.
 * IndexUpdater is bound to one record store, which must implement NameYomiFields, and forwards
 * inserts and deletes to the NameIndexStore held by the same session. NameIndexStore turns text
 * into integer bigrams with toBigrams and stores them with buildFor. Its search methods turn a
 * query into bigrams the same way and return only targets that hold every one of them. rebuild
 * clears and refills the rows for whole tables.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.CharConverters;
import com.cm55.util.ProgressInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 名前検索用のインデックス
 * 
 * １．２文字の配列に対して動作する検索
 */
@Table2(
  name="br_name_index",
  store=NameIndex.NameIndexStore.class,
  index0="0:nmi_bigram,nmi_item,nmi_target_id,nmi_table_no",
  index1="1:nmi_target_id,nmi_table_no",
  prefix="nmi")
public class NameIndex extends Record2 {

  private static final Log log = LogFactory.getLog(NameIndex.class);

  /**
   * Encoded character pair: the first char in the low 16 bits and the second char shifted into the
   * high 16 bits, or a lone char with the high half zero.
   */
  @Column(comment="bigramの値")
  public int nmi_bigram;

  /**
   * 名前：0、よみ:1
   */
  @Column(comment="名前：0、よみ:1")
  public int nmi_item;

  /**
   * ID of the indexed record in the table given by nmi_table_no; deleteFor and the searches key on
   * this together with the table number.
   */
  @Column(comment="ターゲットＩＤ")
  public Long nmi_target_id;

  @Column(comment="テーブル番号")
  public int nmi_table_no;

  public static final int ITEM_NAME = 0;

  public static final int ITEM_YOMI = 1;
  
  /**
   * Identifies a search hit across tables; equality and hash use both fields, so the same ID in
   * two tables gives two distinct refs, and a null targetId throws in equals and hashCode.
   */
  public static class TargetRef {
    public int tableNo;
    public Long targetId;
    protected TargetRef(int tableNo, Long targetId) {
      this.tableNo = tableNo;
      this.targetId = targetId;
    }
    public boolean equals(Object o) {
      if (!(o instanceof TargetRef)) return false;
      TargetRef that = (TargetRef)o;
      if (that.tableNo != this.tableNo) return false;
      if (!that.targetId.equals(targetId)) return false;
      return true;
    }
    public int hashCode() {
      return tableNo + targetId.hashCode();
    }
    public String toString() {
      return "tableNo:"+tableNo+", targetId:"+targetId;
    }
  }
  
  /**
   * 名前とよみのフィールド名を提供する。
   */
  public interface NameYomiFields {
    public String getNameField();
    public String getYomiField();
  }

  /**
   * インデックスの更新を行うヘルパー
   *
   * @param <T> レコードクラス
   */
  public static class IndexUpdater<T extends Record> {

    /**
     * Obtained from the same session as the record store in the constructor, so index rows are
     * written within that session.
     */
    protected NameIndexStore indexStore;
    protected Store<T> store;
    protected String nameField;
    protected String yomiField;
    protected Session session;
    protected int tableNo;
    /**
     * While true, updateIndex, deleteIndex and reindex return without touching the index.
     */
    protected boolean paused;

    /**
     * The store is cast to NameYomiFields, so a store that does not implement it fails here with
     * ClassCastException; the table number it reads is what separates this table's index rows from
     * other tables' rows.
     */
    protected IndexUpdater(Store<T> store) {
      this.store = store;
      NameYomiFields nameYomi = (NameYomiFields)store;
      nameField = nameYomi.getNameField();
      yomiField = nameYomi.getYomiField();
      TableMapping mapping = store.getMapping();
      tableNo = mapping.getTableNumber();
      session = store.getSession();
      indexStore = (NameIndexStore)session.getStore(NameIndex.class);
    }

    /**
     * この種類のEntityを受け入れるかをチェックします。
     */
    protected boolean accepts(T entity) {
      return true;
    }
    
    /**
     * 名前またはよみがDB上の値から変化したかをチェック。
     * @param rec
     * @return
     */
    public boolean isChanged(T rec) {
      
      // A record not yet in the database always counts as changed, so the SELECT below runs only
      // for records already stored.
      if (rec.getEntityState() == Record.EntityStateKind.NEWLY) return true;
  
      QueryResult qr = session.queryResult(
        "select "+nameField+","+yomiField+" from "+store.getTableName()
        +" where f_id="+rec.f_id);
      try {
        // If no row exists for f_id, the record is treated as changed.
        if (!qr.next()) return true;
        String name = rec.getString(nameField);
        String yomi = rec.getString(yomiField);
        // Null-safe comparison: null equals only a null column value, so both name and yomi must
        // match the stored row for the result to be false.
        if ((name == null ? qr.getString(0) == null : name.equals(qr.getString(0)))
          && (yomi == null ? qr.getString(1) == null : yomi.equals(qr.getString(1)))) return false;
        return true;
      } finally {
        qr.close();
      }
    }
    
    /**
     * インデックス更新を一時停止するフラグを設定する。
     * @param value
     */
    public void setPaused(boolean value) {
      paused = value;
    }

    /**
     * レコードのインデックスを追加する。
     *
     * @param rec
     */
    public void updateIndex(T rec) {
      if (paused) return;
      if (!accepts(rec)) return;
      // Only inserts rows and deletes nothing, so old bigrams stay unless deleteIndex runs first,
      // as reindex does.
      indexStore.buildFor(tableNo, rec.f_id, rec.getString(nameField), rec.getString(yomiField));
    }
    
    /**
     * レコードのインデックスを削除する。
     *
     * @param rec
     */
    public void deleteIndex(T rec) {
      if (paused) return;
      if (!accepts(rec)) return;
      indexStore.deleteFor(tableNo, rec.f_id);
    }

    /**
     * インデックスを削除し、改めて加える。
     * @param rec
     */
    public void reindex(T rec) {
      if (paused) return;
      if (!accepts(rec)) return;
      // Deleting before inserting removes bigrams of an earlier name or yomi that the new values
      // may no longer contain.
      deleteIndex(rec);
      updateIndex(rec);
    }

    /**
     * インデックスが対応するテーブルに対するマッチ数を返す。
     * @param sentence
     * @return
     */
    public int countMatches(String sentence) {
      return indexStore.countTargets(sentence, tableNo);
    }

    /**
     * インデックスが対応するテーブルに対してマッチするレコードのID群を返す。
     * @param sentence
     * @return
     */
    public Set<Long> searchMatches(String sentence) {
      // The null progress argument makes searchTargets create its own ProgressInfo.
      return indexStore.searchTargets(null, sentence, tableNo);
    }

    /**
     * すべてのレコードに対するインデックスを更新します。
     */
    public void reindexAll() {
      // Commits after each record, so a failure midway leaves earlier records reindexed; while
      // paused, reindex does nothing but the commits still run.
      Record[] recs = store.getAll(null);
      for (Record r: recs) {
        T rec = (T)r;
        reindex(rec);
        session.commit(null);
      }
    }
  }

  /**
   * NameIndexレコードのストア。
   */
  public static class NameIndexStore extends RecordStore<NameIndex> {

    public NameIndexStore(Session session, TableMapping ormTable) {
      super(session, ormTable);
    }
  
    /**
     * インデクスを作成する。
     * @param progRoot
     * @param targetClasses
     */
    public void rebuild(ProgressInfo progRoot, Class<? extends Record> [] targetClasses) {
      // Four phases, each a child of progArray: delete this index's rows for each target table,
      // drop the database indices, insert bigrams for every record, then recreate the indices.
      if (progRoot == null) progRoot = new ProgressInfo();
      ProgressInfo progArray = progRoot.addChild(null,4);
      if (log.isTraceEnabled()) log.trace("rebuildAll");
      ProgressInfo prog = progArray.addChild("名称インデックス削除",1); {
        for (Class<? extends Record> targetClass: targetClasses) {
          TableMapping mapping = TableMapping.getMapping(targetClass);
          // Only rows whose table number belongs to one of targetClasses are deleted; other
          // tables' rows stay.
          session.executeUpdate("delete from br_name_index where nmi_table_no="+mapping.getTableNumber());
        }
        session.commit(null);
      } prog.done();
  
      ProgressInfo prog1 = progArray.addChild("DBインデックス削除",1); {
        // The database indices are dropped before the bulk insert and recreated by createIndices
        // after it.
        getMapping().dropIndices(session);
        session.commit(null);
      } prog1.done();
  
      ProgressInfo progClasses = progArray.addChild("名称インデックス構築",targetClasses.length); {
  
        for (Class<? extends Record> targetClass: targetClasses) {
          String className = targetClass.getSimpleName();
          
          int tableNo = TableMapping.getMapping(targetClass).getTableNumber();
          if (log.isTraceEnabled()) log.trace("rebuilding ... "+className);
          Store<? extends Record> store = (Store)session.getStore(targetClass);
  
          // As in IndexUpdater, each target store must implement NameYomiFields.
          NameYomiFields nameYomi = (NameYomiFields)store;
          String nameField = nameYomi.getNameField();
          String yomiField = nameYomi.getYomiField();
          Record[] recs = store.getAll(null);
  
          int count = 0;
          ProgressInfo progRecord = progClasses.addChild("レコード", recs.length); {
            for (Record rec: recs) {
              buildFor(tableNo, rec.f_id, rec.getString(nameField), rec.getString(yomiField));
              log.trace(className+" "+count+"/"+recs.length);
              count++;
              progRecord.inc();
            }
          }
          progClasses.inc();
        }
  
        // A single commit covers the inserts of every target class.
        session.commit(null);
  
      }

      ProgressInfo prog4 = progArray.addChild("DBインデックス構築",1); {
        getMapping().createIndices(session);
      } prog4.done();

      progRoot.done();
    }

    /**
     * ターゲットのインデックスを削除する
     */
    private void deleteFor(int tableNo, Long targetId) {
      if (log.isTraceEnabled()) log.trace("deleteFor "+targetId);
      session.executeUpdate("delete from br_name_index where nmi_table_no="+tableNo+" and nmi_target_id="+targetId);
      if (log.isTraceEnabled()) log.debug("end of deleteFor");
    }

    /**
     * ターゲットのインデックスを追加する。
     * @param tableNo
     * @param targetId
     * @param nameArg
     * @param yomiArg
     */
    private void buildFor(int tableNo, Long targetId, String nameArg, String yomiArg) {

      // Whitespace is removed rather than split on, so the bigrams span word joins: "ab cd" is
      // indexed as "abcd", giving ab, bc and cd, and a query "ab cd" needing ab and cd still
      // matches.
      String name = removeWhitespace(nameArg);
      String yomi = removeWhitespace(yomiArg);
      
      if (log.isTraceEnabled()) {
        log.trace("buildFor "+targetId+" name:"+name+", yomi"+yomi);
      }

      // Name and yomi bigrams are stored as separate rows tagged ITEM_NAME and ITEM_YOMI, but the
      // searches ignore nmi_item, so one query can match some grams in the name and others in the
      // yomi.
      Set<Integer> nameGrams = toBigrams(name);
      for (Integer bigram: nameGrams) {
        NameIndex rec = createRecord();
        rec.nmi_bigram = bigram;
        rec.nmi_item = ITEM_NAME;
        rec.nmi_target_id = targetId;
        rec.nmi_table_no = tableNo;
        rec.insert(null);
      }

      if (log.isTraceEnabled()) traceBigrams(log, nameGrams);

      Set<Integer> yomiGrams = toBigrams(yomi);
      for (Integer bigram: yomiGrams) {
        NameIndex rec = createRecord();
        rec.nmi_bigram = bigram;
        rec.nmi_item = ITEM_YOMI;
        rec.nmi_target_id = targetId;
        rec.nmi_table_no = tableNo;
        rec.insert(null);
      }

      if (log.isTraceEnabled()) traceBigrams(log, yomiGrams);

      if (log.isTraceEnabled()) log.trace("end of buildFor");
    }

    private void traceBigrams(Log log, Set<Integer> biGramSet) {
      log.trace("biGram...");
      for (int biGram: biGramSet) {
        // Splits the packed value back into the first char (low half) and second char (high half);
        // a zero high half marks a single-char entry.
        short v2 = (short)((biGram>>16)&0xFFFF);
        short v1 = (short)((biGram>>0)&0xFFFF);
        if (v2 != 0) {
          log.trace("  "+(char)v1+","+(char)v2);
        } else {
          log.trace("  "+(char)v1);
        }
      }
    }
  
    /**
     * すべてのテーブルについてのオブジェクトマッチ数を返す。
     * @param sentence
     * @return
     */
    public int countAllTargets(String sentence) {
      // A table number of -1 makes countTargets omit the table condition and count across all
      // tables.
      return countTargets(sentence, -1);
    }
    
    /**
     *  指定されテキストにマッチするオブジェクト数を返す。
     * @param sentence
     * @param tableNo
     * @return
     */
    public int countTargets(String sentence, int tableNo) {

      if (log.isTraceEnabled()) log.trace("countTarget ["+sentence+"]");

      Set<Integer> bigrams = tokenizeBigrams(sentence);
      // A query with no bigrams, for example only whitespace, matches nothing rather than
      // everything.
      if (bigrams.size() == 0) return 0;

      StringBuilder sql = new StringBuilder();

      // The ([) marker goes to queryResult together with the bigram array passed as the single
      // parameter object.
      sql.append("select nmi_target_id from br_name_index where nmi_bigram in ([)");
      if (tableNo >= 0) {
        sql.append(" and nmi_table_no="+tableNo);
      }
      // Counting distinct matched bigrams per target and requiring the count to equal the query's
      // bigram count keeps only targets that hold all of them; each row returned is one target, so
      // the loop below counts rows.
      sql.append(" group by nmi_target_id having count(distinct nmi_bigram) ="+bigrams.size());
      QueryResult qr = session.queryResult(sql.toString(), new Object[] {bigrams.toArray()});
      try {
        int count = 0;
        while(qr.next()) {
          count++;
        }
        return count;
      } finally {
        qr.close();
      }
    }

    /**
     * 文字列にマッチするオブジェクトを探す。
     * @param progRoot
     * @param sentence
     * @param tableNo テーブル番号。
     * @return
     */
    public Set<Long> searchTargets(ProgressInfo progRoot, String sentence, int tableNo) {

      if (progRoot == null) progRoot = new ProgressInfo();
      if (log.isTraceEnabled()) log.trace("searchTarget ["+sentence+"], tableNo:"+tableNo);

      // Unlike countTargets, a negative table number for all tables is not accepted here.
      assert tableNo >= 0;

      Set<Integer> bigrams = tokenizeBigrams(sentence);
      if (bigrams.size() == 0) return new HashSet<Long>();

      if (log.isTraceEnabled()) {
        log.trace("bigrams ... ");
        for (int g: bigrams) {
          // A value of 65536 or more has a nonzero high half and so encodes a pair; smaller values
          // are single chars.
          if (g >= 65536) {
            log.trace("  "+(char)(g>>16)+(char)(g));
          } else {
            log.trace("  "+(char)(g));
          }
        }
      }

      Set<Long> result = queryTargetIdsMatching(null, bigrams, tableNo);
      progRoot.done();
      return result;
    }
    
    /**
     * すべてのbigramを含むターゲットIDを返す。
     * @param bigrams
     * @param tableNo
     * @return
     */
    @Deprecated
    protected Set<Long> queryTargetIds(Set<Integer> bigrams, int tableNo) {

      StringBuilder sql = new StringBuilder();

      sql.append("select nmi_target_id from br_name_index where nmi_bigram in ([) ");
      sql.append(("and (nmi_table_no="+tableNo+")"));
      sql.append("group by nmi_target_id having count(distinct nmi_bigram) ="+bigrams.size());

      QueryResult qr = session.queryResult(sql.toString(), new Object[] {bigrams.toArray()});

      try {
        Set<Long> result = new HashSet<Long>();
        while(qr.next()) {
          Long targetId = (Long)qr.getObject(0);
          result.add(targetId);
        }
        return result;
      } finally {
        qr.close();
      }
    }
    
    /**
     * bigramよりtargetIDを取得する。各bigramに対するtargetIDは検索で取り出され、その後、ＪＡＶＡ側で
     * すべてのbigramを含むものだけにフィルターしている。
     * @param progRoot
     * @param bigrams
     * @param tableNo
     * @return
     */
    protected Set<Long> queryTargetIdsMatching(ProgressInfo progRoot, Set<Integer> bigrams, int tableNo) {

      if (progRoot == null) progRoot = new ProgressInfo();
      
      Map<Long,Set<Integer>> targetMap = new HashMap<Long,Set<Integer>>();
      
      StringBuilder sql = new StringBuilder();

      // Pulls every matching (target, bigram) row and does the all-bigrams test in Java instead of
      // with GROUP BY and HAVING as queryTargetIds does.
      sql.append("select nmi_target_id,nmi_bigram from br_name_index where nmi_bigram in ([) ");
      sql.append(("and (nmi_table_no="+tableNo+")"));
      
      QueryResult qr = session.queryResult(sql.toString(), new Object[] {bigrams.toArray()});
      
      try {
        while(qr.next()) {
          progRoot.activity();
          Long targetId = (Long)qr.getObject(0);
          Integer bigram = qr.getInt(1);
          Set<Integer> bigramSet = targetMap.get(targetId);
          if (bigramSet == null) {
            bigramSet = new HashSet<Integer>();
            targetMap.put(targetId, bigramSet);
          }
          bigramSet.add(bigram);
        }
  
        if (log.isTraceEnabled()) log.trace("targetMap"+targetMap.size());
        Iterator<Map.Entry<Long, Set<Integer>>> it = targetMap.entrySet().iterator();
        while(it.hasNext()) {
          progRoot.activity();
          Map.Entry<Long, Set<Integer>> e = it.next();
          // Only query bigrams are fetched, so a target whose distinct-bigram set is as large as
          // the query's set has all of them. Example: query {x, y, z}; a target with rows for x
          // and z has size 2 and is removed.
          if (e.getValue().size() == bigrams.size()) continue;
          it.remove();
        }
        progRoot.done();
        // The key set is a view of targetMap, so it is the filtered target IDs; removing from it
        // removes map entries.
        return targetMap.keySet();
      } finally {
        qr.close();
      }
    }

    /**
     * 指定テーブルに属する、文字列にマッチするオブジェクトを探す。
     * @param progRoot
     * @param sentence
     * @param tableNos
     * @return
     */
    public Set<TargetRef> searchTargetRefs(
      ProgressInfo progRoot,
      String sentence,
      int [] tableNos) {

      if (progRoot == null) progRoot = new ProgressInfo();

      if (log.isTraceEnabled()) {
        StringBuilder buf  = new StringBuilder();
        buf.append("searchTarget ["+sentence+"]");
        for (int tableNo: tableNos) {
          buf.append(" "+tableNo);
        }
        log.trace(buf.toString());
      }

      Set<Integer> bigrams = tokenizeBigrams(sentence);
      if (bigrams.size() == 0) return new HashSet<TargetRef>();

      StringBuilder sql = new StringBuilder();

      sql.append("select nmi_table_no,nmi_target_id from br_name_index where nmi_bigram in ([) ");

      // A null or empty tableNos leaves out the table condition, searching all tables.
      if (tableNos != null && tableNos.length > 0) {
        sql.append("and (");
        for (int i = 0; i < tableNos.length; i++) {
          if (i > 0) sql.append(" or ");
          sql.append("nmi_table_no="+tableNos[i]);
        }
        sql.append(") ");
      }

      // Grouping by table and target together keeps the same ID in different tables apart,
      // matching TargetRef equality.
      sql.append("group by nmi_table_no,nmi_target_id having count(distinct nmi_bigram) ="+bigrams.size());
      QueryResult qr = session.queryResult(sql.toString(), new Object[] {bigrams.toArray()});

      try {
        Set<TargetRef> result = new HashSet<TargetRef>();
        while(qr.next()) {
          progRoot.activity();
          int tableNo = qr.getInt(0);
          Long targetId = (Long)qr.getObject(1);
          if (log.isTraceEnabled()) log.trace(" tableNo:"+tableNo+", targetId:"+targetId);
          result.add(new TargetRef(tableNo, targetId));
        }
        progRoot.done();
        return result;
      } finally {
        qr.close();
      }
    }
    
    /**
     * 名前やよみから半角空白、全角空白を除去する
     * @param s
     * @return
     */
    protected String removeWhitespace(String s) {
      // Null passes through unchanged, and toBigrams then returns an empty set.
      if (s == null) return s;
      StringBuilder b = new StringBuilder();
      for (char c:s.toCharArray()) {
        if (Character.isWhitespace(c)) continue;
        // U+3000 is the full-width ideographic space.
        if (c == 0x3000) continue;
        b.append(c);
      }
      return b.toString();
    }
  
    /**
     * 文字列を単語のバイグラムに分解する
     */
    public Set<Integer> toBigrams(String word) {

      Set<Integer> result = new HashSet<Integer>();

      if (word == null || word.length() == 0) return result;

      // Lowercasing and the PRE then POST conversion are applied both when indexing and when
      // querying, so both sides encode text the same way.
      word = word.toLowerCase();
      word = CharConverters.POST.convert(CharConverters.PRE.convert(word));
      if (word.length() == 0) return result;

      // A one-char word yields just that char's code, since no pair exists, which lets one-char
      // queries match too.
      if (word.length() == 1) {
        result.add(new Integer(word.charAt(0)));
        return result;
      }

      // 漢字の単品
      for (int i = 0; i < word.length(); i++) {
        char c = word.charAt(i);
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // Each CJK unified ideograph is also added alone, so a one-ideograph query finds longer
        // names holding it.
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
          result.add(new Integer(word.charAt(i)));
        }
      }

      // バイグラムによる生成
      for (int i = 0; i < word.length()-1; i++) {
        int word0 = word.charAt(i);
        int word1 = word.charAt(i+1);
        // Packs the pair as first char plus second char shifted 16 bits. Example: codes 97 and 98
        // give 97 + (98<<16) = 6422625; a word of n chars gives n-1 pairs, plus any lone
        // ideographs.
        result.add(new Integer(word0+(word1<<16)));
      }

      return result;
    }
    
    public Set<Integer> tokenizeBigrams(String sentence) {
      // Splits the query on ASCII whitespace and the full-width space and unions each word's
      // bigrams, so no bigram crosses a word gap in the query; duplicates collapse in the set,
      // which keeps size() equal to the distinct count the searches compare against.
      StringTokenizer st = new StringTokenizer(sentence," \t\n\r\f　");
      Set<Integer> result = new HashSet<Integer>();
      while (st.hasMoreTokens()) {
        String word = st.nextToken();
        Set<Integer> gram = toBigrams(word);
        result.addAll(gram);
      }
      return result;
    }
  }
}
