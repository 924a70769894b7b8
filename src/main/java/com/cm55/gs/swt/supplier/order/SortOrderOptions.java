/*
 * Supplies the sort choices for order display rows to a SorterButton. Four choices compare only
 * each row's goods with the shared goods comparators. The fifth compares the supplier's yomi, then
 * the supplier's goods code, then JAN. Every choice builds a fresh ChainedComparator over
 * DisplayRow through createValue.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.bl.goodslist.GoodsComparators;
import com.cm55.gs.bl.supplier.OrderBuilder.DisplayRow;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.swt.SorterButton;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class SortOrderOptions extends SorterButton<DisplayRow> {
  private static final Logger logger = LoggerFactory.getLogger(SortOrderOptions.class);
  
  public SortOrderOptions() {    
    // ソーターを設定
    setSorters(new SorterButton.Sorter[] {

      // コード順 
      new SortItem("コード順", GoodsComparators.codeComparator()), 
      
      // よみ順
      new SortItem("よみ順", GoodsComparators.yomiComparator()), 

      // JAN順
      new SortItem("JAN順", GoodsComparators.janStringComparator()),
      
      // 基本分類順
      new SortItem("基本分類順", GoodsComparators.treeOrderComparator()),
     
      new SorterButton.Sorter<DisplayRow>() {
          
        @Override
        public String getName() {
          return "仕入先・品番順";
        }
          
        @Override
        public ChainedComparator<DisplayRow> createValue() {
          return new ChainedComparator<DisplayRow>() {
          
            // 品番が同じであれば、次はJAN順
            ChainedComparator<Goods> fallbackComparator = GoodsComparators.janStringComparator();
          
            @Override
            public int doCompare(DisplayRow o1, DisplayRow o2) {
                        
              // 第1はsupplierのよみ順
              int result = o1.getSupplier().getYomi().compareTo(o2.getSupplier().getYomi());
              if (result != 0) return result;
               
              // 次は、品番 
              
              // 各々のgoodsの品番を取得
              PurchasePriceStore priceStore = (PurchasePriceStore)session.getRelated(PurchasePrice.class);
              String code1 = priceStore.getGoodsCode(o1.getSupplier().f_id, o1.getGoods().f_id);
              String code2 = priceStore.getGoodsCode(o2.getSupplier().f_id, o2.getGoods().f_id);
              
              // 品番を数値に変換して、可能であれば数値比較
              try {
                // When both codes parse as numbers, "9" and "10" compare as 9.0 < 10.0, so "9"
                // sorts first, where plain text order would put "10" first.
                result = Double.valueOf(code1).compareTo(Double.valueOf(code2));
                if (result != 0) return result;
              }
              
              // 数値に変換できない場合、文字列比較
              catch (Exception e) {
                // Reached when either code does not parse as a number, so "A10" and "A9" compare
                // as text and "A10" sorts first.
                result = code1.compareTo(code2);
                if (result != 0) return result;
              }
              
              // 同じ品番だったら、次はJAN
              return fallbackComparator.compare(o1.getGoods(), o2.getGoods());
            }
          
          };
          
        }
      }
      
        
    });
  }
  
  /**
   * Adapts a goods comparator to display rows by comparing only each row's goods; the name and the
   * comparator are fixed at construction.
   */
  private class SortItem extends  SorterButton.Sorter<DisplayRow> {
    
    private  String name;
    
    private  ChainedComparator<Goods> comparator;
    
    private SortItem(String name, ChainedComparator<Goods> comp) {
      this.name = name;
      this.comparator = comp;
    }
    
    @Override
    public String getName() {
      return name;
    }
    
    @Override
    public ChainedComparator<DisplayRow> createValue() {
      return new ChainedComparator<DisplayRow>() {

        @Override
        protected void onBind() {
          // Binding is passed on, so the wrapped goods comparator uses the same session as this
          // row comparator.
          comparator.bindSession(session);
        }

        @Override
        public int doCompare(DisplayRow o1, DisplayRow o2) {
          return comparator.compare(o1.getGoods(), o2.getGoods());
        }
      };
    }
  }
}
