/*
 * Finds makers whose groups share a name and merges each such set into one maker. The constructor
 * does all the searching up front: it reads every maker, buckets them by group name, keeps the
 * buckets holding two or more makers, and sorts them by group reading, reporting progress as four
 * child steps. retire then keeps the first maker of each bucket and moves the others'
 * GsMakerBarcodes entries, goods and supplier links onto it before deleting them and their groups.
 * slots is the shared state between the two, and retire consumes it.
 */
package com.cm55.gs.bl.maker;

import com.cm55.gs.bl.v.GroupRemover;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 同名グループの重複メーカーを統合するクラス
 */

public class DuplicateMerge {
  private static final Logger LOG = LoggerFactory.getLogger(DuplicateMerge.class);

  protected Session session;
  protected MakerGroup[] slots;

  // 進捗情報の分割 makers fetch/group/select/sort
  public DuplicateMerge(ProgressInfo progRoot, Session session) {

    if (LOG.isTraceEnabled())
      LOG.trace("MakerRetirement");

    if (progRoot == null)
      progRoot = new ProgressInfo();
    // Four children follow: fetch, grouping, list filtering and array conversion.
    ProgressInfo progArray = progRoot.addChild(null, 4);

    this.session = session;

    Maker.MakerStore makerStore = (Maker.MakerStore) session.getRelated(Maker.class);
    Group2.GroupStore groupStore = (Group2.GroupStore) session.getRelated(Group2.class);

    ProgressInfo fetchCounter = progArray.addChild("全メーカー取得", 1);
    Maker[] makers = makerStore.getAll(fetchCounter);
    fetchCounter.done();

    Map<String, MakerGroup> dupMap = new HashMap(); // 重複グループのマップ

    // メーカーグループ化で２つ以上のリストのみを抽出する。
    ProgressInfo groupCounter = progArray.addChild("重複リスト作成", makers.length);
    for (Maker maker : makers) {
      groupCounter.inc();

      Group2 group = groupStore.findById(maker.mkr_group_id);

      String name = group.grp_name.trim();
      // The map key is the trimmed name, so names that differ only by surrounding spaces fall
      // into the same bucket.
      MakerGroup slot = dupMap.get(name);

      if (slot == null) {
        slot = new MakerGroup(name, group.grp_yomi);
        dupMap.put(name, slot);
      }
      slot.addMaker(maker);
    }
    groupCounter.done();

    ArrayList<MakerGroup> slotList = new ArrayList();

    ProgressInfo listCounter = progArray.addChild("リスト整理", dupMap.values().size());
    for (MakerGroup slot : dupMap.values()) {
      listCounter.inc();
      // Buckets with a single maker have nothing to merge and are dropped.
      if (slot.size() == 1)
        continue;
      slotList.add(slot);
    }
    listCounter.done();

    ProgressInfo arrayCounter = progArray.addChild("配列化", 1);
    slots = slotList.toArray(new MakerGroup[0]);

    Arrays.sort(slots, new Comparator<MakerGroup>() {
      @Override
      public int compare(MakerGroup o1, MakerGroup o2) {
        return o1.yomi.compareTo(o2.yomi);
      }
    });

    arrayCounter.done();

    if (LOG.isTraceEnabled()) {
      for (MakerGroup slot : slots) {
        LOG.trace("" + slot);
      }
    }

    progRoot.done();
  }

  public MakerGroup[] getSlots() {
    return slots;
  }

  /**
   * Lists each bucket as name, full-width colon, count and two full-width spaces, three per line.
   * For example, five buckets give three on the first line and two on the second, with no trailing
   * newline.
   */
  public String summary() {
    StringBuilder buf = new StringBuilder();

    int columns = 0;

    for (MakerGroup slot : slots) {
      buf.append(slot.name + "：" + slot.size() + "　　");

      if (++columns == 3) {
        buf.append("\n");
        columns = 0;
      }
    }

    return buf.toString();
  }

  public void retire() {

    if (LOG.isTraceEnabled())
      LOG.trace("retirement");

    // 先頭のメーカーを残し、残りをそこへ統合する
    for (MakerGroup slot : slots) {
      // remove(0) keeps the maker that came first from readAll and leaves only the makers to
      // dismiss in the slot's list.
      Maker binded = slot.makers.remove(0);
      for (Maker dismiss : slot.makers) {
        bindMakerTo(dismiss, binded);
      }
    }

    if (LOG.isTraceEnabled()) {
      GsMakerBarcodes operator = GsMakerBarcodes.load(session);
      operator.dump(System.out);
    }
  }

  /** dismissをbindedへ統合する。商品情報、仕入先情報を移し、メーカーをグループを削除する */
  protected void bindMakerTo(Maker dismiss, Maker binded) {

    if (LOG.isTraceEnabled()) {
      LOG.trace("bindMakerTo bind " + dismiss + " to " + binded);
    }

    // The order matters: every reference is moved to binded before dismiss and its group are
    // deleted.
    GsMakerBarcodes operator = GsMakerBarcodes.load(session);
    operator.replaceMaker(dismiss.f_id, binded.f_id);
    operator.save(null);

    // 商品のメーカーを置き換える
    Set<Long> goodsIds =
        session.querySet("select f_id from gs_goods where gds_maker_id=" + dismiss.f_id);
    for (Long goodsId : goodsIds) {
      Goods goods = session.getById(goodsId);
      goods.gds_maker_id = binded.f_id;
      goods.write(null);
    }

    // 残存側の仕入先IDの集合を取得する
    Set<Long> supplierIds = new HashSet();
    QueryResult qr = session.queryResult("select mks_supplier_id from gs_maker_supplier where mks_maker_id="
        + binded.f_id);
    try {
      while (qr.next())
        supplierIds.add((Long) qr.getObject(0));
    } finally {
      qr.close();
    }

    // 仕入先のメーカーを置き換える
    MakerSupplier.MakerSupplierStore msStore =
        (MakerSupplier.MakerSupplierStore) session.getRelated(MakerSupplier.class);
    MakerSupplier[] msRecs = msStore.getWhere(null, "mks_maker_id=" + dismiss.f_id);
    for (MakerSupplier msRec : msRecs) {
      if (supplierIds.contains(msRec.mks_supplier_id)) {
        msRec.delete(null); // 重複する場合はそこには無いものと判断してdelete
      } else {
        msRec.mks_maker_id = binded.f_id;
        msRec.write(null);
      }
    }

    dismiss.delete(null);

    // メーカーグループを削除する
    Group2.GroupStore groupStore = (Group2.GroupStore) session.getRelated(Group2.class);
    // The group is looked up through the in-memory dismiss object, whose mkr_group_id is still set
    // after its record was deleted.
    Group2 group = groupStore.findById(dismiss.mkr_group_id);

    GroupRemover.deleteGroup(session, group);
  }

  public static class MakerGroup {

    /** グループ名 */
    private String name;

    /** グループ読み */
    private String yomi;

    private ArrayList<Maker> makers;

    private MakerGroup(String name, String yomi) {
      this.name = name;
      this.yomi = yomi;
      makers = new ArrayList();
    }

    private void addMaker(Maker maker) {
      makers.add(maker);
    }

    public int size() {
      return makers.size();
    }

    public String toString() {
      StringBuilder buf = new StringBuilder();

      buf.append(name + " ... ");
      for (Maker maker : makers) {
        buf.append(maker.f_id + " ");
      }
      return buf.toString();
    }
  }

}
