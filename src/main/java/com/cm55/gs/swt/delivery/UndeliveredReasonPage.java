/*
 * Lets the user list, add, rename and delete the undelivered reasons held in the session's store.
 * initialize loads every reason into the in-memory list reasons, which backs the single grid
 * column. Each handler writes to the database first and only then updates that list and the grid,
 * so grid rows keep matching list positions. The edit and delete buttons are enabled only while a
 * grid row is selected. show locks the UndeliveredReason table through AccessChecker and opens the
 * page in a dialog only if the lock succeeds.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveredReason;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 配送持ち帰り理由ページ
 *
 */
public class UndeliveredReasonPage extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(UndeliveredReasonPage.class); 
	

	@Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/UndeliveredReason.html");
  }

  /**
   * コンストラクタ
   */
  public UndeliveredReasonPage() {
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null,
      new FieldItem("reasonGrid", Grid.class),
      new ItemList(new Item[]{
        new ButtonItem(null, "新規", "newReason"),
        new ButtonItem("editButton", "編集", "editReason"),
        new ButtonItem("deleteButton", "削除", "deleteReason")
      })
    ));
  }

  @Override protected void initialize() {
    var store = (UndeliveredReason.Store)session.getStore(UndeliveredReason.class);
    // The result is copied into an ArrayList because a list from Arrays.asList is fixed-size, and
    // newReason and deleteReason add to and remove from it.
    reasons = new ArrayList<>(Arrays.asList(store.getAll(null)));
    reasonGrid.setRowCount(reasons.size());
    reasonGrid.setColumns(new Column[]{
      new Column("理由", null) {
        @Override
        protected String getText(int row) {
          return reasons.get(row).udr_reason;
        }
      },
    });

    reasonGrid.addListener(GridSelectionEvent.class, this, "reasonSelection"); 
    // Both buttons start disabled because no row is selected yet.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  	
  }

  private List<UndeliveredReason>  reasons;

  @Bound
  public Grid     reasonGrid;
  
  @Bound
  public Button   editButton;
  
  @Bound
  public Button   deleteButton;
  
  private final void reset() {
  }

  @EventHandler
  public void reasonSelection(GridSelectionEvent event) {
    // A negative row means nothing is selected.
    editButton.setEnabled(event.row >= 0);
    deleteButton.setEnabled(event.row >= 0);
  }
  
  @EventHandler
  public void newReason(SelectionEvent e) {
  	var name = InputDialogs.showInput(reasonGrid.getControl(), "新規理由", "新しい持ち帰り理由を入力してください", null);
  	if (logger.isTraceEnabled()) logger.trace("newReason " + name);
  	// A null from the input dialog means cancel, and nothing is written.
  	if (name == null) return;
  	var store = (UndeliveredReason.Store)session.getStore(UndeliveredReason.class);
  	UndeliveredReason rec = store.newRecord();
  	rec.udr_reason = name;
  	// The record is written before it is appended, so the new last grid row matches a stored
  	// record.
  	rec.write(null);
  	reasons.add(rec);
  	reasonGrid.setRowCount(reasons.size());
    
  }

  @EventHandler
  public void editReason(SelectionEvent e) {
  	int position = reasonGrid.getSelectedRow();
  	if (position < 0) return;
  	UndeliveredReason rec = reasons.get(position);
  	
  	var name = InputDialogs.showInput(reasonGrid.getControl(), "理由編集", "持ち帰り理由文字列を編集してください", rec.udr_reason);
  	if (name == null) return;
  	// The old text is kept so that a failed write restores the in-memory record, and the grid
  	// keeps showing what the database holds.
  	var oldReason = rec.udr_reason;
  	rec.udr_reason = name;
  	try {
    	rec.write(null);
  	}	catch (DbException ex) {
  		rec.udr_reason = oldReason;
  		MessageDialogs.showError(getShell(), "書き込めません");
  		return;
  	}
  	reasonGrid.invalidateRow(position);
  }

  @EventHandler
  public void deleteReason(SelectionEvent e) {
  	int position = reasonGrid.getSelectedRow();
  	if (position < 0) return;
  	UndeliveredReason rec = reasons.get(position);

  	boolean yes = MessageDialogs.askConfirm(getShell(), "この理由を削除しますか？\n既に使用されている場合は削除できません。");
  	if (!yes) return;
  	
  	try {
  		// Deletion happens before the list changes. On DbException the list and grid stay as they
  		// were.
  		rec.delete(null);
  	} catch (DbException ex) {
  		MessageDialogs.showError(getShell(), "削除できませんでした");
  		return;
  	}
  	reasons.remove(position);
  	reasonGrid.setRowCount(reasons.size());
  	// Selection stays at the same index, which now holds the next reason. If the last row was
  	// deleted, it steps back one instead. For example, deleting row 4 of 5 leaves 4 rows, so the
  	// selection moves to row 3.
  	if (position >= reasons.size()) position--;
  	reasonGrid.setSelection(position, 0);
  }
  
  /**
   * 持ち帰り理由ページを表示する
   * @param parentControl
   * @param session
   */
  public static void show(Control parentControl, Session session) {
  	// Returns without opening anything when the table lock is not obtained.
  	if(!AccessChecker.lockTable(parentControl, session, UndeliveredReason.class)) return;
	  new ReasonPageButton(parentControl).open(session);
  }
  
  /**
   * Wraps a new UndeliveredReasonPage in a panel dialog titled 持ち帰り理由.
   */
  private static class ReasonPageButton extends AbstractPanelDialog<UndeliveredReasonPage> {
    public ReasonPageButton(Control parentControl) {
      super(parentControl, "持ち帰り理由", new UndeliveredReasonPage());
    }
  }
   
}
