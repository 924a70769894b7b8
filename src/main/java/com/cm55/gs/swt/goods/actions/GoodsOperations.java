/*
 * Groups the goods menu actions under one ActionSupport. Each action is a field built with this
 * object as both its owner and its enclosing ActionSupport. The constructor copies a fixed,
 * ordered subset of these fields into the inherited actions array. The development action is
 * appended only when debugging is enabled in AppContext. When performed, each action reads the
 * session and control through this object.
 */
package com.cm55.gs.swt.goods.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.swt.classtree.ActionSupport;

/**
 * 商品の各種処理
 */
public class GoodsOperations extends ActionSupport {
	private final static Log log = LogFactory.getLog(GoodsOperations.class);

  public GoodsOperations() {
    super("商品操作", null);
    // Java runs the field initializers below right after the super call, so every action
    // referenced here is already non-null. The list order becomes the order of the actions array.
    List<Action> actList = new ArrayList<>(Arrays.asList(
      clipboardAction,
      orderSettingsAction,
      salePriceAction,
      shippingCostAction,
      labelPrintAction,
      lotDivisionAction,
      decimalUnitAction,
      locationAction,
      mainSupplierAction,
      expiryAction,
      sizeAction,
      userColumnAction,
      remarksAction,
      exportAction,
      deleteAction
    ));
    // The development action goes last, after delete, and only if AppContext.debugEnabled is true
    // when this object is constructed.
    if (AppContext.debugEnabled) actList.add(devAction);
    // Converting through a growable list lets the optional development action be appended before
    // the fixed-size array is produced.
    actions = actList.toArray(new Action[0]);
  }

  /**
   * Each action receives this twice. It is the GoodsOperations the action reads session and
   * control from, and it is the ActionSupport that encloses the action through as.super(label).
   */
  private Action clipboardAction = new ClipboardAction(this, this, "クリップへ");

  private Action orderSettingsAction = new OrderSettingsAction(this, this, "発注・補充設定");

  private Action orderPolicyAction = new OrderPolicyAction(this, this, "発注ポリシー");

  private Action salePriceAction = new SalePriceAction(this, this, "販売価格");

  private Action shippingCostAction = new ShippingCostAction(this, this, "標準運賃");

  private Action labelPrintAction = new LabelPrintAction(this, this, "ラベル印刷");

  private Action replenishPointAction = new ReplenishPointAction(this, this, "補充点設定");

  private Action lotDivisionAction = new LotDivisionAction(this, this, "定番区分設定");

  private Action decimalUnitAction = new DecimalUnitAction(this, this, "小数点・単位");

  private Action locationAction = new LocationAction(this, this, "ロケ設定");

  private Action mainSupplierAction = new MainSupplierAction(this, this, "主仕入先設定");

  private Action expiryAction = new ExpiryAction(this, this, "期限ﾀｲﾌﾟ設定");

  private Action sizeAction = new SizeAction(this, this, "サイズ設定");

  private Action userColumnAction = new UserColumnAction(this, this, "ユーザ列");

  private Action remarksAction = new RemarksAction(this, this, "備　　考");

  private Action exportAction = new ExportAction(this, this, "エクスポート");

  private Action deleteAction = new DeleteAction(this, this, "商品削除");

  private Action devAction = new DevAction(this, this, "#開発用");

}
