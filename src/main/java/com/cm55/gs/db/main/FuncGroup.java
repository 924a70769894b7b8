/*
 * A named group of menu entries inside a main tab, holding FuncHolder and FuncSeparator elements
 * in display order. Children arrive either through addChild, as parsed elements, or through
 * addSlot. setMainFuncs passes the function map down to every element. output writes the group
 * back as a funcGroup XML element, with each child indented one level deeper.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.Element;
import com.cm55.third.xml.ElementDef;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.reflect.AttrSetter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 機能群タグ。
 * 
 */
@BeanMarker
@Persistent

@ElementDef(tagName = "funcGroup",
childClasses = {
    FuncHolder.class, FuncSeparator.class})
public class FuncGroup extends MainStruct {

  /** シリアルバージョン番号 */
  private static final long serialVersionUID = 1L;

  /** ロガー */
  private static final Logger logger = LoggerFactory.getLogger(FuncGroup.class);

  /** タイトル */
  private String title;

  private List<GroupElement> holders;

  // Leaves title null; setTitle fills it from the title attribute.
  public FuncGroup() {
    holders = new ArrayList<GroupElement>();
  }
  
  /**
   * コンストラクター
   * 
   * @param title
   * @param holders
   */
  public FuncGroup(String title, GroupElement... holders) {
    this.title = title;
    // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and addChild
    // and addSlot must be able to append.
    this.holders = new ArrayList<GroupElement>(Arrays.asList(holders));
  }
  
  /**
   * 各要素にMainFuncを設定する
   * 
   * @param builtInMap
   */
  public void setMainFuncs(Map<String, MainFunc> builtInMap) {
    for (GroupElement slot: holders) {
      slot.setMainFuncs(builtInMap);
    }
  }

  /**
   * タイトルを返す。
   * 
   * @return
   */
  public String getTitle() {
    return title;
  }

  @AttrSetter(property = "title")
  public void setTitle(String title) {
    this.title = title;
  }

  public void addChild(Element child) {
    // Casts, so a child that is not a GroupElement throws ClassCastException.
    holders.add((GroupElement) child);
  }

  public int childCount() {
    return holders.size();
  }

  public Element getChild(int index) {
    return holders.get(index);
  }

  public Iterable<Element> children() {
    throw new UnsupportedOperationException();
  }

  /**
   * 機能群を配列として返す。
   * 
   * @return
   */
  public GroupElement[] getSlots() {
    return holders.toArray(new GroupElement[0]);
  }

  public void addSlot(GroupElement slot) {
    holders.add(slot);
  }

  public void check() {
  }

  public void output(PrintWriter out, int level) {
    String indent = indentOf(level);
    // escapeXml turns &, <, > and double quotes into entities, so the title survives a re-parse.
    out.println(indent + "<funcGroup title=\"" + FuncHolder.escapeXml(title) + "\">");
    for (GroupElement slot : holders)
      slot.output(out, level + 1);
    out.println(indent + "</funcGroup>");

  }
}
