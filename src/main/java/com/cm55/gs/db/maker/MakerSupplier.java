/*
 * Stores the many-to-many links between makers and suppliers, one row per pair keyed by both ids.
 * The nested store resolves one side from the other by collecting ids from link rows and loading
 * the records through the related supplier or maker store. It deletes every link of a maker or
 * supplier, and builds id maps ordered by the group reading of the other side. It also inserts,
 * moves or removes single pairs. Maker.deleteCascade relies on deleteByMakerId to clear links
 * before the maker row goes.
 */
package com.cm55.gs.db.maker;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メーカーと仕入先の多対多関係レコード。
 */
@Table2(
  tableName="gs_maker_supplier",
  entityType=MakerSupplier.MakerSupplierStore.class,
  primaryKey="0:mks_maker_id,mks_supplier_id",
  sequence="mks"
)
public class MakerSupplier extends com.cm55.gs.orm.Record {
   
  private static final Log log = LogFactory.getLog(MakerSupplier.class);
  
  /**
   * Together with mks_supplier_id this forms the composite primary key declared above.
   */
  @Column(references=Maker.class, label="メーカーのID")
  public Long mks_maker_id;
  
  @Column(references=Supplier.class, label="仕入先のID")
  public Long mks_supplier_id;
  
  public static class MakerSupplierStore extends Store<MakerSupplier> {
    
    public MakerSupplierStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    //取り扱う仕入先指定時
    public Supplier[] getSuppliersByMakerId(final Long maker_id) {
      // The trace check comes first so no message string is built when tracing is off.
      if (log.isTraceEnabled()) log.trace("getSuppliersByMakerId "+maker_id);
      MakerSupplier[] recs = getWhere(null, "mks_maker_id="+maker_id);
      
      // Collecting into a set drops repeated supplier ids before the batch lookup.
      final Set<Long>supplierIds = new HashSet<>(recs.length);
      for (MakerSupplier rec:recs) {
        supplierIds.add(rec.mks_supplier_id);
      }
      
      Supplier.SupplierStore supplierStore=(Supplier.SupplierStore)session.getRelated(Supplier.class);
      if (log.isTraceEnabled()) { for (Long id:supplierIds) log.trace("  id:"+id);}
      // All suppliers for the collected ids are fetched in one call, with no progress reporting.
      return supplierStore.getRecordsByIds((ProgressInfo)null, supplierIds);

    }
    
    //取り扱うメーカー指定時
    public Maker[] getMakersBySupplierId(Long supplier_id) {
      
      MakerSupplier[]recs = getWhere(null, "mks_supplier_id="+supplier_id);
      
      Set<Long>makerIds = new HashSet<Long>(recs.length);
      // Mirrors getSuppliersByMakerId: distinct maker ids are gathered and then loaded in one call
      // through the maker store.
      for (MakerSupplier rec:recs) makerIds.add(rec.mks_maker_id);
      
      Maker.MakerStore makerStore = (Maker.MakerStore)session.getRelated(Maker.class);
      return makerStore.getRecordsByIds((ProgressInfo)null, makerIds);
    }
    
    public void deleteBySupplierId(Long supplierId) {
      // Each link is removed one at a time through the record's own delete.
      for (MakerSupplier rec: getWhere(null, "mks_supplier_id="+supplierId)) {
        rec.delete(null);
      }
    }
   
    public void deleteByMakerId(Long makerId) {
      for (MakerSupplier rec: getWhere(null, "mks_maker_id="+makerId)) {
        rec.delete(null);
      }
    }
    
    /**
     * メーカーと仕入先を指定してレコードを得る
     */
    public MakerSupplier findByMakerAndSupplier(Long makerId, Long supplierId) {
      // Same lookup as findPair, but with the ids placed in the condition text instead of bound as
      // parameters.
      return findOne("mks_maker_id="+makerId+" and mks_supplier_id="+supplierId);
    }
    
    
    /**
     * Groups supplier ids by maker id. Rows arrive ordered by the supplier group's reading and are
     * appended in order, so each list follows that order. For example, rows (1,A),(2,B),(1,C) give
     * 1→[A,C] and 2→[B]. The map is a HashMap, so its makers have no order.
     */
    public Map<Long,List<Long>>getSupplierIdsByMakerSorted() {
      QueryResult qr = session.queryResult(
        "select mks_maker_id,mks_supplier_id from"+
        " gs_maker_supplier MS left outer join gs_supplier S on S.f_id=MS.mks_supplier_id"+
        " left outer join br_group G on S.sup_group_id=G.f_id order by G.grp_yomi"
      );
      Map<Long,List<Long>> map = new HashMap<>();
      try {
        while (qr.next()) {
          Long maker = (Long)qr.getObject(0);
          Long supplier = (Long)qr.getObject(1);
          List<Long> supSet = map.get(maker);
          if (supSet == null) {
            supSet = new ArrayList<>();
            map.put(maker, supSet);
          }
          supSet.add(supplier);
        }
        return map;
      } finally {
        qr.close();
      }
    }
        
    /**
     * Inverse of getSupplierIdsByMakerSorted: the map is keyed by supplier, and each list of maker
     * ids follows the maker group's reading.
     */
    public Map<Long, List<Long>> getMakerIdsBySupplierSorted() {
      QueryResult qr = session.queryResult(
        "select mks_maker_id,mks_supplier_id from"+
        " gs_maker_supplier MS left outer join gs_maker M"+
        " on MS.mks_maker_id=M.f_id left outer join br_group G on G.f_id=M.mkr_group_id"+
        " order by G.grp_yomi"
      );
      Map<Long, List<Long>>map = new HashMap<>();
      try {
        while (qr.next()) {
          Long maker = (Long)qr.getObject(0);
          Long supplier = (Long)qr.getObject(1);
          List<Long> makerSet = map.get(supplier);
          if (makerSet==null) {
            makerSet = new ArrayList<>();
            map.put(supplier, makerSet);
          }
          makerSet.add(maker);
        }
        return map;
      } finally {
        qr.close();
      }
    }
    
    /**
     * メーカーと仕入先の組を探す
     */
    public MakerSupplier findPair(Long makerId, Long supplierId) {
      return findOne("mks_maker_id=? and mks_supplier_id=?", new Object[]{makerId, supplierId});
    }
    
    /**
     * 組を作成する
     */
    public void insertPair(Long makerId, Long supplierId) {
      MakerSupplier rec = newRecord();
      rec.mks_maker_id = makerId;
      rec.mks_supplier_id = supplierId;
      rec.insert(null);
    }
    
    /**
     * 仕入先と取引メーカの関係を変更する。
     * 両方nullを指定することはできない。
     * srcがnullなら新規作成、dstがnullなら削除する。
     */
    public void changeMakerForSupplier(Long supplierId, Long srcMakerId, Long dstMakerId) {
      assert (supplierId!=null);
      assert (srcMakerId != null || dstMakerId != null);
      // A null source means no link exists yet, so a new pair is inserted for the destination
      // maker.
      if (srcMakerId==null) {
        insertPair(dstMakerId, supplierId);
      } else if (dstMakerId == null) {
        // A null destination removes the existing pair, which must already exist because
        // findPair's result is used directly.
        findPair(srcMakerId, supplierId).delete(null);
      } else {
        // With both ids given, the existing link is moved by rewriting its maker id while keeping
        // the same supplier.
        MakerSupplier rec = findPair(srcMakerId, supplierId);
        rec.mks_maker_id = dstMakerId;
        rec.write(null);
      }
    }
    
    /**
     * メーカーと取引する仕入先の関係を変更する。
     */
    public void changeSupplierForMaker(Long makerId, Long srcSupplierId, Long dstSupplierId) {
      assert (makerId!=null);
      assert (srcSupplierId!=null || dstSupplierId != null);
      // Same three cases as changeMakerForSupplier with the roles swapped: insert for a null
      // source, delete for a null destination, otherwise repoint the supplier id.
      if (srcSupplierId==null) {
        insertPair(makerId, dstSupplierId);
      } else if (dstSupplierId == null) {
        findPair(makerId, srcSupplierId).delete(null);
      } else {
        MakerSupplier rec = findPair(makerId, srcSupplierId);
        rec.mks_supplier_id = dstSupplierId;
        rec.write(null);
      }
    }
        
  }

  

}
