/*
 * Lets the user pick one SalesCategory from a popup menu that lists every category in the store,
 * built on ObjectSelector. initialize() loads the categories and builds the menu labels from
 * sct_name in the same order, so a menu index points straight into the list. promptValue() shows
 * the menu below selectButton and passes the chosen entry to updateValue.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * 顧客カテゴリー
 *
 */
public class CustomerPicker extends ObjectSelector<SalesCategory> {

  /** 顧客カテゴリ */
  private List<SalesCategory> customers;

  /** 選択ポップアップ */
  private PopupMenu customerCombo;

  /**
   * 顧客種別をenumであらわす。
   *
   */
  public enum CustomerKind {
    /** 全部 */
    ALL,
    /** 売上のみ */
    SALES,
    /** 受注のみ */
    ORDER
  }

  /** 種別 */
  private CustomerKind kind;

  public CustomerPicker(String title) {
    // The one-argument form passes true for none, and the two-argument form passes
    // CustomerKind.ALL.
    this(true, title);
  }

  public CustomerPicker(boolean none, String title) {
    this(none, title, CustomerKind.ALL);
  }

  public CustomerPicker(boolean none, String title, CustomerKind kind) {
    super(none, title);
    this.kind = kind;
  }

  @Override
  protected void initialize() {
    super.initialize();

    // DBから顧客カテゴリを取得
    SalesCategory.SalesCategoryStore store = (SalesCategory.SalesCategoryStore) session.getStore(SalesCategory.class);
    // Held in a list in store order so the menu callback can look up an entry by the index it
    // receives.
    customers = new ArrayList<SalesCategory>(Arrays.asList(store.getAll(null)));

    // ポップアップの作成
    customerCombo = new PopupMenu(
        getShell(),
        new Converter<SalesCategory, String>(String.class) {
          @Override
          public String convert(SalesCategory cat) {
            return cat.sct_name;
          }
        }.convertArray(customers)
    );
  }

  @Override
  protected void promptValue() {
    customerCombo.show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      @Override
      public void accept(Integer index) {
        // A negative index sets the value to null. Otherwise the category at that index is used,
        // with true as the second argument, where setSalesCategory passes false.
        updateValue((index < 0 ? null : customers.get(index)), true);
      }
    });
  }

  @Override
  protected String toLabel(SalesCategory object) {
    // This label must match the menu text, since both come from sct_name.
    return object.sct_name;
  }

  /** 選択されている販売区分 */
  public SalesCategory getSalesCategory() {
    return getValue();
  }

  /** 販売区分を選択状態にする */
  public void setSalesCategory(SalesCategory category) {
    updateValue(category, false);
  }

}
