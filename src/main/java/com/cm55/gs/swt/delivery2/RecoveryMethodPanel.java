package com.cm55.gs.swt.delivery2;

import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RecoveryMethod.RecoveryMethodStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 回収方法リスト．
 */
public class RecoveryMethodPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(RecoveryMethodPanel.class);
  
  /** 対象グリッド */
  @Bound
  public Grid listGrid;

  /** 回収方法リスト */
  protected ArrayList<RecoveryMethod> recoveryMethods;

  @Bound
  public Button newButton, editButton, deleteButton;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/RecoveryMethodList.html");
  }

  public RecoveryMethodPanel() {
    Item gridItem = new LabeledItem(
        null,
            "回収方法リスト", 
            new FieldItem("listGrid", Grid.class));
    Item buttonsItem = new ItemList(new Item[] {
        new ButtonItem("newButton", "新規(&N)", "newSlot"),
        new ButtonItem("editButton", "編集(&E)", "editSlot"),
        new ButtonItem("deleteButton", "削除(&R)", "deleteSlot") });
    panelItem = new FormItem(this, 
        new CompositeItemBuilder(null, gridItem, new ColumnLayout(buttonsItem, null,  null)));
  }
  
  @Override
  protected void initialize() {
    RecoveryMethodStore methodStore = (RecoveryMethodStore) session.getStore(RecoveryMethod.class); 
    methodStore = (RecoveryMethodStore) session.getStore(RecoveryMethod.class);
    recoveryMethods = new ArrayList<>(Arrays.asList(methodStore.getAll(null)));
    listGrid.setRowCount(recoveryMethods.size());
    listGrid.redraw();
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    listGrid.setColumns(new Column[] {
        new Column("名称", null) {
          @Override protected String getText(int row) {
            return recoveryMethods.get(row).rmd_name; 
          }
        },
        new TextColumn("要期限", "要期限  ") {
          @Override
          protected String getText(int row) {
            return recoveryMethods.get(row).rmd_date_required ?  "○" : ""; 
          }
        },
        new TextColumn("配送時", "要期限  ") {
          @Override
          protected String getText(int row) {
            return recoveryMethods.get(row).rmd_on_delivery ?  "○" : ""; 
          }
        }, new TextColumn("請求書無", "請求書無  ") {
          @Override
          protected String getText(int row) {
            return recoveryMethods.get(row).rmd_no_debt_note ?  "○" : ""; 
          }
        }
    });
    listGrid.addListener(GridSelectionEvent.class, this, "slotSelection");
    listGrid.setRowSelect(true);
  }

  @EventHandler
  public void slotSelection() {
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(editable && row >= 0); 
    deleteButton.setEnabled(editable && row >= 0); 
  }

  private boolean editable = true;
  
  @EventHandler
  public void newSlot(SelectionEvent e1) {
    RecoveryMethod newMethod = (new RecoveryMethodEditPanel.RecoveryMethodEditDialog(getShell())).edit(session, null);
    if (newMethod == null) return;
    recoveryMethods.add(newMethod);
    listGrid.setRowCount(recoveryMethods.size());
    listGrid.setSelection(recoveryMethods.size() - 1, 0);
  }

  @EventHandler
  public void editSlot(SelectionEvent e1) {
    RecoveryMethod slot = selectedMethod();
    slot = (new RecoveryMethodEditPanel.RecoveryMethodEditDialog(getShell())).edit(session, slot);
    if (slot == null) return;
    listGrid.redraw();
  }

  @EventHandler
  public void deleteSlot(SelectionEvent e) {
    RecoveryMethod slot = selectedMethod();
    if (slot == null) return;
    if (slot.rmd_number < 100) {
      MessageDialogs.showError(deleteButton, "システム使用のため削除できません");
      return;
    }
    boolean yes = MessageDialogs.askConfirm(deleteButton.getShell(), "この回収方法を削除しますか？\n※既に使用されている場合は削除できません。");
    if (!yes) return;
    try {
      slot.delete(null);
    } catch (Exception e1) {
      MessageDialogs.showError(deleteButton, "削除できませんでした");
      return;
    }
    recoveryMethods.remove(slot);
    listGrid.setRowCount(recoveryMethods.size());
    listGrid.redraw();
  }
  
  protected RecoveryMethod selectedMethod() {
    int row = listGrid.getSelectedRow();
    if (row < 0) return null;
    return recoveryMethods.get(row);
  }
  
  protected void write() {
  }
  
  private static class RecoveryMethodPanelFactory extends AbstractPanelDialog<RecoveryMethodPanel> {
    public RecoveryMethodPanelFactory(Control control) {
      super(control, "回収方法", new RecoveryMethodPanel());
    }
  }

  public static void open(Control control, Session session) {
    if (!AccessChecker.lockTable(control, session, RecoveryMethod.class)) return;
     new RecoveryMethodPanelFactory(control).open(session);
  }
}

/*
 * RecoveryMethodEditPanel edits one recovery method record: a name and three flags, shown as a name input and three
 * buttons in one row. The nested RecoveryMethodEditDialog puts the panel in an editor dialog that passes the record
 * in through load and takes the result from save. save writes the edits back into the record that
 * load received. If no record was loaded, it instead inserts a new record numbered by the store.
 */
/**
 * 回収方法
 */
class RecoveryMethodEditPanel extends BasePanel {
  
  /**
   * The dialog's output is whatever save returns, so a blank name yields null after a warning
   * instead of a record.
   */
  public static class RecoveryMethodEditDialog extends BasePanel.BaseEditorDialog<RecoveryMethodEditPanel, RecoveryMethod> {
      public RecoveryMethodEditDialog(Control parent) {
          super(parent, "回収方法編集", new RecoveryMethodEditPanel());
          skipBounds = true;
          packWithMinWidth(400);
      }      
      @Override
      protected void setInput(RecoveryMethod input) { panel.load(input); }    
      @Override
      protected RecoveryMethod getOutput() { return panel.save(); }  
  }
  
  private static final Logger log = LoggerFactory.getLogger(RecoveryMethodEditPanel.class);

  public RecoveryMethodEditPanel() {
    panelItem = new FormItem(this,
      new LabeledItem(null, "",
      new RowItems(new Item[] {
        new LabelItem(null, "名称："),
        new FieldItem("nameText", CategoryNameInput.class),
        new LabelItem(null, "要期限："),
        new ButtonItem2("dateReqCheck", "要期限モード", null),
        new LabelItem(null, "配達時："),
        new ButtonItem2("onDeliveryCheck", "配達時モード", null),
        new LabelItem(null, "請求書無し："),
        new ButtonItem2("noDebtCheck", "請求書無しモード", null)
      }))
    );
  }

  /**
   * These field names match the item names given in the constructor ("nameText", "dateReqCheck",
   * …), so renaming one side means renaming the other.
   */
  @Bound public CategoryNameInput nameText;
  @Bound public Button dateReqCheck;
  @Bound public Button onDeliveryCheck;
  @Bound public Button noDebtCheck;

  @Override
  protected void initialize() {}

  /**
   * The record being edited. It stays null when the panel is opened without input, which makes
   * save create a new record.
   */
  private RecoveryMethod current;
  
  public void load(RecoveryMethod input) {
    // A null input changes nothing: the widgets keep their defaults and current keeps any earlier
    // value.
    if (input != null) {
      current = input;
      nameText.setText(input.rmd_name);
      dateReqCheck.setSelection(input.rmd_date_required);
      onDeliveryCheck.setSelection(input.rmd_on_delivery);
      noDebtCheck.setSelection(input.rmd_no_debt_note);
    }
  }
  
  public RecoveryMethod save() {
    // Whitespace-only text counts as empty, so such a name is rejected here before anything is
    // written.
    String name = StringUtil.blankToNull(nameText.getText());
    if (name == null) {
      MessageDialogs.showWarning(getShell(), "名称を入力してください");
      return null;
    }
    if (current != null) {
      current.rmd_name = name;
      current.rmd_date_required = dateReqCheck.getSelection();
      current.rmd_on_delivery = onDeliveryCheck.getSelection();
      current.rmd_no_debt_note = noDebtCheck.getSelection();
      // An existing record is updated with write. Its rmd_number is left unchanged.
      current.write(null);
      return current;     
    } else {
      RecoveryMethod.RecoveryMethodStore methodStore =
          (RecoveryMethod.RecoveryMethodStore) session.getStore(RecoveryMethod.class);
      RecoveryMethod newMethod = methodStore.newRecord();
      newMethod.rmd_name = name;
      // Only a new record gets a number, taken from the store's nextNumber.
      newMethod.rmd_number = methodStore.nextNumber();
      newMethod.rmd_date_required = dateReqCheck.getSelection();
      newMethod.rmd_on_delivery = onDeliveryCheck.getSelection();
      newMethod.rmd_no_debt_note = noDebtCheck.getSelection();
      newMethod.insert(null);
      return newMethod;
    }
  }
}
