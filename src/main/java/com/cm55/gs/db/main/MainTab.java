/*
 * Root of a main-screen tab layout: a titled list of function groups that can be read from and
 * written to the mainTab XML format shown below. parse builds the tree with Commons Digester,
 * looking up the rules for each element path through BeanParser. output and toString write the
 * same format back with two-space indentation. After parsing or deserialization, setMainFuncs must
 * be called with the function map so that each FuncHolder resolves its function; it walks every
 * group and passes the map down.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.BeanParser;
import com.cm55.third.xml.Element;
import com.cm55.third.xml.ElementDef;
import com.cm55.third.xml.ElementHolder;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.reflect.AttrSetter;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RulesBase;

/**
 * メイン画面のタブ。
 * 
 * <pre>
 * &lt;mainTab title="タブ名"&gt;
 *   &lt;funcGroup title="グループ名"&gt;
 *     &lt;funcHolder title="タイトル" funcName="機能名"/&gt;
 *     &lt;funcSeparator/&gt;
 *   &lt;/funcGroup&gt;
 * &lt;/mainTab&gt;
 * </pre>
 *
 */
@BeanMarker

@Persistent

@ElementDef(tagName = "mainTab",
childClasses = FuncGroup.class)
public class MainTab extends MainStruct {

  public void setMainFuncs(Map<String, MainFunc> mainFuncMap) {
    for (FuncGroup group : groups)
      group.setMainFuncs(mainFuncMap);
  }

  /** リビジョン */
  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(MainTab.class);

  /** タイトル */
  protected String title;

  protected List<FuncGroup> groups;

  /**
   * Starts with an empty mutable list and a null title, for building from XML through addChild and
   * setTitle.
   */
  protected MainTab() {
    groups = new ArrayList<FuncGroup>();
  }

  /**
   * コンストラクタ
   * 
   * @param name
   * @param groups
   */
  public MainTab(String name, FuncGroup... groups) {
    this.title = name;
    setGroups(groups);
  }

  protected void setGroups(FuncGroup... groups) {
    // Copied into an ArrayList so that addChild can append; the array view from Arrays.asList
    // cannot grow.
    this.groups = new ArrayList<FuncGroup>(Arrays.asList(groups));
  }

  @Override
  public void addChild(Element elem) {
    // Casts, so only a FuncGroup may be added here.
    groups.add((FuncGroup) elem);
  }

  @Override
  public int childCount() {
    return groups.size();
  }

  @Override
  public Element getChild(int index) {
    return groups.get(index);
  }

  @Override
  public Iterable<Element> children() {
    throw new UnsupportedOperationException();
  }

  /**
   * タイトル設定
   * 
   * @param title
   */
  @AttrSetter(property = "title")
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * タイトルを返す。
   * 
   * @return
   */
  public String getTitle() {
    return title;
  }

  /**
   * 機能群を返す
   * 
   * @return
   */
  public FuncGroup[] getGroups() {
    return groups.toArray(new FuncGroup[0]);
  }

  public void check() {
  }

  public void output(PrintWriter out, int level) {
    String indent = indentOf(level);
    out.println(indent + "<mainTab title=\"" + FuncHolder.escapeXml(title) + "\">");
    for (FuncGroup group : groups)
      group.output(out, level + 1);
    out.println(indent + "</mainTab>");
  }

  @Override
  public String toString() {
    // Renders the whole tree from indent level 0, giving the same XML format that parse accepts.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    output(pw, 0);
    pw.close();
    return sw.toString();
  }

  public static MainTab parse(String text) throws Exception {
    Digester digester = new Digester();
    // DOCTYPE宣言を拒否し、外部エンティティを読み込ませない
    digester.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    BeanParser parser = new BeanParser(digester, MainTab.class);
    digester.setRules(new RulesBase() {

      @SuppressWarnings("unchecked")

      public List match(String namespaceURI, String pattern) {
        // Each element path reported by Digester must map to a registered element with at least
        // one rule. Otherwise parsing stops with a RuntimeException that names the path.
        ElementHolder ck = parser.findElement(pattern);
        if (ck == null)
          throw new RuntimeException("Element not found for " + pattern);
        List l = ck.getRules();
        if (l.size() == 0)
          throw new RuntimeException("Element not found for " + pattern);
        return l;
      }
    });
    StringReader reader = new StringReader(text);
    MainTab mainTab = (MainTab) digester.parse(reader);
    reader.close();
    return mainTab;
  }
}
