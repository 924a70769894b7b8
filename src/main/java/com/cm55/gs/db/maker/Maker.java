/*
 * Defines the maker record, which holds only a group reference and a numeric code. The maker's
 * name, reading and customer are read from that group through the session's related group store on
 * every call. The nested store finds makers by customer code, group, code or goods, and builds a
 * kana tree of maker groups. It also creates makers with codes drawn from the counter service.
 * Deleting a maker first removes its maker–supplier links, then the maker, under one transaction,
 * and the mapping chains maker rows to their groups.
 */
package com.cm55.gs.db.maker;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.util.CounterService;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * メーカーコード。
 */
@Table2(
  tableName="gs_maker",
  entityType=Maker.MakerStore.class,
  sequence="mkr"
)
public class Maker extends com.cm55.gs.orm.Record {
  private static final long serialVersionUID = 1L;
  
  /**
   * Every maker points at one group, and the name and reading shown for a maker come from that
   * group rather than from this record.
   */
  @Column(references=Group2.class, label="メーカーグループ", required=true)
  public Long mkr_group_id;
  
  /**
   * createMaker fills this from the counter service keyed by the table name, and the column is
   * declared unique.
   */
  @Column(label="コード", unique=true)
  public int mkr_code;
  
  @Override
  public String describe() {
    // Delegates to the store's getGroupNameOf, so a maker whose group is missing describes itself
    // as an empty string.
    return ((MakerStore)getStore()).getGroupNameOf(this);
  }

  
  public String toString() {
    return getName();
  }
  
  /**
   * Follows maker to group to customer and returns that customer's code.
   */
  public int getCustomerCode() {
    return getGroup().getCustomer().cst_code;
  }
  
  /**
   * Returns an empty string rather than null when no group matches, so toString can print it
   * directly.
   */
  public String getName() {
    GroupStore groupStore = (GroupStore)getSession().getRelated(Group2.class);
    Group2 group = groupStore.getRecord(mkr_group_id); 
    if (group == null) return "";
    return group.grp_name;
  }
  
  public String getYomi() {
    GroupStore groupStore = (GroupStore)getSession().getRelated(Group2.class);
    Group2 group = groupStore.getRecord(mkr_group_id); 
    if (group == null) return "";
    return group.grp_yomi;
  }
  
  /**
   * Unlike getName and getYomi, this hands back the group record itself, which getName treats as
   * possibly null.
   */
  public Group2 getGroup() {
    GroupStore store = (GroupStore)getSession().getRelated(Group2.class);
    return store.getRecord(mkr_group_id);
  }
  
  /**
   * 削除しようとしたとき、ブロックしているものを取得する
   * @return ブロックしているものの説明
   */
  public String getDeleteBlockers() {
    
    // Supplier links are left out of the blockers because deleteCascade removes them itself, so
    // only other referring records stop a deletion.
    Set<Class<? extends Record>>except = new HashSet<>();
    except.add(MakerSupplier.class);
    return describeReferrers(except);
    
  }
  
  /**
   * カスケード削除
   */
  public void deleteCascade(Object sender) {

    // The link deletion and the maker deletion both run under this transaction so they are
    // committed together.
    Transaction transaction = getSession().setSavePoint();
    try {

      // 該当のMakerIdがあるmaker_supplierを削除
      MakerSupplier.MakerSupplierStore msStore =
        (MakerSupplier.MakerSupplierStore)getSession().getRelated(MakerSupplier.class);
      // Links go first so that no maker–supplier row is left pointing at the deleted maker.
      msStore.deleteByMakerId(f_id); 
      
      this.delete(sender);
      
      transaction.commit();
      
    } finally {
      transaction.rollback();
    }
    
    
  }
  public static final class MakerStore extends Store<Maker>{
    
    public MakerStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Walks from customer to its group to the maker sharing that group, and reads only the first
     * row.
     */
    public Maker findByCustomerCode(int customerCode) {
      QueryResult qr = session.queryResult(
        "select MKR.f_id from gs_customer CST"+
         " left outer join br_group GRP on GRP.f_id=cst_group_id"+
         " left outer join gs_maker MKR on mkr_group_id=GRP.f_id"+
         " where cst_code="+customerCode
      );
      try {
        // With no customer of that code there is no row and the result is null.
        if (!qr.next()) return null;
        Long id = (Long)qr.getObject(0);
        return (Maker)session.getById(id);
      } finally {
        // The result is closed on every path, including the early null return.
        qr.close();
      }
    }

    /**
     * Gathers the group of every maker, adding each to the group store's cache, then passes them
     * to KanaCharacters.buildTree under a root labelled メーカー.
     */
    public TreeNodeWrapper getGroupTree() {
      
      Group2.GroupStore groupStore = (Group2.GroupStore)getSession().getRelated(Group2.class);
      
      QueryResult qr = getSession().queryResult(
        "select br_group.* from gs_maker"+
         " left outer join br_group on gs_maker.mkr_group_id=br_group.f_id"
      );
      
      ArrayList<Group2> list = new ArrayList<Group2>();
      try {
        while (qr.next()) {
          list.add(groupStore.addToCache(groupStore.readRecord(qr)));
        }
      } finally {
        qr.close();
      }
      
      return KanaCharacters.buildTree(list.toArray(new Group2[0]),"メーカー");
      
    }
   
    public Maker findByGroupId(Long group_id) {
      // When several makers share a group the first match is returned, and null when none does.
      Maker[]recs = getWhere(null, "mkr_group_id="+group_id);
      if (recs.length<1)return null;
      return recs[0];
    }
    
    /**
     * このメーカーが取り扱っている商品IDの一覧を得る。
     * @param id メーカーID
     * @return このメーカーが取り扱っている商品
     */
    public Set getGoodsIdsByGroupId(Long id) throws SQLException{
      
      // Loads every goods record and filters in memory, comparing the given id with each goods'
      // maker id despite the method name, so cost grows with the whole goods table.
      Goods.GoodsStore goodsStore = (Goods.GoodsStore)getSession().getRelated(Goods.class);
      
      Goods[]recs = goodsStore.getAll(null);
      Set<Long>set = new HashSet<Long>();
      
      for (int i=0; i<recs.length; i++) {
        if (recs[i].getMakerId().equals(id)) {
          set.add(recs[i].getId());
        }
      }
      return set;
    }
    
    
    /**
     * Takes the first row with the given code and registers the record in this store's cache, or
     * returns null when no maker has that code.
     */
    public Maker findByCode(int code) {
      QueryResult qr = getSession().queryResult(
                               "select * from "+getTableName()+
                                " where mkr_code="+code);
      try {
        if (!qr.next()) return null;
        return addToCache(readRecord(qr));
      } finally {
        qr.close();
      }
      
    }
    
    public String getGroupNameOf(Maker maker) {
      Group2.GroupStore groupStore = (Group2.GroupStore)session.getRelated(Group2.class);
      Group2 group = groupStore.getRecord(maker.mkr_group_id);
      if (group==null) return "";
      return group.grp_name;
    }
   
    /**
     * A null id, an unknown maker and a missing group all yield an empty string.
     */
    public String getGroupNameById(Long maker_id) {
      if (maker_id==null)return "";
      Maker maker = getRecord(maker_id);
      if (maker == null)return "";
      return getGroupNameOf(maker);
    }
    
    /**
     * Creates and writes a maker in one step, taking its code from the next counter value for this
     * table.
     */
    public Maker createMaker(Long groupId) {
      Maker maker = newRecord();
      CounterService counterHandler = InjectorHolder.get(CounterService.class);
      maker.mkr_code = counterHandler.nextNumber(getTableName());
      maker.mkr_group_id = groupId;
      maker.write(null);
      return maker;
    }

    
    public Set<Long>findIdsByGroupIds(Set<Long>groupIds) {
      final Set<Long>result = new HashSet<Long>();
      // The group ids are passed as one array argument for the bracket marker in the in-list, and
      // null ids in the rows are skipped.
      session.queryAsync(null,
        "select f_id from gs_maker where mkr_group_id in ([)", 
        new Object[]{groupIds.toArray(new Long[0])},
        new QueryResult.RowCallback() {
          @Override public void onRow(QueryResult qr) {
            Long id = (Long)qr.getObject(0);
            if (id != null) result.add(id);
          }
        }
      );
      return result;
    }
    
  }

  public static class MakerMapping extends SchemaBase<Maker> {
    public SchemaRef<Group2>groups;
      
    public MakerMapping(Session session) {
      super(session, Maker.class);
      // The stages chain the maker source and a group reference built on it, and the groups field
      // keeps that reference so callers can reach each maker's group.
      list = new SchemaSet(session, new Stage[]{
        query = new IdSource.SchemaEntry<Maker>(Maker.class),
        groups = new SchemaRef<Group2>(Group2.class, query),
      });
    }
  }

  
}
