/*
 * The custom layout editor's own tree, as a drag inside it leaves it: a slot dropped after a later
 * sibling of its group lands right after that sibling. Needs a display (Xvfb).
 */
package com.cm55.gs.term.swt.main;

import static org.junit.Assert.*;

import com.cm55.grid.DialogBuilder;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.main.GroupElement;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.swt.drag.DragContext;
import com.cm55.gs.swt.export2.ObjectTreeDropPanel;
import com.cm55.gs.swt.export2.ObjectTreePanel;

import java.lang.reflect.Field;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Builds the custom layout editor on a tab of four slots, drags the first slot onto the third
 * through the editor's own drop policy, and checks the resulting slot order.
 */
public class CustomLayoutEditorTest {

  @Test
  public void slotDroppedAfterLaterSiblingLandsRightAfterIt() throws Exception {
    Shell shell = new Shell(Display.getDefault());
    shell.setLayout(new FillLayout());
    try {
      // The context gives the editor its shell and a root tree node, and the control is created
      // before init is called.
      TabContext context = new TabContext();
      context.shell = shell;
      context.database = new TreeNodeWrapper("ルート");
      CustomLayoutEditor editor = new CustomLayoutEditor(context);
      new DialogBuilder().createControl(shell, editor, editor.getPanelItem());
      editor.init(null, shell);
      // One group G holds the slots A, B, C and D in that order.
      editor.showMainTab(MainTab.parse("<mainTab title=\"T\"><funcGroup title=\"G\">"
          + "<funcHolder title=\"A\" funcName=\"personList\"/><funcHolder title=\"B\" funcName=\"goodsList\"/>"
          + "<funcHolder title=\"C\" funcName=\"personList\"/><funcHolder title=\"D\" funcName=\"goodsList\"/>"
          + "</funcGroup></mainTab>"));

      // A をつかんで C の後ろに落とす
      ObjectTreePanel destPanel = (ObjectTreePanel) field(editor, "destPanel");
      // The group is the root's first child and its child 0 is slot A, which is stored as the
      // dragged node with destPanel as the source.
      TreeNodeWrapper group = destPanel.getObjectTree().getRoot().getChild(0);
      DragContext.store(destPanel, new TreeNodeWrapper[] { group.getChild(0) });
      // moveSlotTarget is the private drop policy used for drops inside the editor's own tree,
      // read by reflection.
      ObjectTreeDropPanel.DropPolicy policy = (ObjectTreeDropPanel.DropPolicy) field(editor, "moveSlotTarget");
      TreeNodeWrapper c = group.getChild(2);
      assertTrue(policy.canDrop(c));
      assertEquals(ObjectTreeDropPanel.DropPolicy.LOCATION_AFTER, policy.getLocation(c, 2));
      assertTrue(policy.acceptDrop(c));

      // Taking A out leaves B, C, D, and placing it right after C gives B, C, A, D, so the titles
      // join to BCAD.
      StringBuilder order = new StringBuilder();
      for (GroupElement slot : editor.getMainTab().getGroups()[0].getSlots()) order.append(slot.getTitle());
      assertEquals("BCAD", order.toString());
    } finally {
      // The stored drag is cleared in finally so it does not carry over to other tests.
      DragContext.clear();
      shell.dispose();
    }
  }

  /**
   * Reads a private field declared on CustomLayoutEditor by name; reflection failures propagate to
   * the test.
   */
  private static Object field(Object target, String name) throws ReflectiveOperationException {
    Field field = CustomLayoutEditor.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }
}
