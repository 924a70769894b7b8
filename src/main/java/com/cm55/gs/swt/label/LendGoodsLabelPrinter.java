/*
 * Prints labels for lending goods (individual lending items, LendIndiv). The design path builds
 * the lending model of LabelModelProvider; the plain-printer path lays out the item code, the
 * goods name, the lending in-store JAN barcode and its text down one 33 mm column.
 * LendGoodsInfo gives the label table its four lines: goods name, item code, in-store JAN and the
 * customer who has the item while it is lent out.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.db.lending.LendHistory;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.design.LabelModelProvider;

/**
 * 貸出品ラベルを印刷する。
 */
public class LendGoodsLabelPrinter extends LabelPrinter<LendGoodsLabelPrinter.LendGoodsInfo> {

  /** 貸出品インストアJAN設定 */
  private InstoreJan.HeadField janConfig;

  public LendGoodsLabelPrinter(Session session) {
    super(session, LabelOutput.Lending.class);
    this.beanSource = new LabelModelProvider(session);
    janConfig = instoreJan.getLendingHeadAccessor();
  }

  @Override
  protected String getTitle() {
    return "貸出品";
  }

  @Override
  public LendGoodsInfo findInfo(Long id) {
    return new LendGoodsInfo(id);
  }

  @Override
  protected void printLabel(LendGoodsInfo info) {
    float columnWidth = 33f; // 欄の幅
    setFont(fontNameGothic, 2.5f);
    drawWrappedText("" + info.indiv.ldi_code, 0, 0, columnWidth, 2.7f);

    setFont(fontNameMincho, 2.0f);
    drawWrappedText(info.goodsName, 0, 3, columnWidth, 7.5f);

    String checked = info.janCode == null ? null : drawBarcode(info.janCode, 0, 11, columnWidth, 8.5f);
    if (checked == null) checked = "JANコード不正";

    setFont(fontNameGothic, 2.4f);
    drawWrappedText(checked, 0, 20, columnWidth, 2.5f);
  }

  public class LendGoodsInfo extends LabelPrinter.LabelInfo {
    private final LendIndiv indiv;
    private final String goodsName;
    private final String janCode;

    private LendGoodsInfo(Long id) {
      super(id);
      indiv = (LendIndiv)session.getById(id);
      goodsName = indiv.getGoods().getFullName();
      // 貸出品コードの桁が設定に合わなければnull
      janCode = janConfig.formatJanOrNull(indiv.ldi_code);
    }

    /** 貸出中ならその顧客名、そうでなければ空文字列 */
    private String getHolder() {
      if (indiv.ldi_lend_hist_id == null) return "";
      LendHistory history = indiv.getLendHistory();
      if (history.ldh_return_id != null) return "";
      return history.getLending().getCustomer().getName();
    }

    @Override
    public String[] getExtraLines() {
      return new String[] { goodsName, "" + indiv.ldi_code, janCode == null ? InstoreJan.INVALID_JAN : janCode, getHolder() };
    }
  }
}
