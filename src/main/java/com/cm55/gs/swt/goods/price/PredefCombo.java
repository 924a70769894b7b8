/*
 * Chooser that lists every PriceKind constant in declaration order, each labeled with its desc
 * text; loadItems fills objects and labels at the same indices, so a position in one matches the
 * other.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Converter;

public class PredefCombo extends ObjectListBase<PriceKind> {

  private static final Logger log = LoggerFactory.getLogger(PredefCombo.class);

  public PredefCombo(boolean giChange, String title) {
    super(giChange, title);
  }

  @Override
  protected void loadItems() {
    // Labels are converted one for one from objects, so both arrays stay the same length and
    // order.
    objects = PriceKind.values();
    labels = new Converter<PriceKind, String>(String.class) {
      @Override
      public String convert(PriceKind kind) {
        return kind.desc;
      }
    }.toTypedArray(objects);
  }

}
