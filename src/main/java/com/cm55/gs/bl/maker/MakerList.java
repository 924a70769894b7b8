/*
 * Presents all makers as an indexable list ordered by customer code, group name or group reading.
 * load runs one query for the maker ids in the chosen order and wraps each in a MakerEntry that
 * fetches its Maker lazily and caches it. items is null whenever the list must be queried again.
 * size and get call load, while setOrderType, indexOfMaker and reset clear the cache.
 */
package com.cm55.gs.bl.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * メーカーを読んだものをリストにして提供する
 */
public class MakerList {

  private static final Logger LOG = LoggerFactory.getLogger(MakerList.class);

  private Session session;

  public MakerList(Session session) {
    this.session = session;
  }

  public static enum SortOrder {
    /** メーカーコード */
    CODE("メーカーコード"),
    /** メーカー名 */
    NAME("メーカー名称"),
    /** メーカー読み */
    YOMI("メーカーよみ");

    public final String desc;

    /**
     * Labels follow the declaration order of values(), so index 0 is CODE's label, matching
     * ordinal().
     */
    public static final String[] descriptions = new Converter<SortOrder, String>(String.class) {
      @Override
      public String convert(SortOrder type) {
        return type.desc;
      }
    }.toTypedArray(values());

    SortOrder(String desc) {
      this.desc = desc;
    }
  }

  private SortOrder orderType = SortOrder.CODE;

  public SortOrder getOrderType() {
    return orderType;
  }

  public void setOrderType(SortOrder type) {
    this.orderType = type;
    // Clearing items first is required, because load returns at once while items is set.
    items = null;
    load();
  }

  /** メーカーリスト */
  private MakerEntry[] items;

  /** メーカーエントリ */
  public class MakerEntry {
    /** メーカーID */
    public final Long makerId;

    /** メーカー取得 */
    public Maker getMaker() {
      // Once fetched, the Maker is kept for the life of the entry and is not read again.
      if (maker != null)
        return maker;
      maker = session.getById(makerId);
      return maker;
    }

    /**
     * キャッシュ
     */
    private Maker maker;

    private MakerEntry(Long id) {
      makerId = id;
    }
  }

  public int size() {
    load();
    return items.length;
  }

  public MakerEntry get(int row) {
    load();
    return items[row];
  }

  /**
   * This always queries again, so makers added since the last load are found. An absent id returns
   * -1, after the assertion fails when assertions are enabled.
   */
  public int indexOfMaker(Long makerId) {
    items = null;
    load();
    for (int i = 0; i < items.length; i++) {
      if (items[i].makerId.equals(makerId))
        return i;
    }
    assert false;
    return -1;
  }

  public void reset() {
    items = null;
  }

  /** 読み出し */
  private void load() {
    if (items != null)
      return;

    String orderBy = null;
    switch (orderType) {
      case CODE:
        orderBy = "cst_code";
        break;
      case NAME:
        orderBy = "grp_name";
        break;
      case YOMI:
        orderBy = "grp_yomi";
        break;
      default:
        assert false;
    }

    // The outer joins keep makers that have no group or no customer in the result.
    Long[] ids =
        session
            .queryArray(
                Long.class,
                "select MKR.f_id from gs_maker MKR left outer join br_group GRP on mkr_group_id=GRP.f_id left outer join gs_customer CST on cst_group_id=GRP.f_id"
                    + " order by " + orderBy);

    items = new Converter<Long, MakerEntry>(MakerEntry.class) {
      @Override
      public MakerEntry convert(Long id) {
        return new MakerEntry(id);
      }
    }.toTypedArray(ids);
  }
}
