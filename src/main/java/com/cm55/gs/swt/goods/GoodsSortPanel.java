/*
 * Offers a sort button whose choices are goods orderings, each with a Japanese display name and a
 * comparator chain from GoodsComparators. The public constructor registers the code, reading, JAN
 * and basic category orders, in that order. Each order builds a new comparator chain whenever
 * createValue is called, so chains are not shared between sorts.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.goodslist.GoodsComparators;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.swt.SorterButton;

/**
 * 商品をソートする。ソート順が選択でき、選択したソート順により、ソートが実行される。
 */
public class GoodsSortPanel extends SorterButton<Goods> {

	public GoodsSortPanel() {
	  setSorters(new SortOrder[] {
  		new CodeOrder(),
  		new YomiOrder(),
  		new JanOrder(),
  		new BasicCategoryOrder()
	  });
	}

	protected GoodsSortPanel(boolean dummy) {
	}

  /**
   * Common base that fixes every choice here to sorting Goods.
   */
  public static abstract class  SortOrder extends SorterButton.Sorter<Goods> {}

  public static class CodeOrder extends SortOrder {
    @Override public String getName() { return "コード順"; }
    @Override
    public ChainedComparator<Goods> createValue() {
      return GoodsComparators.codeComparator();
    }
  }

  public static class YomiOrder extends SortOrder {
    @Override public String getName() { return "よみ順"; }
    @Override
    public ChainedComparator<Goods> createValue() {
      return GoodsComparators.yomiComparator();
    }
  }

  public static class JanOrder extends SortOrder {
    @Override public String getName() { return "JAN順"; }
    @Override
    public ChainedComparator<Goods> createValue() {
      return GoodsComparators.janStringComparator();
    }
  }

  public static class MakerJanOrder extends SortOrder {
    @Override public String getName() { return "メーカー/JAN順"; }
    @Override
    public ChainedComparator<Goods> createValue() {
      // Compares by maker name first and breaks ties by JAN.
      return GoodsComparators.makerNameComparator()
          .append(GoodsComparators.janStringComparator());
    }
  }

  public static class BasicCategoryOrder extends SortOrder {
    @Override public String getName() { return "基本分類順"; }

    @Override
    public ChainedComparator<Goods> createValue() {
      return GoodsComparators.treeOrderComparator();
    }
  }

}
