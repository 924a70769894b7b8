/*
 * Gathers the seven customer operations into one action set labelled 顧客操作, which the customer
 * window places among its buttons. Each action keeps a reference to this set and reads its session
 * and control when it runs.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.gs.swt.classtree.ActionSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 顧客に対する各種操作
 *
 */
public class CustomerActionSet extends ActionSupport {

  private static final Log log = LogFactory.getLog(CustomerActionSet.class);


  public CustomerActionSet() {
    super("顧客操作", null);

    // Instance field initializers run after super(...) and before this line, so every element is
    // already built here. The array order is the order in which the set holds its actions.
    actions = new Action[] {
        clipboardAction,
        labelPrintAction,
        rankAction,
        closingDateAction,
        exportAction,
        userListAction,
        individualAction,
    };
  }

  /**
   * クリップボードへ
   */

  private Action clipboardAction = new ClipboardAction(this, this, "クリップへ");

  /**
   * ラベル印刷
   */
  private Action labelPrintAction = new LabelPrintAction(this, this, "ラベル印刷");

  /**
   * 顧客ランク
   *
   */
  private Action rankAction = new RankAction(this, this, "顧客ランク");

  /**
   * 締日設定
   *
   */
  private Action closingDateAction = new ClosingDateAction(this, this, "締日設定");

  private Action exportAction = new ExportAction(this, this, "ｴｸｽﾎﾟｰﾄ");

  /**
   * ユーザー列
   *
   */
  private Action userListAction = new CustomerListAction(this, this, "ユーザ列");

  /**
   * 個別コンタクト
   */
  private Action individualAction = new IndividualAction(this, this, "個別ｺﾝﾀｸﾄ");

}
