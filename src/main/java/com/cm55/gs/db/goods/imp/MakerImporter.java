/*
 * Resolves the maker of each imported goods row and registers makers that do not exist yet. A
 * row's maker ID comes from the maker-name column through a lazily loaded name-to-ID map, or from
 * its JAN code through maker barcodes. presumeMakerIdsByName overwrites every given row's ID, even
 * with null, while presumeMakerIdsByJanCode sets only the IDs it finds, so where both apply the
 * later call wins. registerMakers expects names in exactly the order findUnregisteredMakerNames
 * returns them. It creates a location, group and maker for each name, then reloads the map and
 * reassigns IDs by name.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 読み込んだ商品データに関してのメーカー操作
 *
 */
public class MakerImporter {

  private static final Logger logger = LoggerFactory.getLogger(MakerImporter.class);

  private Session session;

  private GoodsUpdateBase rows;

  private boolean hasMakerNameColumn;

  private boolean hasJanCodeColumn;

  /**
   * Cache built by getMakerIdsByName; setting it to null forces a reload on the next call.
   */
  private Map<String, Long> makerIdsByName;

  private GsMakerBarcodes makerBarcodes;

  /**
   *
   * @param rowsModel 商品シート
   */
  public MakerImporter(GoodsUpdateBase rowsModel) {

    this.rows = rowsModel;
    GoodsImportSheet dataModel = rowsModel.getModel();
    ImportTemplate template = dataModel.getTemplate();
    this.session = dataModel.getSession();

    this.hasMakerNameColumn = template.hasFunc(GoodsColumnFunc.MakerName.class);
    this.hasJanCodeColumn = template.hasFunc(GoodsColumnFunc.JanCode.class);
  }

  /**
   * メーカー名カラムを持っているか。
   */
  public boolean hasMakerNameColumn() {
    return hasMakerNameColumn;
  }

  /**
   * JanCodeカラムを持っているか
   */
  public boolean hasJanCodeColumn() {
    return hasJanCodeColumn;
  }

  /**
   * 取込むべきデータのうち、まだ登録されていない法人名
   * @param indexes 商品シートの行インデックス
   * @return 法人名
   */
  public String[] findUnregisteredMakerNames(int[] indexes) {

    if (logger.isTraceEnabled()) logger.trace("unregisteredNames "+indexes.length);
    List<String> list = new ArrayList<>();


    // Output follows the order of indexes and keeps duplicate names; rows with no name or an
    // already known name are left out. Example: rows 3 and 5 both naming an unknown A give A, A.
    for (int index: indexes) {
      GoodsImportSheet.GoodsImportRow row = rows.getRow(index);
      String name = row.getStringValueByClass(GoodsColumnFunc.MakerName.class);
      if (name == null) continue;
      if (getMakerIdsByName().containsKey(name)) continue;
      list.add(name);
    }
    if (logger.isTraceEnabled()) logger.trace("  "+list.size());
    return list.toArray(new String[0]);
  }

  public void presumeMakerIdsByName(int[] indexes) {

    if (logger.isTraceEnabled()) logger.trace("presumeFromMakerName "+indexes.length);
    Map<String, Long> nameMap = getMakerIdsByName();
    for (int index: indexes) {
      GoodsImportSheet.GoodsImportRow row = rows.getRow(index);
      Long makerId = null;
      String name = row.getStringValueByClass(GoodsColumnFunc.MakerName.class);
      // A missing or unknown name sets the row's maker ID to null, replacing any value set
      // earlier.
      if (name != null)
        makerId = nameMap.get(name);

      row.setMakerId(makerId);
      if (logger.isTraceEnabled()) logger.trace("  "+index+" ... "+makerId);
    }
  }

  public void presumeMakerIdsByJanCode(int []indexes) {

    // Barcodes are loaded on the first call and reused afterwards.
    if (makerBarcodes == null)
      makerBarcodes = GsMakerBarcodes.load(session);

    for (int index: indexes) {
      GoodsImportSheet.GoodsImportRow row = rows.getRow(index);
      String janCode = row.getStringValueByClass(GoodsColumnFunc.JanCode.class);
      if (janCode == null) continue;
      Long makerId = makerBarcodes.findMakerId(janCode);
      if (makerId != null) {
        row.setMakerId(makerId);
      }
    }
  }


  /**
   * 取込データに関して、指定されたメーカー名を登録する。
   * 既にに登録されている場合は何もしない。また、名称が重複する場合は、最初の1つだけが登録され、後は無視さる。
   * @param indexes 取込データの行インデックス
   * @param names indexesに対応したメーカー名
   * @param yomis 同、よみ
   */
  public void registerMakers(ProgressInfo progRoot, int[] indexes, String[] names, String[] yomis) {
    if (progRoot == null) progRoot = new ProgressInfo();

    if (logger.isTraceEnabled()) logger.trace("createSelections "+indexes.length);
    /**
     * 登録すべきメーカー名一覧を取得する。これはindexes, names, yomisに対応した順序だが、
     * 登録済みの法人名は含まれない。
     */
    String [] unregistered = findUnregisteredMakerNames(indexes);

    // names must equal, element for element, what findUnregisteredMakerNames returns now for the
    // same indexes, and yomis must be parallel to names. Otherwise IllegalArgumentException is
    // thrown before anything is written.
    if (names.length != yomis.length || names.length != unregistered.length)
      throw new IllegalArgumentException();

    for (int i = 0; i < names.length; i++) {
      if (!names[i].equals(unregistered[i]))
        throw new IllegalArgumentException();
    }

    Location.LocationStore locStore = (Location.LocationStore) session.getRelated(Location.class);
    Group2.GroupStore groupStore = (Group2.GroupStore) session.getRelated(Group2.class);
    Maker.MakerStore makerStore = (Maker.MakerStore) session.getRelated(Maker.class);

    Transaction savept = session.setSavePoint();
    try {
      Set<String> registeredSet = new HashSet<>();
      ProgressInfo progCounter = progRoot.addChild(null, names.length);

      for (int i = 0; i < names.length; i++) {
        progCounter.inc();
        String name = names[i];
        String yomi = yomis[i];

        /** 同名の法人名が既に登録されていたらスキップする */
        if (registeredSet.contains(name)) continue;

        // Each maker needs a new location, then a group bound to it carrying the name and yomi,
        // then a maker linked to the group. Each ID is taken only after its record is written, so
        // this order must hold.
        Location location = locStore.newRecord();
        location.write(null);

        Group2 group = groupStore.newRecord();
        group.grp_location_id = location.f_id;
        group.grp_name = name;
        group.setYomi(yomi);
        group.write(null);
        group.findCustomer();

        makerStore.createMaker(group.f_id);
        if (logger.isTraceEnabled()) logger.trace("registered["+name+"]["+yomi+"]");
        registeredSet.add(name);
      }
      savept.commit();
      // Cleared after commit so that the reassignment below sees the new makers.
      makerIdsByName = null;
      presumeMakerIdsByName(indexes);
    } finally {
      savept.rollback();
      progRoot.done();
    }

  }


  /**
   * 名前->メーカーIDのマップを取得する
   * マップは初回呼び出しで作成され、それが返される
   * 作成後にマップ情報に過不足が生じた場合はnullにして再ロードさせる
   * @return メーカーIDのマップ
   */
  private Map<String, Long> getMakerIdsByName() {
    if (makerIdsByName != null) return makerIdsByName;

    makerIdsByName = new HashMap<>();

    // The left outer join keeps makers without a group, whose name is then null. If two makers
    // share a name, the one read last overwrites the other in the map.
    QueryResult qr = session.queryResult(
      "select grp_name, mkr.f_id from gs_maker mkr left outer join br_group grp on grp.f_id=mkr_group_id");

    try {
      while (qr.next()) {
        String name = qr.getString(0);
        Long id = qr.getLong(1);
        makerIdsByName.put(name, id);
        if (logger.isTraceEnabled()) logger.trace("getNameMap "+name+", "+id);
      }
    } finally {
      qr.close();
    }
    return makerIdsByName;
  }
}
