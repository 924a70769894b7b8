/*
 * Maintains the register cash-movement kinds (RegisterActKind) that ActivityEditPanel offers per
 * RegisterType: lists them in display order with their type, and adds (type picked from a menu,
 * placed at the end of the order), renames or deletes one. open shows the panel in a dialog only
 * after AccessChecker.lockTable succeeds for the kind table.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.db.register.RegisterActKind;
import com.cm55.gs.db.register.RegisterActKind.RegisterActKindDao;
import com.cm55.gs.db.register.RegisterType;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.menu.ArrayMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * レジ入出金種別のリスト
 */
public class ActivityKindPanel extends BasePanel {

  /**
   * The grid holds no data of its own; both columns read kinds by row index.
   */
  @Bound public Grid listGrid;
  @Bound public Button newButton;
  @Bound public Button editButton;
  @Bound public Button deleteButton;

  /** 表示順に並んだ種別。グリッドの行と一致する */
  private RegisterActKind[] kinds;

  /**
   * Shared by the new and edit input dialogs; the trailing ideographic spaces are part of the
   * prompt text.
   */
  private static final String PROMPT = "種別名を入力してください"
      + "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000";

  public ActivityKindPanel() {
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null,
        new LabeledItem(null, "レジスター入出金種別", new FieldItem("listGrid", Grid.class)),
        new ButtonRowItem(new ItemList(
            new ButtonItem("newButton", "新規", "newKind"),
            new ButtonItem("editButton", "編集", "editKind"),
            new ButtonItem("deleteButton", "削除", "deleteKind")))));
  }

  @Override
  protected void initialize() {
    // The type column shows the type's desc, and the name column shows rak_name as stored.
    listGrid.setColumns(
      new GridControl.TextColumn("タイプ", "出金") {
        @Override
        public String getText(int row) {
          return kinds[row].getType().desc;
        }
      },
      new GridControl.Column("種別名", null) {
        @Override
        public String getText(int row) {
          return kinds[row].rak_name;
        }
      }
    );
    // Each selection change reruns kindSelection, so the edit and delete buttons follow the
    // selection.
    listGrid.addListener(GridSelectionEvent.class, this, "kindSelection");
    reset();
  }

  /**
   * The DAO is fetched from the session on each call instead of being kept in a field.
   */
  private RegisterActKindDao store() {
    return (RegisterActKindDao)session.getRelated(RegisterActKind.class);
  }

  /**
   * Rereads every kind, resizes and redraws the grid, and updates the buttons. Each successful
   * write or delete ends here, which keeps the array aligned with the grid rows.
   */
  protected void reset() {
    kinds = store().listAll();
    listGrid.setRowCount(kinds.length);
    listGrid.redraw();
    kindSelection();
  }

  @EventHandler public void kindSelection() {
    // With no row selected, both at start and after a reset, edit and delete are disabled.
    boolean selected = listGrid.getSelectedRow() >= 0;
    editButton.setEnabled(selected);
    deleteButton.setEnabled(selected);
  }

  /** タイプをメニューで選ばせてから名称を入力させる */
  @EventHandler public void newKind(SelectionEvent e) {
    // The menu opens below the new button, and the callback runs only for a chosen type.
    // Cancelling the name input returns before any record is created.
    new ArrayMenu<RegisterType>(getShell(), RegisterType.values()).show(newButton, SWT.DOWN, type -> {
      String s = InputDialogs.showInputWithIme(getShell(), "新規" + type.desc + "種別", PROMPT, null, 50);
      if (s == null) return;
      // The new record goes to the end of the display order. Example: if the last listed kind has
      // rak_order 7, the new one takes 8; with no kinds it takes 1. This relies on kinds being in
      // display order.
      RegisterActKind rec = store().newRecord();
      rec.rak_name = s;
      rec.setType(type);
      // 表示順の末尾に置く
      rec.rak_order = kinds.length == 0 ? 1 : kinds[kinds.length - 1].rak_order + 1;
      // Each change is written and committed at once, then the list is reread.
      rec.write(null);
      session.commit(null);
      reset();
    });
  }

  @EventHandler public void editKind(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Returns quietly if the button fires without a selection.
    if (row < 0) return;
    RegisterActKind kind = kinds[row];
    // Only the name can change; the type stays as created and appears in the dialog title.
    String s = InputDialogs.showInputWithIme(getShell(), kind.getType().desc + "種別編集", PROMPT, kind.rak_name, 50);
    if (s == null) return;
    kind.rak_name = s;
    kind.write(null);
    session.commit(null);
    reset();
  }

  @EventHandler public void deleteKind(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    boolean yes = MessageDialogs.askConfirm(deleteButton.getShell(),
        "この種別を削除しますか？\n※既に使用されている場合は削除できません");
    if (!yes) return;
    // If the delete or the commit fails, for example because the kind is in use, only a warning is
    // shown and the list is not reread.
    try {
      kinds[row].delete(null);
      session.commit(null);
      reset();
    } catch (Exception ex) {
      MessageDialogs.showWarning(deleteButton, "削除できませんでした");
    }
  }

  /**
   * Puts a fresh panel into a dialog titled like the list.
   */
  private static class KindListDialog extends AbstractPanelDialog<ActivityKindPanel> {
    public KindListDialog(Control parentControl) {
      super(parentControl, "レジスター入出金種別", new ActivityKindPanel());
    }
  }

  public static void open(Control parentControl, Session session) {
    // If the lock is not obtained, no dialog opens and nothing is loaded.
    if (!AccessChecker.lockTable(parentControl, session, RegisterActKind.class)) return;
    new KindListDialog(parentControl).loadContent(session);
  }
}
