/*
 * Tests of the Swing toolkit that the launcher window is built with: the tab list switching the
 * panes, a button calling its handler by name, the border layout regions, and the log view's
 * line limit.
 */
package com.cm55.ui.swing;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cm55.ui.ControlRef;
import com.cm55.ui.MenuEntry;
import com.cm55.ui.SelectList;
import com.cm55.ui.Selectable;
import com.cm55.ui.TextInput;
import com.cm55.util.EventHandler;

public class SwingFactoryTest {

  @BeforeClass
  public static void headless() {
    // This must be set before AWT is first used, since headless mode is fixed then; it lets the
    // components be built without a display.
    System.setProperty("java.awt.headless", "true");
  }

  private final SwingFactory factory = new SwingFactory();

  /**
   * Handler object for the by-name lookups below: changeNote copies the list's selection into the
   * box, and execute counts presses.
   */
  public class Tabs {
    Selectable box;
    SelectList list;
    int clicks;

    @EventHandler
    public void changeNote(ControlRef event) {
      // The test sets box and list before any event fires; selecting index 1 in the list makes 1
      // the box's selection.
      box.select(list.getSelectionIndex());
    }

    @EventHandler
    public void execute(ControlRef event) {
      clicks++;
    }
  }

  @Test
  public void choosingATabShowsItsPane() {
    var tabs = new Tabs();
    var a = factory.createTextItem("a");
    var b = factory.createTextItem("b");
    tabs.box = factory.createBox(a, b);
    tabs.list = factory.createList(new String[] { "A", "B" }, tabs, "changeNote");
    // realize builds the container that holds both panes; it is kept to check that b's control
    // ends up inside it.
    var cards = ((CardPanel) tabs.box).realize();
    tabs.box.select(0);
    assertTrue(((JComponent) a.getControl()).isVisible());

    // The list is made of radio buttons. Clicking the second one (index 1) runs changeNote, which
    // switches the box so a is hidden and b is shown.
    JComponent radios = tabs.list.getControl();
    ((JRadioButton) radios.getComponent(1)).doClick();
    assertEquals(1, tabs.list.getSelectionIndex());
    assertEquals(1, tabs.box.getSelection());
    assertFalse(((JComponent) a.getControl()).isVisible());
    assertTrue(((JComponent) b.getControl()).isVisible());
    assertSame(cards, ((JComponent) b.getControl()).getParent());
  }

  @Test
  public void menuEntryCallsItsHandlerByName() {
    var tabs = new Tabs();
    // The button calls the handler named execute on tabs, so one click leaves clicks at 1.
    MenuEntry run = factory.createMenuEntryFor("実行", tabs, "execute");
    ((JButton) run.getControl()).doClick();
    assertEquals(1, tabs.clicks);
  }

  @Test
  public void columnLayoutStacksTopCenterBottom() {
    var top = factory.createTextItem("top");
    var center = factory.createTextItem("center");
    // null leaves the row's middle slot empty: its BorderLayout has components in WEST and EAST
    // but none in CENTER.
    var row = factory.createRowLayout(factory.createTextItem("left"), null, factory.createTextItem("right"));
    var column = factory.createColumnLayout(top, center, row);
    var container = (Container) ((BorderPanel) column).realize();
    var layout = (BorderLayout) container.getLayout();
    assertSame(top.getControl(), layout.getLayoutComponent(BorderLayout.NORTH));
    assertSame(center.getControl(), layout.getLayoutComponent(BorderLayout.CENTER));
    assertNotNull(layout.getLayoutComponent(BorderLayout.SOUTH));
    // There are three children: top, center, and the row's own container in SOUTH.
    assertEquals(3, container.getComponentCount());

    var rowContainer = (Container) layout.getLayoutComponent(BorderLayout.SOUTH);
    var rowLayout = (BorderLayout) rowContainer.getLayout();
    assertNotNull(rowLayout.getLayoutComponent(BorderLayout.WEST));
    assertNull(rowLayout.getLayoutComponent(BorderLayout.CENTER));
    assertNotNull(rowLayout.getLayoutComponent(BorderLayout.EAST));
  }

  @Test
  public void logViewKeepsOnlyTheLastLines() {
    TextInput log = factory.createTextInput();
    // Each setText appends its text as a new line ending in \n rather than replacing the text.
    log.setText("one").setText("two").setText("three");
    // Once the limit is 2, appending four keeps only the last two lines, so one and two are
    // dropped.
    log.setLimit(2);
    log.setText("four");
    // The control is a JScrollPane whose viewport view is the JTextArea that holds the lines.
    javax.swing.JScrollPane pane = log.getControl();
    var area = (javax.swing.JTextArea) pane.getViewport().getView();
    assertEquals("three\nfour\n", area.getText());
    // clear empties the area, so the next line starts the text anew.
    log.clear();
    log.setText("five");
    assertEquals("five\n", area.getText());
  }
}
