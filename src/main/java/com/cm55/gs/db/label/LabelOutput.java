/*
 * Stores which label design to print, by design number, for one label category. Each subclass
 * names the LabelDesigns class for its category, and loadDesign loads that collection through
 * DbUtil and finds the design by its number.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * ラベル出力設定。 出力に用いるデザイン番号を保持する。
 */
@Persistent
public abstract class LabelOutput implements Serializable {

  private static final long serialVersionUID = 1L;

  /** デザイン番号 */
  public int designNumber;

  public String toString() {
    return "LabelOutput:" + designNumber;
  }

  protected abstract Class<? extends LabelDesigns> getDesignsClass();

  public LabelDesign loadDesign(Session s) {
    LabelDesigns designs = loadDesigns(s);
    // Returns null when no design has this number, including the default 0, since numbering starts
    // at 1.
    return designs.findByNumber(designNumber);
  }

  public LabelDesigns loadDesigns(Session s) {
    return DbUtil.getInstance(s, getDesignsClass(), true);
  }

  /** 商品ラベル出力 */
  @Persistent
  static public class Goods extends LabelOutput {
    private static final long serialVersionUID = 1L;

    @Override
    protected Class<GoodsLabelDesigns> getDesignsClass() {
      return GoodsLabelDesigns.class;
    }

  }

  /** 顧客ラベル出力 */
  @Persistent
  static public class Customer extends LabelOutput {
    private static final long serialVersionUID = 1L;

    @Override
    protected Class<CustomerLabelDesigns> getDesignsClass() {
      return CustomerLabelDesigns.class;
    }
  }

  /** 貸出ラベル出力 */
  @Persistent
  static public class Lending extends LabelOutput {
    private static final long serialVersionUID = 1L;

    @Override
    protected Class<LendingLabelDesigns> getDesignsClass() {
      return LendingLabelDesigns.class;
    }
  }

}
