package com.cm55.gs.help;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Printable;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Locale;

import javax.help.HelpModel;
import javax.help.HelpSet;
import javax.help.JHelpTOCNavigator;
import javax.help.plaf.HelpNavigatorUI;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * A View that provides a Table of Contents (TOC) for a HelpSet.
 */
@Printable
public class TOCView extends javax.help.TOCView {

  private static final Logger log = LoggerFactory.getLogger(TOCView.class);
  
  /**
   * Create a view from the view specification.
   * @param hs the HelpSet that this view will be a part of.
   * @param name the name for the View
   * @param label the label for the View
   * @param params parameters for the view, specified in the helpset file
   */
  public TOCView(HelpSet hs, String name, String label,
      Hashtable<?, ?> params) {
    super(hs, name, label, (Hashtable) params);
    if (log.isTraceEnabled()) log.trace(new StringBuilder().append("TOCView ").append(hs).append(", ").append(name).append(", ").append(label).append(", ").append(params).toString());
  }

  /**
   * Create a view from the view specification.
   * @param hs the HelpSet that this view will be a part of.
   * @param name the name for the View
   * @param label the label for the View
   * @param locale The <code>Locale</code> for this View
   * @param params parameters for the view, specified in the helpset file
   */
  public TOCView(HelpSet hs, String name, String label,
      Locale locale, Hashtable<?, ?> params) {
    super(hs, name, label, locale, (Hashtable) params);
    if (log.isTraceEnabled()) log.trace(new StringBuilder().append("TOCView ").append(hs).append(", ").append(name).append(", ").append(label).append(", ").append(locale).append(", ").append(params).toString());
  }

  /**
   * Get the TOC Navigator.
   * @param model data model for navigator.
   * @return Component that is an instance of 
   * {@link JHelpTOCNavigator} (i.e., subcomponent of
   * a class derived from it)
   */
  public Component createNavigator(HelpModel model) {
    if (log.isTraceEnabled()) log.trace(new StringBuilder().append("createNavigator ").append(model).toString());
    
    // GSTOCNavigatorUIを使わせるためのサブクラス
    return new JHelpTOCNavigator(this, model) {
      public void updateUI() {
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        defaults.putDefaults(new Object[] {"HelpTOCNavigatorUI", GSTOCNavigatorUI.class.getName()});
        setUI((HelpNavigatorUI) UIManager.getUI(this));
        invalidate();
      }
    };
  }
}
