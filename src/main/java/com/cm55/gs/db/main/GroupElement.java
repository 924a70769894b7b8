/*
 * Common base for the entries of a function group, requiring a short title, a detailed title and
 * an XML writer. setMainFuncs does nothing by default, so only subclasses that override it resolve
 * their functions.
 */
package com.cm55.gs.db.main;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.PrintWriter;
import java.util.Map;

/**
 * グループエレメント
 * 
 *
 */
@Persistent
public abstract class GroupElement extends MainStruct implements Cloneable {
  
  /** リビジョン */
  private static final long serialVersionUID = 1L;

  /** ロガー */
  private static final Logger logger = LoggerFactory.getLogger(GroupElement.class);

  /** タイトルを返す */
  public abstract String getTitle();

  /** 詳細なタイトルを返す */
  public abstract String getDetailedTitle();
  
  /** 
   * クローンする。
   */
  @Override
  public Object clone() {
    try {
      // Object.clone makes a shallow copy. The exception cannot occur because the class is
      // Cloneable, so it is turned into an InternalError.
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }
  
  /** 
   * GroupElementに対して、MainFuncをセットする。
   * 
   * @param builtIns
   */
  public void setMainFuncs(Map<String, MainFunc> builtIns) {}
  
  /** 
   * このエレメントをoutputする。
   * @param out
   * @param level
   */
  public abstract void output(PrintWriter out, int level);
}
