/*
 * Maps mail addresses to rows of br_mail. Its store keeps each address's MailIndex rows in step:
 * prepareRecord rebuilds them and prepareDelete removes them, each time looking up the index store
 * through the session. The store can also copy or remove a mail by id.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * Mail情報。<br>
 * メールアドレスはユニークキーを構成としない。従って同じアドレスが複数行に
 * 存在しうる。
 */
@Table2(
    tableName="br_mail", 
    entityType=Mail.MailStore.class, 
    schema="メールアドレスを表すデータ",
    sequence="mal")
public class Mail extends Record {

  /**
   * Minimum normalized length MailIndex needs to produce any tetragram.
   */
  public static final int TETRAGRAM_SIZE = 4;
  
  @Column(size=50, schema="メールアドレス")
  public String mal_address;
  
  public static class MailStore extends GuardedRecordStore<Mail> {

    public MailStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override
    protected void prepareRecord(Mail rec) {
      MailIndex.MailIndexStore indexStore = (MailIndex.MailIndexStore) getSession().getRelated(MailIndex.class);
      indexStore.updateForRecord(rec);
    }

    @Override
    protected void prepareDelete(Mail rec) {
      MailIndex.MailIndexStore indexStore = (MailIndex.MailIndexStore) getSession().getRelated(MailIndex.class);
      indexStore.deleteForRecord(rec);
    }
    
    /**
     * 指定Mailを複製し、新しく生成された方のmail_idを返す。
     */
    public Long duplicateMail(Long mail_id) {
      Mail src = getRecord(mail_id);
      // An unknown id yields null and creates nothing; only the address is copied to the new
      // record.
      if (src == null) return null;
      Mail dst = newRecord();
      dst.mal_address = src.mal_address;
      dst.write(null);
      return dst.f_id;
    }

    /**
     * 指定Mailを除去する。
     */
    public void removeMail(Long mail_id) {
      Mail mail = getRecord(mail_id);
      // An unknown id is ignored.
      if (mail == null) return;
      mail.delete(null);
    }
  }
  
  @Override
  public String toString() {
    return mal_address;
  }
  
}
