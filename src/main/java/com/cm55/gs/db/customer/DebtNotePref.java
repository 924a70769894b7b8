/*
 * Settings of the customer bill (請求書): the remarks printed on every bill, kept as one value in
 * gs_preference. DebtNotePrefPanel edits it and AccountSheetReport prints the remarks.
 */
package com.cm55.gs.db.customer;

import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 請求書設定
 */
@Persistent
public class DebtNotePref implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 備考 */
  public String remarks = "";

  public String getRemarks() {
    return remarks;
  }
}
