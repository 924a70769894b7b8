/*
 * Turns key:value lines into a tree of maps, where a dotted key such as a.b:1 files the value
 * under child node a with key b. Values stay strings until a typed getter parses them. Every
 * getter removes the entry it returns, so each key can be read only once, and getKeys afterwards
 * lists only the keys not yet read.
 */
package com.cm55.gs.lic.client;

import com.cm55.util.EDate;
import com.cm55.util.StringUtil;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 設定ファイルなどの最小限の情報を持つ、階層化された属性構造。
 */
public class ConfigNode {

  private static final Logger log = LoggerFactory.getLogger(ConfigNode.class);

  /**
   * Values are either String leaves or ConfigNode children; each getter casts to the type it
   * expects.
   */
  private Map<String,Object> map = new HashMap<String,Object>();
  
  private ConfigNode() { }
  
  /**
   * 行リストの内容から属性リストを構築する。
   */
  public ConfigNode(List<String> strings) {
    for (String string: strings) addLine(string);
  }
  
  public ConfigNode(String[] strings) {
    for (String string: strings) addLine(string);
  }

  /**
   * １行の内容を属性リストに追加する。
   */
  private void addLine(String line) {
    if (log.isTraceEnabled()) log.trace("addLine "+line);
    line = StringUtil.trim(line);
    // 最初にあらわれた:を見つける
    int colon = line.indexOf(':');
    // Lines without a colon, blank ones included, are ignored.
    if (colon < 0) return;    

    // キーは:の前、値は:の後
    String key = StringUtil.trim(line.substring(0, colon));
    // Only the first colon splits, so time:10:30 gives key time and value 10:30.
    String value = StringUtil.trim(line.substring(colon + 1));
    
    // ツリーが必要か?>>>>>>>>>>>>>>>>>>
    int dot = key.indexOf('.');
    // A dot at position 0 does not split, so a key like .x is stored as a plain key.
    if (dot > 0) {
      // ドットの前の部分
      String childTag = StringUtil.trim(key.substring(0, dot));
      String childValue = StringUtil.trim(key.substring(dot + 1));

      ConfigNode child = (ConfigNode)map.get(childTag);
      if (child == null) {
        child = new ConfigNode();
        map.put(childTag, child);
      }
      // Recursion peels off one segment per level: a.b.c:5 creates child a, then child b under it,
      // then key c with value 5.
      child.addLine(childValue + ':' + value);
      return;
    } //<<<<<<<<<<<<<<<<<<<

    // 既に値を持っていたらエラー
    if (map.containsKey(key)) throw new IllegalStateException();
    map.put(key, value);
  }

  public String getString(String key, boolean must) {
    String value = (String)map.remove(key);
    if (value == null) {
      if (must) throw new IllegalStateException("no key:"+key);
      return null;
    }
    return value;
  }
  public Integer getInt(String key, boolean must) {
    String value = (String)map.remove(key);
    if (value == null) {
      if (must) throw new IllegalStateException("no key:"+key);
      return null;
    }
    // A non-numeric value throws NumberFormatException after the entry has already been removed.
    return Integer.parseInt(value);
  }
  /**
   * yyyy/mm/dd形式で格納された日付を問い合わせる。
   */
  public EDate getDate(String key, boolean must) {
    String value = (String)map.remove(key);
    if (value == null) {
      if (must) throw new IllegalStateException("no key:"+key);
      return null;
    }
    String[] s = value.split("/");
    // The three numbers are passed to EDate in the order written; any other part count throws.
    if (s.length != 3) throw new IllegalStateException("invalid date format");
    return new EDate(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
  }
  public Boolean getBoolean(String key, boolean must) {
    String value = (String)map.remove(key);
    if (value == null) {
      if (must) throw new IllegalStateException("no key:"+key);
      return null;
    }
    // Any text other than true, ignoring case, gives false instead of an error.
    return Boolean.parseBoolean(value);
  }
  public ConfigNode getSubtree(String key, boolean must) {
    ConfigNode node = (ConfigNode)map.remove(key);
    if (node == null) {
      if (must) throw new IllegalStateException("no key:"+key);
      return null;
    }
    return node;
  }
  public String[] getKeys() {
    return (String[])map.keySet().toArray(new String[]{});
  }
}
