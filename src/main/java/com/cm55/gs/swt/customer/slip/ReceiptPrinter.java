/*
 * Declares the printing operations for sales, return, point, payment, cash-activity, receipt,
 * barcode, register-report and cash-check slips. Guice's @ImplementedBy binds it to
 * ReceiptPrinterImpl when no other binding is given. Callers set the printer manager first, then
 * call one method per document.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.closing.ReceivableModel;
import com.cm55.gs.bl.closing.ReturnReceipt;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.register.RegisterActivity;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.dev.rp.ReceiptPrinter2;
import com.cm55.gs.swt.register.denomination.DenominationGroup;
import com.cm55.util.EDate;
import com.google.inject.ImplementedBy;

@ImplementedBy(ReceiptPrinterImpl.class)
public interface ReceiptPrinter {
  
  /**
   * Must be called before any print method, because the implementation takes every writer and,
   * where no model is passed, the session from this manager.
   */
  void setRpManager(ReceiptPrinter2 rpManager);
  
  ReceiptPrinter2 getRpManager();
  
  /**
   * Starts and closes a writer without printing content.
   */
  void startPrinting();
  
  /**
   * 販売取引に対するバーコードつきレシートを印刷する。
   * @param model 販売取引を含むモデル
   * @param copies 枚数
   */
  void printSalesSlip(TradeModel model, Integer copies);
  
  /**
   * 返品レシートを印刷する。
   * @param model 返品取引を含むモデル
   * @param copies 枚数
   */
  void printReturnSlip(ReturnReceipt model, Integer copies);
  
  /**
   * 顧客のポイントレシートを印刷する。
   * @param customer 顧客
   * @param copies 枚数
   */
  void printCustomerPointSlip(Customer customer, Integer copies);

  /**
   * 入金に対する入金レシートを印刷する。
   */
  void printPaymentReceipt(CustomerReceiving rec, ReceivableModel.ReconcileResult[] results, Integer copies);

  /**
   * レジ記録に対する記録レシートを印刷する。
   * @param rec レジ記録
   */
  void printCashRecordSlip(RegisterActivity rec);
  
  /**
   * 販売取引に対する領収書を印刷する。
   * @param model 販売取引を含むモデル
   */
  void printReceipt(TradeModel model);
  
  /**
   * 金額のみの領収書を印刷する。
   */
  void printAmountReceipt(GsMoney p);  
  
  /**
   * 入力されたJANに対するバーコードつきレシートを印刷する。
   * 入力文字数が適当でなければエラーメッセージを戻す。
   *
   * @param janInput JAN。8桁または13桁、または12桁(UPC-A)
   * @return エラーメッセージ(正常な場合はnull)
   */
  public String printJanBarcode(String janInput);
  
  /**
   * 日毎のレジ集計レシートを印刷する。
   * @param report レポート
   * @param staff 集計担当
   * @param noCostInfo 原価非表示フラグ
   */
  void printRegisterReport(EDate date, RegisterReport report, Staff staff, boolean noCostInfo);
 
  /**
   * Prints each denomination group's per-denomination quantity and amount, followed by the group's
   * total, calculated value and difference. It ends with the same three figures for all groups
   * together.
   */
  public void printCashCheck(DenominationGroup.DenominationGroupList dqs);
  
}
