/*
 * Collects prices from imported goods rows into an in-memory set keyed by goods, price class and
 * date. It offers them as a PriceTable preview and writes them into each goods' price history. The
 * constructor does all reading and tax conversion up front, so the preview from createRegister and
 * registerPrices both work from the same PriceData and never re-read the rows' cells. In the
 * preview, imported prices for updated classes are starred and shown beside stored history dated
 * before the earliest imported date. registerPrices writes everything in one transaction and marks
 * every row done before committing.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.bl.goodslist.PriceTable;
import com.cm55.gs.bl.goodslist.PriceTable.PriceKey;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PriceRegisterImporter {

  private static final Logger logger = LoggerFactory.getLogger(PriceRegisterImporter.class);

  private Session session;

  private GoodsUpdateImport importModel;

  private GoodsUpdateImport.UpdateRow[] rows;

  /**
   * Supplies the date slots read by the constructor, the fallback date used for empty cells, and
   * the set of price classes that are updated and previewed.
   */
  private PriceRegisterImportTemplate.PriceSetting priceDateSetting;

  /**
   * Filled only by the constructor; every later call only reads it.
   */
  private PriceData priceData = new PriceData();

  public PriceRegisterImporter(GoodsUpdateImport importModel, GoodsUpdateImport.UpdateRow[] rows, PriceRegisterImportTemplate.PriceSetting priceDateSetting) {
    this.session = importModel.getSession();
    this.importModel = importModel;
    this.rows = rows;
    this.priceDateSetting = priceDateSetting;

    GsConsumptionTax taxCache = GsConsumptionTax.loadFromSession(session);
    GsCustTradeSetting tradeSetting = GsCustTradeSetting.load(session);
    PriceRegisterImportTemplate template = (PriceRegisterImportTemplate) importModel.getTemplate();
    PriceRegisterImportTemplate.PriceDateSlot[] priceDateSlots = priceDateSetting.getSlots();
    PriceSlot.PriceSlotDao slotStore = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);

    // A row's cell at a slot's priceSeq column gives one price, which is applied to every price
    // class of that slot, all dated at the slot's date.
    for (GoodsUpdateImport.UpdateRow row: rows) {
      Long goodsId = row.getGoodsId();
      for (int i = 0; i < priceDateSlots.length; i++) {
        PriceRegisterImportTemplate.PriceDateSlot priceDateSlot = priceDateSlots[i];

        Double readValue = row.getDouble(priceDateSlot.priceSeq);
        GsPrice readPrice = null;
        if (readValue != null)  {
          readPrice = new GsPrice(readValue);
        }
        for (PriceClass priceClass: priceDateSlot.priceClasses) {
          GsPrice price = readPrice;

          // An empty cell keeps the price of the stored slot found for this goods and class on the
          // setting's date. With no date or no stored slot the price stays null, which PriceData
          // records as goods and date but not as a price.
          if (price == null) {
            EDate nullValueDate = priceDateSetting.getDate();

            if (nullValueDate != null) {
              PriceSlot priceSlot = slotStore.findSlotByClass(goodsId, priceClass, nullValueDate);
              if (priceSlot != null)
                price = priceSlot.prs_price;
            }
          } else {
            // Tax-included input is converted to the tax-excluded price using the goods, the slot
            // date, the class's division and the configured tax rounding. Prices taken from stored
            // slots in the branch above are never converted.
            if (priceDateSlot.taxIncluded) {
              Goods goods = (Goods) session.getById(goodsId);
              price = PriceSlot.exclPriceOfIncPrice(goods, priceDateSlot.date, price, priceClass.getDivision(), tradeSetting.getTaxRound(), taxCache);
            }
          }
          // A later non-null price with the same goods, class and date replaces the earlier one,
          // so the last matching slot wins.
          priceData.add(goodsId, priceClass, priceDateSlot.date, price);
        }
      }
    }
  }


  public PriceTable createRegister() {
    return new PriceRegisterView();
  }


  /**
   * Preview of the import: updated classes are labelled in the class list, and their imported
   * prices are laid over the stored history.
   */
  private class PriceRegisterView extends PriceTable {

    private Set<PriceClass> updateClasses;
    {
      updateClasses = priceDateSetting.getPriceClasses();
      Set<PriceRegisterImportTemplate.PriceClassTax> priceClassTaxSet = priceDateSetting.getPriceClassTaxes();

      for (PriceRegisterImportTemplate.PriceClassTax priceClassTax: priceClassTaxSet) {
        int index = classTable.indexOfClass(priceClassTax.first);
        if (!priceClassTax.second) {
          classTable.setSelected(index, true);
        } else {
          classTable.setTaxIncluded(index, true);
        }
      }

      for (int i = 0; i < PriceRegisterImporter.this.getRowCount(); i++) {
        Long goodsId = PriceRegisterImporter.this.getRow(i).getGoodsId();
        addGoods(goodsId);
      }
    }


    private PriceRegisterView() {
      super(PriceRegisterImporter.this.session);
    }

    @Override
    protected void createTable() {
      classTable = new PriceClassSelectionTable() {
        @Override
        public String getName(int row) {
          String name = super.getName(row);
          // Classes the import will update get a suffix on their displayed name.
          if (updateClasses.contains(priceClasses[row])) {
            name += "（更新対象）";
          }
          return name;
        }
      };
    }

    @Override
    protected void ensurePricesFor(Set<Long> goodsSet, PriceClass priceClass) {
      if (logger.isTraceEnabled()) logger.trace("ensurePricesFor "+goodsSet.size()+", "+priceClass);

      /**
       * 更新対象ではない場合は通常の処理に委ねる
       */
      if (!priceDateSetting.getPriceClasses().contains(priceClass)) {
        super.ensurePricesFor(goodsSet, priceClass);
        return;
      }

      /**
       * 表示用にまず登録したデータを入れる。星を付加する。
       */
      Map<PriceKey, GsPrice> map = priceData.pricesFor(priceClass);
      for (Entry<PriceKey, GsPrice> e: map.entrySet()) {
        priceMap.put(e.getKey(), new PriceEntry(e.getKey(), e.getValue(), "☆"));
      }

      /**
       * 登録日より前の履歴を取得する。
       */
      EDate startDate;
      if (hidePast) {
        startDate = new EDate();
      } else {
        startDate = DefaultValues.MIN_DATE;
      }

      // If the earliest imported date for this class is day 10, stored history is fetched only up
      // to day 9.
      DateSpan dateSpan = new DateSpan(startDate, priceData.getEarliestDate(priceClass).plusDays(-1));

      PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao) PriceRegisterImporter.this.session.getRelated(PriceSlot.class);
      Map<Long, List<PriceSlot>> tempMap = priceStore.findHistoryInSpan(goodsSet, priceClass, dateSpan);
      if (logger.isTraceEnabled()) logger.trace("dateSpan:"+dateSpan+", tempMap:"+tempMap.size());

      EDate today = new EDate();
      for (Entry<Long, List<PriceSlot>> e: tempMap.entrySet()) {
        Long goodsId = e.getKey();
        List<PriceSlot> priceList = e.getValue();

        int index = 0;
        /** 過去を隠す場合、今日以前の最初の価格はbaseDateの価格として入れる */
        if (hidePast) {
          // With hidePast, the first history entry, when valid on or before today, is shown at
          // baseDate instead of its own date and skipped by the loop below. get(0) requires
          // findHistoryInSpan to return no empty lists.
          PriceSlot priceSlot = priceList.get(0);
          if (priceSlot.prs_valid_date.compareTo(today) <= 0) {
            PriceKey key = new PriceKey(goodsId, priceClass, baseDate);
            priceMap.put(key, new PriceEntry(key, priceSlot.prs_price));
            index = 1;
          }
        }

        for (; index < priceList.size(); index++) {
          PriceSlot priceSlot = priceList.get(index);
          PriceKey key = new PriceKey(goodsId, priceClass, priceSlot.prs_valid_date);
          priceMap.put(key, new PriceEntry(key, priceSlot.prs_price));
        }
      }
      dates = null;
      goodsIdSet = null;
    }

  }

  public GoodsUpdateImport getImportModel() {
    return importModel;
  }

  public int getRowCount() {
    return rows.length;
  }

  public GoodsUpdateImport.UpdateRow getRow(int row) {
    return rows[row];
  }


  public void registerPrices(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    // All writes happen in this transaction. The finally block runs on every exit, including when
    // an exception skips the commit.
    Transaction savept = session.setSavePoint();

    try {
      Set<Long> goodsIds = priceData.getGoodsIds();
      Set<PriceClass> priceClasses = priceDateSetting.getPriceClasses();
      // Progress counts one step per pair of goods and updated class, including pairs that have
      // nothing to write.
      ProgressInfo counter = progRoot.addChild(null, goodsIds.size() * priceClasses.size());


      for (Long goodsId: goodsIds) {
        for (PriceClass priceClass: priceClasses) {
          counter.inc();

          // Sorted ascending by date; empty when every cell of this goods for this class was empty
          // and no stored price was found.
          DatedPrice[] datedPrices = priceData.datedPricesFor(goodsId, priceClass);
          if (datedPrices == null || datedPrices.length == 0) continue;
          writeDatedPrices(goodsId, priceClass, datedPrices);
        }
      }

      // Every row is marked done, including rows whose cells produced no price.
      for (GoodsUpdateImport.UpdateRow row: rows) {
        row.markDone();
      }
      savept.commit();
      progRoot.done();
    } finally {
      savept.rollback();
    }
  }

  /**
   * Replaces one goods' history for one class from the earliest imported date on. datedPrices[0]
   * is the earliest because the array is sorted; the history is truncated after it, then set from
   * parallel date and price arrays. Example: imported prices on day 10 and day 20 truncate after
   * day 10, then set both entries.
   */
  private void writeDatedPrices(Long goodsId, PriceClass priceClass, DatedPrice[] datedPrices) {
    PriceSlot.PriceSlotDao slotStore = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
    PriceSlot.PriceHistory history = slotStore.getHistory(goodsId, priceClass);
    history.truncateAfter(datedPrices[0].date);

    EDate[] dates = new EDate[datedPrices.length];
    GsPrice[] prices = new GsPrice[datedPrices.length];
    for (int i = 0; i < datedPrices.length; i++) {
      dates[i] = datedPrices[i].date;
      prices[i] = datedPrices[i].price;
    }
    history.setPrices(dates, prices, false);
  }

  /**
   * Ordered by date alone. Within one goods and class the dates are distinct, since they come from
   * keys of one map.
   */
  static class DatedPrice implements Comparable<DatedPrice>{
    final EDate date;
    final GsPrice price;
    DatedPrice(EDate date, GsPrice price) {
      this.date = date;
      this.price = price;
    }

    @Override
    public int compareTo(DatedPrice that) {
      return this.date.compareTo(that.date);
    }
  }

  private static class PriceData {

    /**
     * Every goods seen, including goods with no stored price.
     */
    private Set<Long> goodsIds = new HashSet<Long>();

    private Map<PriceKey, GsPrice> prices = new HashMap<PriceKey, GsPrice>();

    private Map<PriceClass, EDate> earliestDates = new HashMap<PriceClass, EDate>();

    /**
     * goodsIds and earliestDates are updated even when price is null. So a goods whose cells were
     * all empty is still visited by registerPrices, and its slot dates still bound the preview
     * history.
     */
    void add(Long goodsId, PriceClass priceClass, EDate date, GsPrice price) {
      if (price != null)
        prices.put(new PriceKey(goodsId, priceClass, date), price);
      goodsIds.add(goodsId);

      EDate earliest = earliestDates.get(priceClass);
      if (earliest == null || date.compareTo(earliest) < 0) {
        earliestDates.put(priceClass, date);
      }
    }

    public Set<Long> getGoodsIds() {
      return goodsIds;
    }

    /**
     * Scans every stored price and keeps those whose class matches, so each call costs time in
     * proportion to the whole import.
     */
    Map<PriceKey, GsPrice> pricesFor(PriceClass priceClass) {
      Map<PriceKey, GsPrice> valueMap = new HashMap<PriceKey, GsPrice>();
      for (Entry<PriceKey, GsPrice> e: prices.entrySet()) {
        PriceKey key = e.getKey();
        if (!key.second.equals(priceClass)) continue;
        GsPrice price = e.getValue();
        valueMap.put(key, price);
      }
      return valueMap;
    }

    /**
     * Same full scan, filtered by goods as well as class, then sorted by DatedPrice's date order.
     */
    DatedPrice[] datedPricesFor(Long goodsId, PriceClass priceClass) {
      List<DatedPrice> list = new ArrayList<DatedPrice>();
      for (Entry<PriceKey, GsPrice> e: prices.entrySet()) {
        PriceKey key = e.getKey();
        if (!key.first.equals(goodsId)) continue;
        if (!key.second.equals(priceClass)) continue;
        GsPrice price = e.getValue();
        list.add(new DatedPrice(key.third, price));
      }

      DatedPrice[] result = list.toArray(new DatedPrice[0]);
      Arrays.sort(result);
      return result;
    }

    EDate getEarliestDate(PriceClass priceClass) {
      return earliestDates.get(priceClass);
    }
  }

}
