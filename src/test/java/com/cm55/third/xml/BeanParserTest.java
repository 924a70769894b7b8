/*
 * Checks MainTab.parse on layout XML. Attributes become titles and function names, and nested tags
 * become groups and slots in document order. An unknown attribute or a tag in the wrong place
 * makes parsing fail.
 */
package com.cm55.third.xml;

import static org.junit.Assert.*;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.GroupElement;
import com.cm55.gs.db.main.MainTab;

import org.junit.Test;

/** メインタブのレイアウトXMLの読み込み */
public class BeanParserTest {

  @Test
  public void mainTab() throws Exception {
    MainTab tab = MainTab.parse("<mainTab title=\"売上\"><funcGroup title=\"レジ\">"
        + "<funcHolder title=\"登録\" funcName=\"register\"/><funcSeparator/></funcGroup>"
        + "<funcGroup title=\"空\"/></mainTab>");
    assertEquals("売上", tab.getTitle());
    FuncGroup[] groups = tab.getGroups();
    assertEquals(2, groups.length);
    assertEquals("レジ", groups[0].getTitle());
    GroupElement[] slots = groups[0].getSlots();
    assertEquals(2, slots.length);
    assertTrue(slots[0] instanceof FuncHolder);
    // toString writes the layout back as XML, with a holder's attributes in title, funcName order.
    assertTrue(tab.toString().contains("<funcHolder title=\"登録\" funcName=\"register\"/>"));
    assertTrue(slots[1] instanceof FuncSeparator);
    // A group written as an empty tag gives an empty slot array, not null.
    assertEquals(0, groups[1].getSlots().length);
  }

  @Test
  public void unknownAttributeOrTag() {
    // The first XML has an attribute mainTab does not take; the second puts funcHolder directly
    // under mainTab instead of inside a funcGroup.
    for (String xml : new String[] { "<mainTab name=\"x\"/>", "<mainTab><funcHolder/></mainTab>" }) {
      try {
        MainTab.parse(xml);
        // Reached only if parse accepted the XML. fail throws an AssertionError, which the catch
        // of Exception does not take.
        fail(xml);
      } catch (Exception ex) {
      }
    }
  }
}
