/*
 * Holds the chart display flags and turns them into a JFreeChart theme. One shared current
 * instance is cached by load, which reads it from the settings store on first use. load and update
 * both install the theme globally through ChartFactory.setChartTheme, so later ChartFactory calls
 * anywhere pick it up. update also sends a SettingEvent on eventBus so open views can redraw with
 * the new theme.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EventBus;
import com.cm55.util.Persistent;

import java.awt.Color;
import java.io.Serializable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.PieLabelLinkStyle;
import org.jfree.chart.renderer.category.GradientBarPainter;
import org.jfree.chart.renderer.category.StandardBarPainter;

@Persistent
public class ChartSetting implements Serializable {

  private static final long serialVersionUID = 1L;

  public boolean threeD;

  public boolean barGradient;

  public boolean barShadow;

  /**
   * Index into ChartStyle.values(): 0 is PRINT, 1 is STANDARD and 2 is DARK.
   */
  public int coloration;

  public ChartStyle getStyle() {
    // A coloration outside 0..2 throws ArrayIndexOutOfBoundsException here, and so also from
    // createTheme.
    return ChartStyle.values()[coloration];
  }

  public String getItemLabelFormat() {
    return "{0} = {1} ({2})";
  };

  public ChartTheme createTheme() {

    StandardChartTheme theme = null;
    // PRINT starts from the same JFree theme as STANDARD and gets its white backgrounds and gray
    // gridlines further down.
    switch (getStyle()) {
    case PRINT:
    case STANDARD:
      theme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
      break;

    case DARK:
      theme = (StandardChartTheme) StandardChartTheme.createDarknessTheme();
      break;

    default:
      throw new IllegalStateException();
    }

    // Large Font
    theme.setExtraLargeFont(new java.awt.Font(defaultFontName, java.awt.Font.BOLD, 20));

    // Font
    theme.setLargeFont(new java.awt.Font(defaultFontName, java.awt.Font.BOLD, 14));

    // Regular Font
    theme.setRegularFont(new java.awt.Font(defaultFontName, java.awt.Font.PLAIN, 12));

    // Small Font
    theme.setSmallFont(new java.awt.Font(defaultFontName, java.awt.Font.PLAIN, 10));

    // The bar painter and shadow flag take effect only on charts created after this theme is
    // installed.
    if (barGradient) {
      theme.setBarPainter(new GradientBarPainter());
    } else {
      theme.setBarPainter(new StandardBarPainter());
    }
    theme.setLabelLinkStyle(PieLabelLinkStyle.STANDARD);
    theme.setShadowVisible(barShadow);

    if (getStyle() == ChartStyle.PRINT) {
      theme.setChartBackgroundPaint(Color.white);
      theme.setPlotBackgroundPaint(Color.white);
      theme.setDomainGridlinePaint(Color.gray);
      theme.setRangeGridlinePaint(Color.gray);
    }
    return theme;
  }

  private static final String defaultFontName = "SansSerif";

  private static ChartSetting current;

  public static final EventBus eventBus = new EventBus();

  /**
   * チャートの色を変更するためのスタイル
   */
  public static enum ChartStyle {
    /** 印刷向け */
    PRINT("印刷向"),
    /** 標準 */
    STANDARD("標準"),
    /** より暗く */
    DARK("ダーク");

    public final String desc;

    /**
     * Built in declaration order, so labels[i] is the text for the style whose coloration value is
     * i.
     */
    public static final String[] labels = new Converter<ChartStyle, String>(String.class) {
      @Override
      public String convert(ChartStyle s) {
        return s.desc;
      }
    }.toTypedArray(ChartStyle.values());

    ChartStyle(String desc) {
      this.desc = desc;
    }
  }

  /**
   * 設定を読み出す。
   */
  public static synchronized ChartSetting load() {
    // Later calls return the cached instance without touching the database or reinstalling the
    // theme.
    if (current != null) return current;
    Session s = AppContext.database.getSession();
    try {
      // The session is closed in the finally block even if the lookup throws.
      current = SettingsStore.getByClass(s, ChartSetting.class);
    } finally {
      s.close();
    }
    ChartFactory.setChartTheme(current.createTheme());
    return current;
  }

  public static synchronized void update(ChartSetting s) {
    assert s != null;
    // Replaces the cached instance, so the next load returns s.
    current = s;
    ChartFactory.setChartTheme(s.createTheme());
    // Sent after the theme is installed, so listeners that rebuild their charts already get the
    // new theme.
    eventBus.dispatch(new SettingEvent(current));
  }

  public static synchronized void write() {
    if (current == null) return;
    Session s = AppContext.database.openSession();
    try {
      SettingsStore.putObject(s, current);
      s.commit(null);
    } finally {
      s.close();
    }
  }

  public static class SettingEvent {
    public final ChartSetting setting;

    /**
     * The constructor is private, so only ChartSetting can create these events.
     */
    private SettingEvent(ChartSetting setting) {
      this.setting = setting;
    }
  }
}
