/*
 * Holds the SBPL-specific control flags, built from a map of string properties. The constructor
 * passes the map through a shared BeanMapper, then has BeanUtils.populate call the matching string
 * setters. Each setter parses its text into a boolean field that the getters expose. Any failure
 * during populating is rethrown as an unchecked RuntimeException, so a bad value aborts
 * construction.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.util.BeanMarker;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.bean.BeanMapper;
import com.cm55.util.bean.ExternalName;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

/**
 * SBPL固有の制御パラメータ保持。
 */
@BeanMarker
public class SbplLabelControl implements LabelControl {

  private static final Logger log = LoggerFactory.getLogger(SbplLabelControl.class);
  private static final BeanMapper converter = new BeanMapper(SbplLabelControl.class);
  
  SbplLabelControl(Map<String,String>propertyMap) {
    if (log.isTraceEnabled()) log.trace("SBPLLabelControl " + propertyMap);
    // The argument is replaced by the mapped result, so populate sees only what the BeanMapper
    // produced.
    propertyMap = converter.mapValues(propertyMap);
    try {
      BeanUtils.populate(this, propertyMap);
    } catch (Exception ex) {
      // A RuntimeException thrown from getBoolean inside a setter reaches this point wrapped by
      // the reflective call, then is wrapped again here.
      throw new RuntimeException(ex);
    }
  }

  private boolean ejectCut;
  private boolean debug;
  
  @ExternalName(externalName="ejectCut")
  public void setEjectCutStr(String cut) {
    ejectCut = getBoolean(cut);
    if (log.isTraceEnabled()) log.trace("setEjectCutStr " + cut + ", " + ejectCut);
  }
  
  public boolean getEjectCut() {
    return ejectCut;
  }
 
  @ExternalName(externalName="debug")
  public void setDebugStr(String str) {
    debug = getBoolean(str);
    if (log.isTraceEnabled()) log.trace("setDebugStr " + str + ", " + debug);
  }
  
  public boolean getDebug() {
    return debug;
  }
  
  
  @ExternalName(externalName="useCopies")
  public void setUseCopiesStr(String value) {
    useCopies = getBoolean(value);
    if (log.isTraceEnabled()) log.trace("setUseCopiesStr " + value + ", " + useCopies);
  }
  
  public boolean getUseCopies() { return useCopies; }
  /**
   * Defaults to true when the map gives no value for it, whereas ejectCut and debug default to
   * false.
   */
  private boolean useCopies = true;
  
  /**
   * Accepts only "true" or "false" in any letter case: "TRUE" gives true, while " true" with a
   * space throws. A null value fails with NullPointerException at toLowerCase.
   */
  private boolean getBoolean(String value) {
    value = value.toLowerCase();
    if (value.equals("true")) return true;
    if (value.equals("false")) return false;
    throw new RuntimeException("No Boolean value:" + value);
  }

}
