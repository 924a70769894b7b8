/*
 * Lets the user pick one Java class from a JavaClassTree by typing a name fragment into a text
 * field above a result grid. Each text change runs the tree search again, sorts the hits by dotted
 * name, refreshes the grid and preselects its first row. Key events in the text field move the
 * grid selection or raise a SearchResult. ClassSearchDialog hands the tree to the panel through
 * setInput, closes with ok or cancel when it receives that SearchResult, and reads the chosen node
 * back through getSelectedClass. setClassTree has to run before the first text change, because the
 * search reads classTree.
 */
package com.cm55.gs.swt.stockcheck;

import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.TextEdit;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.JavaClassTree;
import com.cm55.util.JavaClassTree.ClassNode;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class ClassSearchPanel extends BasePanel {

  public static class ClassSearchDialog
      extends AbstractInputDialog<ClassSearchPanel, JavaClassTree, ClassNode> {

    public ClassSearchDialog(Control c) {
      super(c, "Javaクラス検索", new ClassSearchPanel());

      // The panel dispatches SearchResult from its key handler. Confirmed true closes the dialog
      // as accepted, so getOutput then yields the selected class; false closes it as cancelled.
      panel.addListener(SearchResult.class, new Object() {
        @EventHandler
        public void processEvent(SearchResult event) {
          if (event.confirmed) {
            ok(null);
          } else {
            cancel(null);
          }
        }});
    }

    @Override
    protected void setInput(JavaClassTree t) {
      panel.setClassTree(t);
    }

    @Override
    protected ClassNode getOutput() {
      return panel.getSelectedClass();
    }

    /** ツリーを検索し、選択されたクラスを返す。キャンセル時はnull */
    public ClassNode show(Session s, JavaClassTree t) {
      return executeWith(s, t);
    }

  }

  private static final Logger LOG = LoggerFactory.getLogger(ClassSearchPanel.class);

  @Bound
  public GridEvents classGrid;

  @Bound
  public SearchTextArea textArea;

  public static class SearchTextArea extends TextEdit {
    public SearchTextArea() {
      // リターンはキーハンドラで確定に使うので、次フィールドへの移動にしない
      tabTraversal = false;
    }
  }

  private JavaClassTree classTree;

  /**
   * Holds the current search hits in grid row order. Both the grid column and getSelectedClass
   * index it by row, so it is replaced before the row count changes.
   */
  private JavaClassTree.ClassNode[] foundClasses;

  /** パネルを構築する */
  public ClassSearchPanel() {
    panelItem =
        new FormItem(this, new Layouts.ColumnLayout(null,
            new FieldItem("classGrid", GridEvents.class),
            new FieldItem("textArea", SearchTextArea.class)));
  }

  @Override
  protected void initialize() {
    classGrid.setColumns(new Column[] {
        new TextColumn("クラス名", null) {
          @Override
          protected String getText(int row) {
            return foundClasses[row].getDottedName();
          }
        }});

    textArea.addListener(TextEdit.TextChangedEvent.class, new Object() {
      @EventHandler
      public void processEvent(TextEdit.TextChangedEvent event) {

        String nameFrag = textArea.getText();
        // 対象群を検索する
        foundClasses =
            classTree.searchClasses(nameFrag).toArray(new ClassNode[0]);

        // The whole qualified string is compared, so packages order before class names within
        // them, e.g. a.b.Z sorts before a.c.A.
        Arrays.sort(foundClasses, new Comparator<ClassNode>() {
          @Override
          public int compare(ClassNode o1, ClassNode o2) {
            return o1.getDottedName().compareTo(o2.getDottedName());
          }
        });

        classGrid.setRowCount(foundClasses.length);
        // Math.min(0, length - 1) is 0 whenever there is at least one hit and -1 when there is
        // none. For example, 5 hits select row 0 and 0 hits give -1, so the first match is
        // preselected or the selection is cleared.
        classGrid.setSelection(Math.min(0, foundClasses.length - 1), 0);
        textArea.setFocus();
      }
    });

    textArea.addListener(TextEdit.KeyInputEvent.class, new Object() {
      @EventHandler
      public void processEvent(TextEdit.KeyInputEvent event) {
        switch (event.keyEvent.keyCode) {
          case SWT.CR:
            // Enter confirms only when a row is selected, so an empty result list cannot close the
            // dialog as accepted.
            if (getSelectedClass() != null) {
               dispatch(new SearchResult(true));
            }
            break;
          case SWT.ESC:
            dispatch(new SearchResult(false));
            break;

          case SWT.ARROW_UP:
            classGrid.moveSelection(SWT.UP);
            // Clearing doit stops the arrow key from moving the caret in the text field. The key
            // only moves the grid selection, and typing continues in the text.
            event.keyEvent.doit = false;
            textArea.setFocus();
            break;
          case SWT.ARROW_DOWN:
            classGrid.moveSelection(SWT.DOWN);
            event.keyEvent.doit = false;
            textArea.setFocus();
            break;

        }
      }
    });

    textArea.setFocus();
  }

  // API ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final void reset() {

  }


  public void setClassTree(JavaClassTree t) {
    classTree = t;
  }

  public ClassNode getSelectedClass() {
    int row = classGrid.getSelectedRow();
    if (row < 0) {
      return null;
    }
    return foundClasses[row];
  }

  private class SearchResult {
    private SearchResult(boolean confirmed) {
      this.confirmed = confirmed;
    }

    private boolean confirmed;
  }
}
