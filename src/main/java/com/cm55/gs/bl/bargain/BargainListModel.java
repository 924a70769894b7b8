/*
 * Serves a list of bargains to a table. Rows load lazily on the first size or getRow call,
 * filtered by the current mode. Each bargain is wrapped in a BargainRow that caches its
 * BargainData. The IDs of bargains referenced by customer trade goods are queried once at
 * construction, so isUsed reflects that moment. Changing the filter drops the rows so that the
 * next access reloads them. Edits through addRow and delete act on the loaded list by index.
 */
package com.cm55.gs.bl.bargain;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.Bargain.BargainStore;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;
import java.util.Set;

public class BargainListModel {

  public enum BargainFilterMode {
    VALID_ONLY("有効のみ") ,
    ALL("すべて");
    public final String desc;
    BargainFilterMode(String desc) {
      this.desc = desc;
    }      
    /**
     * Built in declaration order, so index i holds the text of values()[i]: 0 is VALID_ONLY and 1
     * is ALL.
     */
    public static final String [] descriptions = (new Converter<BargainFilterMode, String>(String.class) {
      public String convert(BargainFilterMode type) {
        return type.desc;
      }
    }).toTypedArray(values());
  }

  private static final Logger log = LoggerFactory.getLogger(BargainListModel.class);
  private Session session;

  /**
   * isWithinSpan reads this on every call, so changing it affects results without reloading rows.
   */
  public EDate baseDate = new EDate();
  private Set<Long> usedBargainIds;
  private BargainFilterMode filter = BargainFilterMode.VALID_ONLY;
  private List<BargainRow> rows;

  public BargainListModel(Session session) {
    this.session = session;
    // Queried only here, so bargains referenced after construction are not seen as used.
    usedBargainIds = session.querySet("select ctg_bargain_id from gs_cust_trade_goods group by ctg_bargain_id");
  }

  public void setFilter(BargainFilterMode type) {
    // Setting the same mode keeps the loaded rows; a different mode clears them so the next size
    // or getRow queries again.
    if (filter == type) return;
    filter = type;
    rows = null;
  }

  public BargainFilterMode getFilter() {
    return filter;
  }



  public int size() {
    loadRows();
    return rows.size();
  }

  public BargainRow getRow(int index) {
    loadRows();
    return rows.get(index);
  }

  /**
   * Appends without reloading and returns the new row's index; rows must already be loaded by size
   * or getRow.
   */
  public int addRow(Bargain bargain) {
    rows.add(new BargainRow(bargain));
    return rows.size()-1;
  }

  public String getLockMessage(int row) {
    // A non-null result is shown after a fixed lock notice; null means there is nothing to report.
    Object m = rows.get(row).bargain.synchronize(null);
    if (m == null) return null;
    return "他端末にて操作中です\n"+m.toString();
  }

  /**
   * The record is deleted first, then the row is removed, so rows after it shift down by one
   * index.
   */
  public void delete(int row) {
    rows.get(row).bargain.delete(null);
    rows.remove(row);
  }



  private void loadRows() {
    if (rows != null) return;

    // 取引一覧を読み込む
    BargainStore bargainStore = (BargainStore)session.getRelated(Bargain.class);

    Where where = new Where();
    // VALID_ONLY adds the bgn_valid=1 condition, while ALL reads every bargain; ordering by f_id
    // keeps row order stable across reloads.
    if (filter == BargainFilterMode.VALID_ONLY) {
      where.andWhere("bgn_valid=1");
    }

    Bargain[] bargains = bargainStore.getRecordsBySql(null,
        "select f_id from gs_bargain"+where+" order by f_id");
    rows = (new Converter<Bargain, BargainRow>(BargainRow.class) {
      @Override
      public BargainRow convert(Bargain elem) {
        return new BargainRow(elem);
      }
    }).toArrayList(bargains);
  }

  public class BargainRow {

    public final Bargain bargain;

    private BargainData cachedData;

    private BargainRow(Bargain bargain) {
      this.bargain = bargain;
    }

    /**
     * Clears the cache so the next getData reads the bargain data again.
     */
    public void reset() {
      cachedData = null;
    }


    public BargainData getData() {
      if (cachedData != null) return cachedData;
      return (cachedData = bargain.getBargainData());
    }

    public boolean isUsed() {
      return usedBargainIds.contains(bargain.f_id);
    }

    public String getDateTimeSelectionText() {
      return getData().dateTimeSelection.toString();
    }

    public boolean isWithinSpan() {
      // Compares the bargain's date selections with a span starting at baseDate and with no end
      // given.
      return getData().dateTimeSelection.dateSelectionArray.intersects(new DateSpan(baseDate, null));
    }

    public int getSaleRewards() {
      return bargain.bgn_rewards_sale;
    }

  }
}
