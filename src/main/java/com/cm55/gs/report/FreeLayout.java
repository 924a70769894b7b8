/*
 * Layout container whose children are placed at explicit coordinates taken from each Box's
 * position string. check requires every child to have a position made of two numbers separated by
 * spaces or commas. getPositionOf later parses the same string into an x/y pair and relies on
 * check having accepted it first.
 */
package com.cm55.gs.report;

import com.cm55.third.digester.Element2;
import com.cm55.third.digester.XmlElement;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自由レイアウト。
 */
@BeanMarker
@XmlElement(tagName = "freeLayout", childTypes = {JanCode.class, Text2.class})
public class FreeLayout extends Container2 {

  private static final Logger log = LoggerFactory.getLogger(FreeLayout.class);

  public FreeLayout() {
    if (log.isTraceEnabled()) log.trace("RptFreeLayout");
  }

  /** 数値のための正規表現Pattern */
  private static final String NUMBER_REGEX = "([\\-\\.\\d]+)";
  
  /** 位置と幅のための正規表現Pattern 数値[空白/カンマ]数値*/
  private static final Pattern POSITION_PATTERN = Pattern.compile("^\\s*"+NUMBER_REGEX+"[\\s,]+"+NUMBER_REGEX+"\\s*$");
   
  /** 要素を検査する */
  public void check() {
    if (log.isTraceEnabled()) log.trace("check");        
    // 各要素の位置をチェック
    for (Element2 child: children) {
      // Every child is cast to Box, so only Box subclasses may be placed here. getPosition is null
      // when no position attribute was set.
      Box box = (Box)child;
      // 位置があるかチェック
      String position = box.getPosition();
      if (position == null) throw new LayoutException("No position specified");
      // 位置フォーマット は 数値,数値 もしくは 数値 数値
      Matcher m = FreeLayout.POSITION_PATTERN.matcher(position);
      if (!m.matches()) throw new LayoutException("Invalid position");
      try {
        Double.parseDouble(m.group(1));
        Double.parseDouble(m.group(2));                
      } catch (Exception ex) {
        throw new LayoutException("Invalid position");
      }     
    }
  }
  
  /** 位置を取得する */
  public Pair<Double, Double> getPositionOf(Box box) {
    // Precondition: check has accepted this box, because group() below only works after a
    // successful match.
    Matcher m = POSITION_PATTERN.matcher(box.getPosition());
    // 解析できるのはわかっている
    m.matches();
    // x座標取得
    double x = Double.parseDouble(m.group(1));
    // y座標取得
    double y = Double.parseDouble(m.group(2));
    return new Pair<>(x, y);
  }
  
  public static void main(String args[]) {
    // Prints true, then "123.34" and "333", showing how the space-separated form splits into x and
    // y.
    Matcher m = POSITION_PATTERN.matcher("123.34 333");
    System.out.println(m.matches());
    System.out.println(m.group(1));
    System.out.println(m.group(2));
  }
}
