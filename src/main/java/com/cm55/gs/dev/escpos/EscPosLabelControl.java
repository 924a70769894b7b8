/*
 * Label-control settings built from a string property map. The constructor passes the map through
 * a PropertyConverter made for this class, then lets BeanUtils.populate call the setters. Those
 * setters parse each value as a case-insensitive boolean.
 */
package com.cm55.gs.dev.escpos;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.util.BeanMarker;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.bean.PropertyConverter;
import com.cm55.util.bean.PropertyKey;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

/**
 * ESCPOSラベル制御
 *
 * 名前がStrで終わるセッターは、文字列で指定された値を変換して設定する。
 */
@BeanMarker
public class EscPosLabelControl implements LabelControl {

  private static final Logger LOG = LoggerFactory.getLogger(EscPosLabelControl.class);

  private static final PropertyConverter propertyConverter = new PropertyConverter(EscPosLabelControl.class);

  private boolean ejectCut;

  private boolean debug;

  /**
   * インスタンスを作成する
   * @param propertyMap プロパティ指定。ejectCut、debug、useCopiesを指定可
   */
  EscPosLabelControl(Map<String, String> propertyMap) {
    if (LOG.isTraceEnabled()) LOG.trace("ESCPOSLabelControl "+propertyMap);

    propertyMap = propertyConverter.convert(propertyMap);
    try {
      // Any failure while populating the bean, including a bad boolean value, surfaces as an
      // unchecked exception wrapping the original.
      BeanUtils.populate(this, propertyMap);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Field initializers run before the constructor body, so this default of true is in place before
   * populate can override it.
   */
  private boolean useCopies = true;

  @PropertyKey(key="ejectCut")
  public void setEjectCutStr(String value) {
    ejectCut = getBoolean(value);
    if (LOG.isTraceEnabled()) LOG.trace("setEjectCutStr "+value+", "+ejectCut);
  }
  
  public boolean getEjectCut() {
    return ejectCut;
  }
  
  @PropertyKey(key="debug")
  public void setDebugStr(String value) {
    debug = getBoolean(value);
    if (LOG.isTraceEnabled()) LOG.trace("setDebugStr "+value+", "+debug);
  }
  
  public boolean getDebug() {
    return debug;
  }

  @PropertyKey(key="useCopies")
  public void setUseCopiesStr(String value) {
    useCopies = getBoolean(value);
    if (LOG.isTraceEnabled()) LOG.trace("setUseCopiesStr "+value+", "+useCopies);
  }

  public boolean getUseCopies() {
    return useCopies;
  }
  
  private boolean getBoolean(String value) {
    // Lowercasing makes "TRUE" and "True" valid, while any other word, such as "yes", throws.
    value = value.toLowerCase();
    if (value.equals("true")) return true;
    if (value.equals("false")) return false;
    throw new RuntimeException("No Boolean value:"+value);
  }
}
