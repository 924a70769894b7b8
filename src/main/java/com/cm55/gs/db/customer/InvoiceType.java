/*
 * The slip a sale prints besides the receipt: none (a receipt only), a delivery slip, or a
 * delivery slip with bill. Stored by its ordinal in ctd_invoice_type and cat_invoice_type.
 */
package com.cm55.gs.db.customer;

/**
 * 販売時納品書・納品請求書タイプ
 */
public enum InvoiceType {
  /** 領収書（レシート） */
  NONE,
  /** 納品書 */
  INVOICE,
  /** 納品請求書 */
  BILL;
}
