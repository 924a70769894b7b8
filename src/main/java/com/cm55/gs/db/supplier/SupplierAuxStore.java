/*
 * Keeps one optional byte payload per supplier and kind, with the supplier id and the kind ordinal
 * forming the composite key. AuxStore looks the row up by both values. It returns the raw bytes or
 * a deserialized object, creating a fresh instance when nothing is decoded. Setting bytes writes
 * the row, and setting null removes it.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.ByteCodec;

/**
 * 各種付帯情報の保存
 */
@Table2(
  tableName="gs_supp_aux", 
  schema="仕入先に関する任意の情報", 
  sequence="sau",
  entityType=SupplierAuxStore.AuxStore.class,
  primaryKey="0:sau_supplier_id,sau_kind"
)
public class SupplierAuxStore extends Record {
  
  @Column(comment = "仕入先ID")
  public Long sau_supplier_id; 

  @Column(comment = "付帯情報種類")
  public int sau_kind;

  @Column(nullable = true, comment = "付帯情報")
  public byte[] sau_bytes;
  
  /**
   * 付帯情報のタイプ
   * 序数で保存されるため、昔のタイプを変更してはいけない。
   * 必要ならdeprecatedにした上で新しく追加する
   */
  public static enum AuxStoreKey {

    /**
     * Ordinal 0.
     */
    NONE,
    GOODS_IMP_TEMPL, 
    BARGAIN_IMP_TEMPL,
    BUYING_IMP_TEMPL,
    EDLP_IMP_TEMPL, 
    GOODS_IMP_EXP_TEMPL, 
    ORDER_IMP_TEMPL,  

    PRICE_IMP_TEMPL
    ;

  }
  
  public static class AuxStore extends Store<SupplierAuxStore> {

    public AuxStore(Session session, TableMapping m) {
      super(session, m);
    }

    /**
     * 補助情報取得
     */
    public byte[] getBytes(Long supplierId, AuxStoreKey kind) {
      // The kind is matched by its ordinal, as stored by setBytes; no matching row gives null.
      SupplierAuxStore rec = findOne("sau_supplier_id=" + supplierId + " and sau_kind="+kind.ordinal());
      if (rec == null) return null;
      return rec.sau_bytes;
    }
    
    public <T> T  getOrNew(Long supplierId, AuxStoreKey key, Class<T> cls) {
      T obj = ByteCodec.deserialize(getBytes(supplierId, key));
      if (obj == null) {
        try {
          // Falls back to the class's no-argument constructor; any reflection failure is rethrown
          // unchecked.
          obj = cls.newInstance();
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
      return obj;
    }
    
    public void setBytes(Long supplierId, AuxStoreKey kind, byte[] bytes) {
      
      SupplierAuxStore rec = findOne("sau_supplier_id=" + supplierId + " and sau_kind="+kind.ordinal());
      // Null bytes mean remove: the existing row is deleted and no empty row is ever stored.
      if (bytes == null) {
        if (rec != null) rec.delete(null);
        return;
      }
      
      // A new row receives both key values before the first write, so later lookups with the same
      // pair find it.
      if (rec == null) {
        rec = newRecord();
        rec.sau_supplier_id = supplierId;
        rec.sau_kind = kind.ordinal();
      }
      rec.sau_bytes = bytes;
      rec.write(null);
    }
    
    public void setObject(Long supplierId, AuxStoreKey kind, Object map) {
      // Serializes with MapCodec before storing, so the stored bytes are whatever that codec
      // produces for the given object.
      setBytes(supplierId, kind, new MapCodec().serialize(map));
    }
  }
  
}
