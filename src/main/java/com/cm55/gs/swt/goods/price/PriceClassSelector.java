/*
 * Selection dialog that lists the maintained price classes by name. The constructor loads the
 * class list from the session, takes the maintained classes as the choices and adds them to the
 * top menu with their names as labels.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

/**
 * 価格区分選択ダイアログ
 */
public class PriceClassSelector extends SelectionDialog<PriceClass> {

  /** 価格区分リスト */
  private PriceClass.AList priceClassList;

  /**
   * コンストラクタ
   * @param parent 親シェル
   * @param queries データベースセッション
   */
  public PriceClassSelector(Shell parent, Session queries) {
    super(parent);
    priceClassList = PriceClass.loadAList(queries);
    // 選択可能な値
    PriceClass [] selectionClasses = priceClassList.listMaintained();
    // 選択可能な値の表示名
    String [] selectionLabels = new Converter<PriceClass, String>(String.class) {
      @Override public String convert(PriceClass from) {
        return from.name;
      }
    }.toTypedArray(selectionClasses);

    // The values and labels are parallel arrays that match index for index.
    addItems(createTopMenu(), selectionClasses, selectionLabels);
  }

}
