/*
 * Builds a chart model whose samples are the ranked goods and whose columns are the dates of
 * timeDomain, with quantity, sales, gross profit, customers and cost as values. rankGoods and the
 * inherited timeDomain, sumRange and session supply the ids, the date axis and the summary range.
 * One grouped query fills a Row per goods id. The holders are then added to the model in
 * ranking order, with an empty holder for goods that had no data.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsSalesTable extends RankingBase<GoodsSalesTable> {

  private static final Logger log = LoggerFactory.getLogger(GoodsSalesTable.class);
  
  public GoodsSalesTable(Session session) {
    super(session);
  }
  
  /**
   * 商品別の推移グラフを取得する。
   * 商品を行、日付を列とするマトリクス
   */
  public ValueModel<String, Goods> createGoodsChart() {
    // 対象商品の商品ＩＤリストを首尾よく取得できたか？
    List<Long> goodsList = rankGoods();
    // Returns null when ranking yields no goods, so callers must handle a missing chart.
    if (goodsList.size() == 0) return null;

    if (log.isTraceEnabled()) {
      log.trace("goodsList "+goodsList.size());
      for (Long goodsId:goodsList) log.trace(" "+goodsId);
    }
    
    // 値モデルを作成する。
    ValueDef quantityDef  = new ValueDef("数量");
    ValueDef salesDef     = new ValueDef("売上(込)");
    ValueDef profitDef    = new ValueDef("粗利");
    ValueDef customerDef  = new ValueDef("のべ客数");
    ValueDef costDef      = new ValueDef("原価(別)");
    ValueDefSet valueDefs =new ValueDefSet(quantityDef, salesDef, profitDef, customerDef, costDef);
    ValueModel <String, Goods> model = new ValueModel <String, Goods>("商品売上動向", timeDomain, valueDefs) {
      @Override
      public String sampleToString(Goods goods) {
        // Labels each sample with the goods code followed by its full name.
        return goods.gds_code+"："+goods.getFullName();
      }
    };
    
    // 商品ごとのモデルを返すためのホルダ
    Map <Long, ValueModel<String, Goods>.Row> goodsMap = new HashMap<>();
    
    // 対象商品の集計データを取得する
    String sql = "select "+
      "sgs_date,sgs_goods_id, sum(sgs_quantity), sum(sgs_sales_price), sum(sgs_gross_profit), " +
      "sum(sgs_customers), sum(sgs_cost_price) " +
      "from gs_sales_goods_sum where sgs_range="+sumRange.ordinal()+
      " and sgs_goods_id in ([)";
    
    // The date bounds come from the start and end of timeDomain.
    sql += " and sgs_date between ? and ?";
    sql += " group by sgs_date,sgs_goods_id";
    
    if (log.isTraceEnabled()) {
      log.trace("sql:"+sql);
    }
    

    // Parameters are bound in order: the goods id array for the ([) placeholder, then the two
    // dates.
    QueryResult qr = session.queryResult(sql, goodsList.toArray(), timeDomain.getStart(), timeDomain.getEnd());
    try {
      while (qr.next()) {
        
        EDate date = qr.getDate(0);
        Long goodsId = (Long)qr.getObject(1);
        Double quantity = qr.getDouble(2);
        Double salesPrice = qr.getDouble(3);
        Double grossProfit = qr.getDouble(4);
        Double customers = qr.getDouble(5);
        Double costPrice = qr.getDouble(6);
        
        if (log.isTraceEnabled()) {
          log.trace(date+","+((Goods)session.getById(goodsId)).getFullName()+","+quantity+","+salesPrice+","+grossProfit+","+customers+","+costPrice);
        }
        
        ValueModel<String, Goods>.Row holder = goodsMap.get(goodsId);
        if (holder == null) {
          holder = model.new Row();
          goodsMap.put(goodsId, holder);
        }
        // Each record's date selects its column in timeDomain.
        int dateIndex = timeDomain.indexOf(date);

        holder.setValue(dateIndex, quantityDef, quantity);
        holder.setValue(dateIndex, salesDef, salesPrice);
        holder.setValue(dateIndex, profitDef, grossProfit);
        holder.setValue(dateIndex, customerDef, customers);
        holder.setValue(dateIndex, costDef, costPrice);
      }
    } finally {
      // The result is closed even if reading a row throws.
      qr.close();
    }
    
    try {
      // Rows are added in ranking order rather than query order, and goods without records still
      // get an empty row.
      for (Long goodsId:goodsList) {
        ValueModel<String, Goods>.Row holder = goodsMap.get(goodsId);
        if (holder == null) holder = model.new Row();
        // Each holder receives its Goods object, which sampleToString uses for the label.
        holder.setObject((Goods)session.getById(goodsId));
        model.addRow(holder);
      }
      return model;
    } catch (ValueModel.TooManyRowsException ex) {
      
    }
    return model;
  }
}
