/*
 * A loading stage that, for the group ids the data cache requests, queries whether each group is
 * referenced by a maker and by a supplier. It builds one GroupSlot per group. Before storing the
 * slots in the cache it reorders them to the cache's id order, so slot i belongs to groupIds[i].
 * GroupNameColumn later reads those slots back row by row and shows the role labels.
 */
package com.cm55.gs.bl.group;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.DataCache;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.Table2;
import com.cm55.util.KeyedArraySorter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * グループ役のローダー。
 */
public final class GroupRoleLoader extends Stage {
  
  private static final Logger log = LoggerFactory.getLogger(GroupRoleLoader.class);

  private Table2<Group2> groupExt;

  public GroupRoleLoader(Table2<Group2> groupExt) {
    this.groupExt = groupExt;
  }
  
  @Override
  protected void loadChunk(DataCache dataCache) {
    
    // 必要なグループのID一覧
    Long[] groupIds = dataCache.getIds(groupExt);
    
    // グループのロールを取得するための問い合わせ
    QueryResult result = session.queryResult(
        "select G.f_id,max(M.f_id),max(S.f_id) from " +
        "br_group G left outer join gs_maker M on M.mkr_group_id=G.f_id left outer join " +
        "gs_supplier S on S.sup_group_id=G.f_id where G.f_id in ([) group by G.f_id", new Object[] {groupIds});

    // Sized to one slot per requested id; each query row fills the next free position.
    GroupSlot[] groupSlots = new GroupSlot[groupIds.length];
    int i = 0;
    
    // 各グループ毎にスロットを生成する
    try {
      while (result.next()) {
        // Column 0 is the group id; each role flag is true when the outer join found a matching
        // maker or supplier row.
        GroupSlot groupSlot = new GroupSlot((Long) result.getObject(0), result.getObject(1) != null, result.getObject(2) != null);
        groupSlots[i++] = groupSlot;
      }
    } finally {
      result.close();
    }
    
    // idに合わせて並び替え
    (new KeyedArraySorter.LongKeyedSorter<GroupSlot>() {
      @Override
      protected Long seedOf(GroupSlot ent) {
        return ent.id;
      }
    }).reorderBySeeds(groupIds, groupSlots);
    
    // データキャッシュに保存
    dataCache.putData(this, groupSlots);
  }
  
  public class GroupNameColumn extends ColumnDef {
    public GroupNameColumn(String name) {
      super(name);
    }
    @Override
    public String format(int row) {
      GroupSlot slot = (GroupSlot)columnSet.cache.getValue(GroupRoleLoader.this, row);
      // A row without a slot shows as empty text.
      if (slot == null) return "";
      return slot.toString();
    }
  }

  private class GroupSlot {
    private Long id;
    private boolean maker;
    private boolean supplier;
    private GroupSlot(Long id, boolean maker, boolean supplier) {
      this.id = id;
      this.maker = maker;
      this.supplier = supplier;
    }
    /**
     * Each role adds its label followed by a full-width space; a group with both roles gets both
     * labels, and one with neither gets an empty string.
     */
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      if (maker) {
        buf.append("メーカー　");
      }
      if (supplier) {
        buf.append("仕入先　");
      }
      return buf.toString();
    }
  }
}
