/*
 * A modal list dialog that lets the user pick one of the given strings and reports its index. OK,
 * or Return in the list, stores the selected index and closes. Cancel stores -1 and closes, and
 * showAndGetIndex then returns the stored result.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ListView;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.ItemContainer;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * 文字列セットから１つを選択させるダイアログ
 * 
 */
public class StringChoiceDialog extends BaseDialog {
  
  @Bound 
  public ListView stringList;
  
  @Bound 
  public Button okButton;
  
  /**
   * -1 means cancelled; it stays -1 if the dialog closes without OK.
   */
  protected int result = -1;

    
  public StringChoiceDialog(Control parentControl, String title, String[] strings) {
    super(parentControl, title, DialogMode.PRIMARY_MODAL, true);      
    // Callers must pass at least two strings; this is checked only when assertions are enabled.
    assert strings != null && strings.length > 1;
    
    new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(
        new Layouts.ColumnLayout(
            null, new FieldItem("stringList", ListView.class), new ItemContainer.ActionItem(
            new ItemGroup(new Item[] {
                new ButtonItem("okButton", "OK", "ok"),
                new ButtonItem(null, "ｷｬﾝｾﾙ", "cancel")})))));
    stringList.setItems(strings);
    // The first entry is preselected, so pressing OK right away returns 0.
    stringList.select(0);
    stringList.getControl().addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        // Only Return triggers OK; other traversal keys keep their usual behavior, and ok ignores
        // its event, so null is passed.
        if (e.detail != SWT.TRAVERSE_RETURN) return;
        ok(null);
      }
    });
  }

  public int showAndGetIndex() {
    this.restoreBounds(null);
    return result;
  }
  
  @EventHandler
  public void ok(SelectionEvent e) {
    result = stringList.getSelectionIndex();
    close();
  }
  
  @EventHandler
  public void cancel(SelectionEvent e) {
    result = -1;
    close();
  }
  
}
