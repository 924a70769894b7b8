/*
 * Base for monetary types; divide reads both amounts as doubles and wraps their ratio in a
 * GsPrice, which rounds it to two decimal places.
 */
package com.cm55.gs.db.value;

import com.cm55.util.Persistent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persistent
abstract public class GsAmount<T extends GsAmount<T>>  extends GsValue<T> {
  
  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(GsAmount.class);
  
  protected GsAmount(Number v) {
    super(v);
  }
  
  public GsPrice divide(GsAmount<?> that) {
    GsPrice result = new GsPrice(value.doubleValue() / that.value.doubleValue());
    if (log.isTraceEnabled()) log.trace(value + " / " + that.value + " = "  + result);
    return result;
  }

}
