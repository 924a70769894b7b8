/*
 * Maps annotation types to panel classes and builds the matching panel for an annotated property
 * by reflection. The static block reads panelPairs two entries at a time into a map. createPanel
 * looks up the property's annotation type and calls the panel's constructor that takes the
 * Property.
 */
package com.cm55.gs.swt.factory;

import com.cm55.gs.binding.ColumnDescription;
import com.cm55.gs.binding.ObjectProperties;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.usercolumn.UserColumnSelector;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

/**
 * パネルを作成するファクトリ
 *
 */
public class PanelFactory {
  private static final Logger logger = LoggerFactory.getLogger(PanelFactory.class);

  /**
   * 注釈とパネルの対応表。注釈クラスとパネルクラスを交互に並べる。
   */
  private static Object [] panelPairs = {
    ColumnDescription.class,  UserColumnSelector.class,
  };

  private static final Map<Class<? extends Annotation>, Class<? extends BasePanel>> map = new HashMap<>();
  static {
    // Even indexes hold annotation classes and odd indexes hold panel classes, so panelPairs must
    // have an even length.
    for (int i = 0; i < panelPairs.length; i += 2) {
      map.put((Class<? extends Annotation>)panelPairs[i], (Class<? extends BasePanel>)panelPairs[i + 1]);
    }
  }

  /**
   * プロパティのアノテートに対応するパネルを返す。対応するものがなければnull
   */
  public static BasePanel createPanel(ObjectProperties.Property property) {
    Class<? extends Annotation> annClass = property.getAnnotation().annotationType();
    if (logger.isTraceEnabled()) {
      logger.trace("getPanelFor annClass:" + annClass);
      for (var e: map.entrySet()) { 
        logger.trace(" entry " + e.getKey() +"," + e.getValue());
      }
    }
    // The lookup uses the exact annotation type, and an annotation with no entry gives null.
    var c = map.get(annClass);
    if (c == null) {
      return null;
    }
    try {
      // The mapped panel class needs a public constructor that takes ObjectProperties.Property,
      // and any reflection failure is rethrown as an InternalError with no message.
      var cons = c.getConstructor(ObjectProperties.Property.class);
      return cons.newInstance(property);
    } catch (Exception e) {
      throw new InternalError();
    }

  }


}
