/*
 * Selector for a PriceClass: initialize loads the maintained price classes through DbUtil and
 * builds a popup menu of their names in the same order. promptValue shows that menu below
 * selectButton and maps the chosen index back into priceClasses, so menu position and array index
 * must stay aligned.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.SWT;

/**
 * 価格種類リストを表示する。
 *
 */
public class PriceClassCombo extends ObjectSelector<PriceClass> {

  /** 表示している価格種類の一覧 */
  private PriceClass[] priceClasses;

  /** 一覧を表示するコンボ、ポップアップメニュー */
  private PopupMenu classCombo;

  public PriceClassCombo(String title) {
    this(true, title);
  }

  public PriceClassCombo(boolean giChange, String title) {
    super(giChange, title);
  }

  @Override
  protected void initialize() {
    super.initialize();
  	// Loaded once in initialize; the popup menu is built from this same array.
  	priceClasses = DbUtil.getInstance(
  	    session, PriceClass.AList.class, true).listMaintained();

    classCombo = new PopupMenu(getShell(), new Converter<PriceClass, String>(String.class) {
			@Override
			public String convert(PriceClass priceClass) {
				return priceClass.name;
			}
    }.toTypedArray(priceClasses));
  }

  @Override
  protected void promptValue() {
  	classCombo.show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
  	  @Override
  		public void accept(Integer result) {
  			// A negative result clears the value to null; any other index selects that price
  			// class.
  			updateValue(result < 0 ? null : priceClasses[result], true);
  		}
  	});
  }

  @Override
  protected String toLabel(PriceClass priceClass) {
  	return priceClass.name;
  }

}
