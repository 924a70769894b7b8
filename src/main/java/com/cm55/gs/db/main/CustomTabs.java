/*
 * Keeps an ordered list of custom tabs, each pairing a stable tab number with a MainTab. Positions
 * (getTab) and numbers (findTab, removeTab, putTab) are separate keys, and indexOf maps a number
 * to its current position by a linear scan. addTab hands out numbers from the counter nextNumber.
 * putTab replaces the entry with a given number in place, or appends one, and leaves the counter
 * unchanged.
 */
package com.cm55.gs.db.main;

import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * カスタムタブ群
 * 
 *
 */
@Persistent
public class CustomTabs implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  /** タブ */
  private List<TabDef> tabList;

  /** 次の新しいタブのための番号 */
  private int nextNumber;

  public CustomTabs() {
    tabList = new ArrayList<TabDef>();
    nextNumber = 0;
  }

  /**
   * 登録されているタブ数を返す。
   * @return
   */
  public int count() {
    return tabList.size();
  }
  
  /**
   * カスタムタブを返す。
   * 
   * @param index
   * @return
   */
  public TabDef getTab(int index) {
    return tabList.get(index);
  }
  
  /**
   * カスタムタブを返す。
   * 
   * @param number
   * @return
   */
  public TabDef findTab(int number) {
    // Returns null rather than throwing when no tab has that number.
    int index = indexOf(number);
    if (index < 0) return null;
    return tabList.get(index);
  }
  
  /**
   * タブを削除する。
   * 
   * @param tabNumber
   */
  public boolean removeTab(int tabNumber) {
    int index = indexOf(tabNumber);
    if (index < 0) return false;
    tabList.remove(index);
    return true;
  }
  
  /**
   * カスタムタブを追加、または置き換える。
   * 
   * @param number
   * @param mainTab
   */
  public TabDef putTab(int number, MainTab mainTab) {
    int index = indexOf(number);
    TabDef tabDef;
    if (index < 0) {
      tabList.add(tabDef = new TabDef(number, mainTab));
    } else {
      // Replacing keeps the tab at its current position in the list.
      tabList.set(index, tabDef = new TabDef(number, mainTab));
    }
    return tabDef;
  }
  
  /**
   * カスタムタブを追加する。
   * 
   * @param mainTab
   */
  public TabDef addTab(MainTab mainTab) {
    // Post-increment: the first addTab on a fresh instance gets number 0 and leaves nextNumber at
    // 1.
    TabDef tabDef = new TabDef(nextNumber++, mainTab);
    tabList.add(tabDef);
    return tabDef;
  }

  /**
   * カスタムタブの配列を返す。
   * 
   * @return
   */
  public TabDef[] getTabs() {
    return tabList.toArray(new TabDef[0]);
  }
  
  /**
   * Returns the position of the first tab with this number, or -1 if there is none.
   */
  private int indexOf(int number) {
    for (int i = 0; i < tabList.size(); i++) {
      if (tabList.get(i).number == number) return i;
    }
    return -1;
  }

  /**
   * カスタムタブ定義
   * 
   *
   */
  @Persistent
  public static class TabDef implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /** タブ番号 */
    public final int number;
    
    /** メインタブ本体 */
    public MainTab mainTab;
    
    private TabDef(int number, MainTab mainTab) {
      this.number = number;
      this.mainTab = mainTab;
    }
  }
  
}
