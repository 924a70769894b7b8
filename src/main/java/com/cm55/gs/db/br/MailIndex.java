/*
 * Keeps a tetragram index over mail addresses so a search string can match any part of an address.
 * Each address is normalized and cut into every overlapping run of four characters. Each run is
 * packed into one int, and one row per distinct value is stored against the mail's id.
 * MailIndexStore can write, replace or delete these rows for one mail, or rebuild the whole table.
 * searchTarget returns the mail ids whose rows hold every tetragram of the query, and both paths
 * share tetragrams and normalize.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.furigana.HankakuConverter;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メールに対するtetragram(４文字分)のインデックス。
 */
@Table2(tableName= "br_mail_index", entityType=MailIndex.MailIndexStore.class, primaryKey="0:mli_tetragram,mli_mail_id", sequence="mli")
public class MailIndex extends Record2 {

  private static final Log log = LogFactory.getLog(MailIndex.class);
  
  /** ４文字のUNICODEを一つのintにしたもの */
  @Column(schema="メールアドレスの４文字分を表すtetragram")
  public int mli_tetragram;
  
  /** br_mailへの参照 */
  @Column(referenceTo=Mail.class, schema="br_mailテーブルのf_id")
  public Long mli_mail_id;
  
  /**
   * Store for the index rows; Mail.MailStore calls updateForRecord and deleteForRecord on it so
   * the rows follow address changes.
   */
  public static class MailIndexStore extends RecordStore<MailIndex> {

    public MailIndexStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Empties the index and rebuilds it from every Mail, inside a bulk update on the Mail table
     * mapping.
     */
    public void rebuildAll() {
      Mail.MailStore mailStore = (Mail.MailStore) session.getRelated(Mail.class);
      TableMapping mapping = mailStore.getMapping();
      mapping.dropIndices(session);
      session.queryInt("delete from br_mail_index");
      session.commit(null);
      Mail[] recs = mailStore.getAll(null);
      int counter = 0;
      for (Mail rec: recs) {
        buildForRecord(rec);
        if (log.isTraceEnabled()) log.trace("rebuilding BrMailIndex " + counter + "/" + recs.length);
        counter++;
      }
      session.commit(null);
      mapping.createIndices(session);
    }
    
    /**
     * 指定Mailのインデックスを削除する。
     * @param rec
     */
    public void deleteForRecord(Mail rec) {
      if (log.isTraceEnabled()) log.trace("deleteForRecord " + rec.f_id);
      getSession().queryInt("delete from br_mail_index where mli_mail_id=" + rec.f_id);
    }
    
    /**
     * 指定Mailのインデックスを更新する。
     * @param rec
     */
    public void updateForRecord(Mail rec) {
      // Old rows are removed first because the primary key is the tetragram and mail id pair, so
      // building over existing rows would insert duplicates of every unchanged tetragram.
      deleteForRecord(rec);
      buildForRecord(rec);
    }
    
    /**
     * 指定Mailのインデックスを作成する。
     * @param rec
     */
    public void buildForRecord(Mail rec) {
      if (log.isTraceEnabled()) log.trace("buildForRecord " + rec.f_id);
      Set<Integer> set = tetragrams(rec.mal_address);
      // An address shorter than four characters after normalizing gives null and gets no rows.
      if (set == null) return;
      for (int tetragram:set) {
        MailIndex index = newRecord();
        index.mli_tetragram = tetragram;
        index.mli_mail_id = rec.f_id;
        index.insert(null);
      }
    }
  
    /**
     * 指定Mailに対して、インデックスが存在するかどうかを調べる。
     */
    public boolean hasIndexForMail(Long mail_id) {
      QueryResult qr = getSession().queryResult("select count(*) from br_mail_index where mli_mail_id=" + mail_id);
      try {
        qr.next();
        return qr.getInt(0) > 0;
      } finally {
        qr.close();
      }
    }
    
    public int getDefaultScore(String number) {
      return 0;
    }
    
    /**
     * target検索。
     * @param string 検索する文字列
     */
    public Set<Long> searchTarget(String string) {
      if (log.isTraceEnabled()) log.trace("searchTarget [" + string + "]");
      Set<Integer> set = tetragrams(string);
      if (log.isTraceEnabled()) {
        if (set == null) {
          log.trace("set null");
        } else {
          log.trace("set " + set);
        }
      }
      
      // A query too short to form a tetragram matches nothing.
      if (set == null) return new HashSet<Long>();
      // A mail matches only if it has a row for each distinct query tetragram: for the query
      // "abcde" the set holds two values, so only mail ids having both values are returned.
      QueryResult qr = getSession().queryResult("select mli_mail_id from br_mail_index where mli_tetragram in ([) group by mli_mail_id having count(distinct mli_tetragram) =" + set.size(), new Object[]{set.toArray()});
      try {
        Set<Long> result = new HashSet<Long>();
        while (qr.next()) {
          result.add((Long)qr.getObject(0));
        }
        return result;
      } finally {
        qr.close();
      }
    }

    /**
     * 文字列の全テトラグラムを作成する。
     */
    protected Set<Integer> tetragrams(String address) {
      String s = normalize(address);
      if (s.length() < Mail.TETRAGRAM_SIZE) {
        return null;
      }
      char[] chars = s.toCharArray();
      Set<Integer> set = new HashSet<Integer>();
      // Slides a four-character window one step at a time, so a string of length n gives n-3
      // windows, e.g. "abcde" gives "abcd" and "bcde"; repeated windows collapse into one set
      // entry.
      for (int i = 0; i < chars.length - 3; i++) {
        int value = 0;
        // Each char is weighted by a power of 0x100, the first char highest, and the four products
        // are summed.
        value += chars[i+0] * 0x1000000;
        value += chars[i+1] * 0x10000;
        value += chars[i+2] * 0x100;
        value += chars[i+3];
        set.add(value);
      }
      return set;
    }
    
    /**
     * 正規化。HankakuConverterで変換し、小文字にする。
     */
    protected String normalize(String x) {
      // Both indexing and searching pass through here, so they compare case-insensitively after
      // the same conversion.
      x = HankakuConverter.convert(x);
      return x.toLowerCase();
    }
    
  }
  
  
}
