/*
 * Holds every supplier id with its group's reading, loaded in one query and sorted by reading.
 * Add, refresh and remove keep that order. Each re-sorts where needed and returns the index the
 * caller should select next.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 読みの順に並べた仕入先の一覧 */
public class SupplierModel {
  private Session session;
  private List<SupplierEntry> entries;

  /**
   * Plain String comparison, so empty readings sort first.
   */
  private static final Comparator<SupplierEntry> YOMI_COMPARATOR = new Comparator<SupplierEntry>() {
    public int compare(SupplierEntry a, SupplierEntry b) {
      return a.yomi.compareTo(b.yomi);
    }
  };
  
  public SupplierModel(Session session) {
    this.session = session;
    entries = new ArrayList<SupplierEntry>();
    // The outer join keeps suppliers without a group; their null reading becomes an empty string
    // below.
    QueryResult qr = session.queryResult("select S.f_id, G.grp_yomi from gs_supplier S left outer join br_group G on G.f_id=S.sup_group_id");
    try {
      while(qr.next()) {
        Long f_id = (Long)qr.getObject(0);
        String yomi = qr.getString(1);
        if (yomi == null) yomi = "";
        entries.add(new SupplierEntry(f_id, yomi));
      }
    } finally {
      qr.close();
    }
    Collections.sort(entries, YOMI_COMPARATOR);
  }
  
  public class SupplierEntry {
    private SupplierEntry(Long id, String yomi) {
      this.id = id;
      this.yomi = yomi;
    }
    public String getYomi() {
      return yomi;
    }
    private void refreshYomi() {
      Group2 group = getSupplier().getGroup();
      yomi = (group == null || group.grp_yomi == null) ? "" : group.grp_yomi;
    }
    
    /** 仕入先を取得する。毎回セッションから取得する */
    public Supplier getSupplier(){
      return (Supplier)session.getById(id);
    }
    /** 仕入先のグループを取得する。毎回セッションから取得する */
    public Group2 getGroup() {
      return (Group2)session.getById(getSupplier().sup_group_id);
    }
    public final Long id;
    private String yomi;
  }
  
  public int getRowCount() {
    return entries.size();
  }
  
  public SupplierEntry getRow(int n) {
    return entries.get(n);
  }
  
  /** 読みの先頭文字が指定のかな行に属する最初のエントリの位置を得る。無ければ-1 */
  public int toRowIndex(int row) {
    for (int i = 0; i < entries.size(); i++) {
      SupplierEntry slot = entries.get(i);
      // An empty reading is looked up under '他' as its first character.
      char c = '他';
      if (slot.yomi.length() > 0) c = slot.yomi.charAt(0); 
      if (KanaCharacters.kanaRowIndex(c) == row) {
        return i;
      }
    }
    return -1;
  }

  /** 仕入先を追加し、並べ替え後の位置を返す */
  public int indexOfId(Long supId) {
    Supplier sup = (Supplier)session.getById(supId);
    Group2 group = sup.getGroup(); 
    entries.add(new SupplierEntry(supId, (group == null || group.grp_yomi == null) ? "" : group.grp_yomi));
    Collections.sort(entries, YOMI_COMPARATOR);
    // Linear search by id after sorting; if the id occurs twice, the first position is returned.
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).id.equals(supId)) return i;
    }
    assert false;
    return -1;
  }
  
  /** エントリの読みを取得し直し、並べ替え後の位置を返す */
  public int reloadRow(int n) {
    SupplierEntry slot = entries.get(n);
    slot.refreshYomi();
    Collections.sort(entries, YOMI_COMPARATOR);
    for (int i = 0; i < entries.size(); i++) {
      // Searches by identity so the refreshed entry itself is found even if another entry shares
      // its reading.
      if (entries.get(i) == slot) return i;
    }
    assert false;
    return -1;
  }

  /** エントリを削除し、次に選択すべき位置を返す */
  public int removeRow(int n) {
    entries.remove(n);
    // For example, removing index 2 from three entries leaves two and returns 1. Removing the only
    // entry returns -1.
    if (n < entries.size()) return n;
    return n-1;
  }
}
