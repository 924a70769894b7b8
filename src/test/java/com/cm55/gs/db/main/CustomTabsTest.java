/*
 * The custom tab's layouts, saved and read back as the main window's カスタム tab does it (DbUtil
 * on a Firebird database the test creates): one added, one replaced, one removed, and the layout
 * kept by its number with its groups and functions.
 */
package com.cm55.gs.db.main;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;

import org.junit.Test;

/**
 * Checks CustomTabs against a database holding only the DbUtil table. One session adds two tabs,
 * replaces the first, removes the second, stores the result through DbUtil.setInstance and
 * commits. A second session reads it back and checks the count, the kept number, the title, the
 * group and the slot order. A second test parses XML with escaped characters, prints it with
 * toString and parses it again to check that the titles come back decoded.
 */
public class CustomTabsTest {

  @SuppressWarnings("unchecked")
  @Test
  public void layoutsAreSavedAndReadBack() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    File file = TestDatabases.tempFile("tabs-test");
    Database database = TestDatabases.create(file, DbUtil.class);
    try {
      Session session = database.openSession(null);
      try {
        CustomTabs tabs = DbUtil.getInstance(session, CustomTabs.class, true);
        // The first tab added gets number 0 and the second gets 1, as the findTab checks in the
        // second session show.
        CustomTabs.TabDef first = tabs.addTab(MainTab.parse("<mainTab title=\"売店\"><funcGroup title=\"商品\">"
            + "<funcHolder title=\"商品一覧\" funcName=\"goodsList\"/><funcSeparator/></funcGroup></mainTab>"));
        CustomTabs.TabDef second = tabs.addTab(MainTab.parse("<mainTab title=\"仮\"/>"));
        // putTab replaces the layout stored under number 0 instead of adding a tab.
        tabs.putTab(first.number, MainTab.parse("<mainTab title=\"よく使う\"><funcGroup title=\"日常\">"
            + "<funcHolder title=\"個人一覧\" funcName=\"personList\"/>"
            + "<funcHolder title=\"商品一覧\" funcName=\"goodsList\"/></funcGroup></mainTab>"));
        assertTrue(tabs.removeTab(second.number));
        // Without setInstance before the commit, the edits would stay only in this object and the
        // second session would not see them.
        DbUtil.setInstance(session, tabs);
        assertNull(session.commit(null));
      } finally {
        session.close();
      }

      // The layouts are read back through a new session, so the checks see only what was
      // committed.
      session = database.openSession(null);
      try {
        CustomTabs tabs = DbUtil.getInstance(session, CustomTabs.class, true);
        assertEquals(1, tabs.count());
        assertNull(tabs.findTab(1));
        MainTab tab = tabs.findTab(0).mainTab;
        assertEquals("よく使う", tab.getTitle());
        assertEquals("日常", tab.getGroups()[0].getTitle());
        GroupElement[] slots = tab.getGroups()[0].getSlots();
        assertEquals(2, slots.length);
        // Slots keep their order, with the separator-free group holding 個人一覧 and then 商品一覧.
        assertEquals("商品一覧", slots[1].getDetailedTitle());
        // 番号は削除後も使い回さない
        assertEquals(2, tabs.addTab(tab).number);
      } finally {
        session.close();
      }
    } finally {
      database.close();
      file.delete();
    }
  }

  @Test
  public void titlesWithMarkupCharactersSurviveTheXmlEdit() throws Exception {
    // The titles hold escaped &, quotes and angle brackets inside attribute values.
    MainTab tab = MainTab.parse("<mainTab title=\"A&amp;B\"><funcGroup title=\"&quot;日常&quot;\">"
        + "<funcHolder title=\"仕入&lt;返品&gt;\" funcName=\"goodsList\"/></funcGroup></mainTab>");
    // The tab is printed back to XML with toString and parsed again. The checks below pass only if
    // the printed form escapes the decoded titles again.
    MainTab again = MainTab.parse(tab.toString());
    assertEquals("A&B", again.getTitle());
    assertEquals("\"日常\"", again.getGroups()[0].getTitle());
    assertEquals("仕入<返品>", again.getGroups()[0].getSlots()[0].getDetailedTitle());
  }
}
