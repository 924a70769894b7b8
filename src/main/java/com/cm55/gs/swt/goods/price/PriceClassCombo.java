package com.cm55.gs.swt.goods.price;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.swt.combo.ObjectComboBase;
import com.cm55.util.Converter;

/**
 * 価格種類リストを表示する。
 *
 */
public class PriceClassCombo extends ObjectComboBase<PriceClass> {

  /** 表示している価格種類の一覧 */
  private PriceClass[] priceClasses;

  /** 一覧を表示するコンボ、ポップアップメニュー */
  private com.cm55.gs.swt.popup.PopupMenu classCombo;

  public PriceClassCombo(String title) {
    this(true, title);
  }

  public PriceClassCombo(boolean giChange, String title) {
    super(giChange, title);
  }

  @Override
  protected void initialize() {

  	priceClasses = DbUtil.getInstance(
  	    session, PriceClass.AList.class, true).listMaintained();

    classCombo = new com.cm55.gs.swt.popup.PopupMenu(getShell(), new Converter<PriceClass, String>(String.class) {
			@Override
			public String convert(PriceClass priceClass) {
				return priceClass.name;
			}
    }.toTypedArray(priceClasses));
  }

  @Override
  protected void initSelectButton() {
  	classCombo.attach(selectButton, 1024, new com.cm55.gs.swt.popup.SelectionDialog.SelectionCallback() {
  	  @Override
  		public void selected(Integer result) {
  			setValue(result < 0 ? null : priceClasses[result], true);
  		}
  	});
  }

  @Override
  protected String toText(PriceClass priceClass) {
  	return priceClass.name;
  }

}
