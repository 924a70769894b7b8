/*
 * Label control settings built from a string property map. The map's values are first converted by
 * a BeanMapper for this class, then copied onto this bean with BeanUtils.populate, which calls
 * setters such as setRepeatStr. Any failure while populating is rethrown as a RuntimeException.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.RepeatLabel;
import com.cm55.util.BeanMarker;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.bean.BeanMapper;
import com.cm55.util.bean.ExternalName;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

/**
 * ラベルコントロール
 *
 */
@BeanMarker
public class GeneralLabelControl implements LabelControl {
  private static final Logger log = LoggerFactory.getLogger(GeneralLabelControl.class);
  private static final BeanMapper converter = new BeanMapper(GeneralLabelControl.class);

  /** 繰り返し回数など */
  private RepeatLabel repeatDesign;


  GeneralLabelControl(Map<String,String> propMap) {
    if (log.isTraceEnabled()) log.trace("GeneralLabelControl " + propMap);
    propMap = converter.mapValues(propMap);

    try {
      BeanUtils.populate(this, propMap);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }




  @ExternalName(externalName="repeat")
  public void setRepeatStr(String str) {
    // The value is split on commas and each part is trimmed, so "1, 2 ,3" becomes "1", "2", "3"
    // before RepeatLabel receives them; a null value fails at split.
    String[] strs = str.split(",");

    strs = new Converter<String,String>(String.class) {
      @Override
      public String convert(String string) {
        return string.trim();
      }
    }
    .toTypedArray(strs);
    if (log.isTraceEnabled()) {
      log.trace(str);
      for (String s: strs) {
        log.trace(" "+s);
      }
    }
    RepeatLabel newRepeat = new RepeatLabel(strs);
    repeatDesign = newRepeat;
  }

  public RepeatLabel getRepeat() {
    return repeatDesign;
  }
}
