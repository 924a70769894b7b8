/*
 * Persistable receipt printer settings whose getters fill in defaults for unset values: a null
 * title gives a fixed default heading, and a null tax flag means tax is displayed.
 */
package com.cm55.gs.dev.rp;

import com.cm55.util.Persistent;

import java.io.Serializable;

/** レシートプリンタデバイスのセッティング */
@Persistent
public class ReceiptSetting implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * プリントするレシートの枚数
   */
  public int receiptCopies = 1;
  
  /**  見出しタイトル */
  private String salesTitle;
  
  /**
   * 税表示を行うか否か。未設定の場合はtrue
   */
  private Boolean taxDisplay;

  /**
   * コンストラクタ
   */
  public ReceiptSetting() {
  }
  
  public String getSalesTitle() {
    if (salesTitle == null) return "＊＊ 販売 ＊＊";
    return salesTitle;
  }
  
  public void setSalesTitle(String value) {
    // A null value is stored as an empty string, so once this setter has been called the default
    // title no longer appears; only a field that was never set yields the default.
    if (value == null) value = "";
    salesTitle = value;
  }
  
  public boolean isTaxDisplay() {
    if (taxDisplay == null) return true;
    return taxDisplay;
  }
  
  public void setTaxDisplay(boolean value) {
    taxDisplay = value;
  }



}
