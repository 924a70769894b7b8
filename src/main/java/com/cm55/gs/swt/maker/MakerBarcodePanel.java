/*
 * Shows the barcode heads stored for one maker in a list. In the editor subclass, the user can add
 * or remove heads through the GsMakerBarcodes service. onSessionSet must run before setTargetId,
 * because it creates barcodeService and ties list selection to updateButtonStates. displayList and
 * headList are kept parallel, so row i always describes headList entry i, and every add or remove
 * changes both at the same index. The editor takes a preference lock on its first add or remove
 * and releases it in finishEditing.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.GsMakerBarcodes.Code;
import com.cm55.gs.db.maker.GsMakerBarcodes.Conflict;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.ListView;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class MakerBarcodePanel extends AbstractEditor<Maker> {

  static private final Logger log = LoggerFactory.getLogger(MakerBarcodePanel.class);

  protected Long makerId;
  protected GsMakerBarcodes barcodeService;
  

  @Bound public ListView displayList;
  /**
   * Holds the Code behind each displayList row at the same index; removeBarcode uses this
   * index to pick the code to delete.
   */
  @Bound public ArrayList<Code> headList;
  @Bound public Button addButton;
  @Bound public Button removeButton;

  protected void create() {
    Item controls = null;
    if (editorMode) {
      controls = new ActionItem(new ItemGroup(
        new ButtonItem("addButton", "追加", "addBarcode"),
        new ButtonItem("removeButton", "除去", "removeBarcode")
      ));
    }
    panelItem = new ColumnLayout(null, 
      new FieldItem("displayList", ListView.class),
      controls
    );
    panelItem = new FormItem(this, panelItem);
  }

  
  protected MakerBarcodePanel(boolean editorMode) {
    super(Maker.class, editorMode);
  }
  
  @Override protected void initialize() {
    if (log.isTraceEnabled()) log.trace("sessionSet");
    // Created here because it needs the session.
    barcodeService = GsMakerBarcodes.load(session);
    // Every selection change re-evaluates the button states through listSelection.
    displayList.addListener(ListView.ListSelectionEvent.class, this, "listSelection");
  }
  
  
  /** ボタンの状態を更新する。ボタンのない閲覧用では何もしない */
  protected void updateButtonStates() {
  }

  @EventHandler public void listSelection() {
    updateButtonStates();
  }
  
  @Override public boolean setTargetId(Long id) {
    if (log.isTraceEnabled()) log.trace("setTargetId " + id);
    this.makerId = id;
    // Reloads the list at once, so onSessionSet must already have set barcodeService.
    showRecord();
    return true;
  }

  /**
   * The record is ignored; this panel is driven only by setTargetId.
   */
  @Override public boolean setTarget(Maker rec) {
    return true;
  }


  /**
   * Rebuilds both lists from scratch from getCodes. Each row is the head, a space, then the digit
   * count in parentheses, e.g. a 13-digit code shows as its head followed by "(13桁)".
   */
  @Override protected void showRecord() {
    if (log.isTraceEnabled()) log.trace("setupControls ... ");
    displayList.clearItems();
    headList = new ArrayList<>();
    for (Code code: barcodeService.getCodes(makerId)) {
      String s = "(" + code.getType().size + "桁)";
      displayList.addItem(code.getHead() + " " + s);
      headList.add(code);
    }
    updateButtonStates();
  }
  
  public static class MakerBarcodePanelViewer extends MakerBarcodePanel {
    public MakerBarcodePanelViewer() {
      super(false);
      create();
    }
  }
  
  public static class MakerBarcodePanelEditor extends MakerBarcodePanel {
    protected boolean confirmed;
    public MakerBarcodePanelEditor() {
      super(true);
      create();
    }
    /**
     * Remove is enabled only while the panel is enabled and a row is selected; the viewer does not
     * override this.
     */
    @Override protected void updateButtonStates() {
      int index = displayList.getSelectionIndex();
      removeButton.setEnabled(enabled && index >=0);
    }

    
    @EventHandler public void addBarcode(SelectionEvent e) {
      if (log.isTraceEnabled()) log.trace("addBarcode");
      // The lock is taken once per editing session. If it is refused, the add stops with no change
      // and confirmed stays false, so the next attempt asks again.
      if (!confirmed) {
        if (!AccessChecker.lockPreference(getShell(), session, GsMakerBarcodes.class)) return;
        confirmed = true;
      }
      String head = InputDialogs.showInputWithIme(addButton, "新規メーカーバーコード", "追加するメーカーバーコードを入力してください\n\n「45」「49」で開始する6桁は、短縮タイプ（8桁）用、\n上記以外は、通常タイプ(13桁)用のメーカーコードとなります\n", null, 0);   
      // A null result ends the add with no change.
      if (head == null) return;
      
      try { 
        // Text that is negative or not an int, e.g. "-3", "abc", or a number past
        // Integer.MAX_VALUE, reaches the same warning.
        if (Integer.parseInt(head) < 0) throw new Exception();
      } catch (Exception ee) {
        MessageDialogs.showWarning(addButton, head + ":正数でなければいけません");
        return;
      }
      
      // codeOf decides the digit type of the head; null means the head is refused.
      Code norm = GsMakerBarcodes.codeOf(head);
      if (norm == null) {
        MessageDialogs.showWarning(addButton, head + ":このメーカーバーコードは受け入れられません");
        return;
      }
      
      // Checked before the confirmation, so a conflicting head is never stored.
      Conflict conflict = barcodeService.findConflict(norm);
      if (conflict != null) {
        MessageDialogs.showWarning(addButton, "指定された「"+norm.getHead() + "」は\n\n" + conflict.describe("  ", session) + "\nと衝突しています");
        return;
      }
      
      boolean yes = MessageDialogs.askConfirm(addButton.getShell(), "メーカーバーコード「"+head + "」を" + norm.getType().size + "桁用として登録します");
      if (!yes) return;
      
      // The code is stored first, then appended at the end of both lists so their indexes stay
      // aligned, and the new row is selected.
      barcodeService.register(norm, makerId);
      displayList.addItem(head + " (" + norm.getType().size + "桁)");
      headList.add(norm);
      displayList.select(displayList.count() -1);
      updateButtonStates();
    }
    
    @EventHandler public void removeBarcode(SelectionEvent e) {
      if (log.isTraceEnabled()) log.trace("removeBarcode");
      // Nothing is removed without a selection.
      int index = displayList.getSelectionIndex();
      if (index < 0) return;
      
      if (!confirmed) {
        if (!AccessChecker.lockPreference(getShell(), session, GsMakerBarcodes.class)) return;
        confirmed = true;
      }
      
      boolean yes = MessageDialogs.askConfirm(removeButton.getShell(), "メーカーバーコード「"+displayList.getItem(index) + "」を削除するのですね？");
      if (!yes) return;
      
      // The headList entry at the selected index identifies the code to delete.
      barcodeService.unregister(headList.get(index));
      displayList.removeItem(index);
      headList.remove(index);
      // Keeps a nearby row selected. Removing the last of 3 rows (index 2) leaves 2 rows, so index
      // drops to 1; removing the only row gives -1.
      if (displayList.count() <= index) index--;
      displayList.select(index);
      updateButtonStates();
    }
    
    @Override public EditorResult save() {
      if (confirmed) {
        // Releases only if this editor took the lock.
        barcodeService.save(null);
      }
      return super.save();
    }
  }
}
