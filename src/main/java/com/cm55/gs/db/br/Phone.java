/*
 * Maps the br_phone table, where each record holds one telephone, fax or mobile number string.
 * PhoneStore overrides the per-record index hooks so that PhoneIndex entries are rebuilt or
 * removed for each phone record. It also adds helpers that copy a number into a new record and
 * delete a record by id.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.br.PhoneIndex.PhoneIndexStore;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(tableName="br_phone", sequence="phn",
  entityType=Phone.PhoneStore.class,
  schema = "電話番号・FAX番号・携帯電話番号を表すデータ。"
)
public class Phone extends Record {

  private static final Log log = LogFactory.getLog(Phone.class);

    /**
     *  PhoneStore for GuardedStore
     */
    public static class PhoneStore extends GuardedRecordStore<Phone> {
      public PhoneStore(Session session, TableMapping table) {
        super(session, table);
      }

      @Override
      protected void prepareRecord(Phone rec) {
        if (log.isTraceEnabled()) log.trace("buildForRecord "+rec);
        PhoneIndexStore indexStore = ((PhoneIndexStore)getSession().getRelated(PhoneIndex.class));
        indexStore.rebuildForRecord(rec);
      }

      @Override
      protected void prepareDelete(Phone rec) {
        if (log.isTraceEnabled()) log.trace("deleteForRecord "+rec);
        PhoneIndexStore indexStore = ((PhoneIndexStore)getSession().getRelated(PhoneIndex.class));
        indexStore.deleteForRecord(rec);
      }

      public Long copyPhone(Long phone_id) {
        // Only phn_number is carried over into a newly written record whose new id is returned. A
        // missing source gives null and nothing is written.
        Phone src = getRecord(phone_id);
        if (src == null) return null;
        Phone dst = newRecord();
        dst.phn_number = src.phn_number;
        dst.write(null);
        return dst.f_id;
      }

      /**
       * 指定したIDの電話番号レコードを削除する。
       * @param phone_id
       */
      public void deleteWithAttributes(Long phone_id) {
        if (log.isTraceEnabled()) log.trace("deleteWithAttr "+phone_id);
        // An id with no record is ignored, so repeated calls for the same id are harmless.
        Phone phone = getRecord(phone_id);
        if (phone == null) return;
        phone.delete(null);
      }

    }

    public static final int MAX_KIND_CODE = 4;


    @Column(size=20, comment="電話番号・FAX番号・携帯電話番号")
    public String phn_number;

    @Override
    public String toString() { return phn_number; }

}
