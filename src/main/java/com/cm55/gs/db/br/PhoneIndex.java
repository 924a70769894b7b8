/*
 * Maintains br_phone_index, which holds one row per distinct four-digit window (tetragram) found
 * in each phone number, keyed by the tetragram and the br_phone f_id. PhoneIndexStore builds rows
 * from Phone records in two ways: for all phones at once, with DB indexes dropped and then
 * recreated, or per record when a phone changes. It answers searches by turning the query into its
 * tetragrams and keeping only the phone ids whose indexed tetragrams cover all of them. Building
 * and searching both go through tetragramsOf, so stored and searched numbers use the same digit
 * extraction.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;
import com.cm55.util.furigana.HankakuConverter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(tableName="br_phone_index", entityType=PhoneIndex.PhoneIndexStore.class,
  primaryKey="0:phi_tetragram,phi_phone_id",
  sequence="phi")
public class PhoneIndex extends Record2 {

  public static class PhoneIndexStore extends RecordStore<PhoneIndex> {
    public PhoneIndexStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Runs in three progress steps: clear the table, rebuild from every Phone, then recreate DB
     * indexes. A null progRoot is replaced by a fresh ProgressInfo, so the later progress calls
     * need no null checks.
     */
    public void rebuildAll(ProgressInfo progRoot) {
      if (progRoot == null) progRoot = new ProgressInfo();
      ProgressInfo progArray = progRoot.addChild(null, 3);
      if (log.isTraceEnabled()) log.trace("rebuildAll");
      
      Phone.PhoneStore phoneStore = (Phone.PhoneStore)session.getRelated(Phone.class);
      TableMapping mapping = phoneStore.getMapping();
      
      // まっさらに
      {
        ProgressInfo counter = progArray.addChild("インデックス削除", 1);
        // Indexes of the mapping are dropped before the delete and the bulk inserts. They are only
        // recreated in the third step, after all rows exist.
        mapping.dropIndices(session);
        session.queryInt("delete from br_phone_index");
        session.commit(null);
        counter.done();
      }
      
      // 電話番号から、インデクス生成
      {
        Phone[] recs = phoneStore.getAll(null);
        ProgressInfo progCounter = progArray.addChild("インデックス生成", recs.length);
        int processed = 0;
        for (Phone rec: recs) {
          progCounter.inc();
          buildForRecord(rec);
          if (log.isTraceEnabled()) log.trace("rebuilding BrPhoneIndex "+processed+"/"+recs.length);
          processed++;
        }
        session.commit(null);
        progCounter.done();
      }

      // DBインデクス生成
      {
        ProgressInfo progCounter = progArray.addChild("DBインデックス生成", 1);
        mapping.createIndices(session);
        progCounter.done();
      }
      
      progRoot.done();
    }
    
    /** 該当エントリを削除する */
    public void deleteForRecord(Phone rec) {
      if (log.isTraceEnabled()) log.trace("deleteForRecord "+rec);
      // Removes every tetragram row of this phone. It deletes nothing when the phone has no rows.
      getSession().queryInt("delete from br_phone_index where phi_phone_id="+rec.f_id);
    }
    
    public void rebuildForRecord(Phone rec) {
      if (log.isTraceEnabled()) log.trace("rebuildForRecord "+rec);
      // Delete comes first so that tetragrams of the old number that the new number lacks do not
      // remain. Inserting alone could also repeat an existing primary key.
      deleteForRecord(rec);
      buildForRecord(rec);
    }
    
    
    /**
     * 4桁が、電話番号に含まれているかどうかのインデックスを作成する。
     * @param rec 電話番号レコード
     */
    public void buildForRecord(Phone rec) {
      if (log.isTraceEnabled()) log.trace("buildForRecord "+rec);
      // A number with fewer than four digits yields null and gets no index rows, so it can never
      // match a search.
      Set<Short> set = tetragramsOf(rec.phn_number);
      if (set == null) return;
      for (short value: set) {
        PhoneIndex index = newRecord();
        index.phi_tetragram = value;
        index.phi_phone_id = rec.f_id;
        index.insert(null);
      }
    }
    
    public boolean hasIndexFor(Long phone_id) {
      // True when at least one tetragram row references the phone.
      QueryResult qr = getSession().queryResult("select count(*) from br_phone_index where phi_phone_id=" + phone_id);
      try {
        qr.next();
        return qr.getInt(0) > 0;
      } finally {
        qr.close();
      }
    }

    /**
     * 常に0を返す。
     */
    public int indexWeight(String number) {
      return 0;
    }

    /**
     * 指定対象に一致する電話番号のID集合を得る。
     * @param number 指定対象
     */
    public Set<Long> searchPhoneIds(String number) {
      if (log.isTraceEnabled()) log.trace("searchTarget ["+number+"]");
      Set<Short> set = tetragramsOf(number);
      if (log.isTraceEnabled()) {
        if (set == null) log.trace("set null");
        else log.trace("set "+ set);
      }
      
      // A query with fewer than four digits returns an empty set rather than every phone.
      if (set == null) return new HashSet<>();
      return searchByTetragrams(set);
    }

    /**
     * Does the matching in SQL. Rows whose tetragram is in the set are grouped by phone, and a
     * phone qualifies only if its distinct tetragram count equals the set size.
     */
    @Deprecated
    protected Set<Long> searchByTetragramsLegacy(Set<Short> set) {
      // 4桁がすべてあるもの（length一致）
      QueryResult qr = getSession().queryResult(
          "select phi_phone_id from br_phone_index where phi_tetragram in ([) group by phi_phone_id having count(distinct phi_tetragram) ="+set.size()
          , new Object[] {set.toArray()});
      try {
        Set<Long> result = new HashSet<>();
        while (qr.next()) result.add((Long)qr.getObject(0));
        return result;
      } finally {
        qr.close();
      }
    }
    
    
    /**
     * 指定された4桁をすべて含む電話番号のID集合を得る。
     */
    protected Set<Long> searchByTetragrams(Set<Short> set) {
      // phi_phone_id -> (phi_tetragram set) 
      Map<Long,Set<Short>> phoneMap = new HashMap<>();
      
      // Fetches every (phone, tetragram) pair whose tetragram is one of the query's; the array
      // argument supplies the in-list values.
      QueryResult qr = getSession().queryResult(
          "select phi_phone_id,phi_tetragram from br_phone_index where phi_tetragram in ([)"
          , new Object[] {set.toArray()});
      try {
        while (qr.next()) {
          Long phoneId = (Long)qr.getObject(0);
          Number tetra = qr.getNumber(1);
          
          Set<Short> phoneTetras = phoneMap.get(phoneId);
          if (phoneTetras == null) {
            phoneTetras = new HashSet<>();
            phoneMap.put(phoneId, phoneTetras);
          }
          // The value is narrowed with shortValue; tetragrams are at most 9999, so they fit in a
          // short.
          phoneTetras.add(tetra.shortValue());
        }
        
        // セットと同じサイズでないものは除く
        Iterator<Map.Entry<Long, Set<Short>>> it = phoneMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<Long, Set<Short>> e = it.next();
          // Only the query's tetragrams were selected, so a phone's set equals the query set
          // exactly when the sizes match. Example: 1234567 gives {1234, 2345, 3456, 4567}; a phone
          // holding only 1234 and 2345 has size 2 and is removed.
          if (e.getValue().size() != set.size()) it.remove();
        }
       // The returned key view reflects the removals above.
       return phoneMap.keySet();
      } finally {
        qr.close();
      }
    }

    /**
     * 電話番号を4桁のテトラグラムセットに変換します。
     * 数字が4桁に満たない場合はnullを返します。
     */
    protected Set<Short> tetragramsOf(String number) {
      // 4桁を切り出す
      String digits = digitsOnly(number);
      if (digits.length() < 4) return null;
      char[] chars = digits.toCharArray();
      Set<Short> set = new HashSet<>();
      // Slides a four-character window, so n digits give n-3 windows. For example, 0312345678
      // yields 0312, 3123, 1234, 2345, 3456, 4567 and 5678, and 0312 becomes 312. Repeated windows
      // collapse in the set, so 11111 gives only {1111}.
      for (int i = 0; i < chars.length - 3; i++) {
        // Subtracting '0' is valid because digitsOnly left only the characters 0 to 9.
        int value = (chars[i+0] - '0') * 1000;
        value    += (chars[i+1] - '0') * 100;
        value    += (chars[i+2] - '0') * 10;
        value    += chars[i+3] - '0';
        set.add((short)value);
      }
      return set;
    }

    
    
    /**
     * 数字以外を除く
     */
    protected String digitsOnly(String number) {
      // After HankakuConverter.convert, only ASCII 0 to 9 are kept, so hyphens, spaces and
      // parentheses drop out.
      number = HankakuConverter.convert(number);
      StringBuilder buf = new StringBuilder();
      for (char c: number.toCharArray()) {
        if ('0' <= c && c <= '9') buf.append(c);
      }
      return buf.toString();
    }
    
  }
  
  private static final Log log = LogFactory.getLog(PhoneIndex.class);

  /**
   * Holds 0 to 9999; leading zeros vanish in the number, so window 0312 is stored as 312.
   */
  @Column(description="電話番号の４桁分を表すtetragram")
  public short phi_tetragram;

  @Column(referenceType=Phone.class, description="br_phoneテーブルのf_id")
  public Long phi_phone_id;
  
}
