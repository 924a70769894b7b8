/*
 * Searches phone numbers as they are typed and lists the contacts that own them; a dialog hosts
 * that search and previews or edits the chosen contact. The text field starts a search on every
 * change and on Return. search asks the PhoneIndexStore for matching phone ids and passes them to
 * a PhoneUserList, whose selection events reach the dialog. The dialog is shown by open, which
 * sets up the search panel and initializes the three viewers on its shell. After
 * that, each selection switches the notebook page and the edit button.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.BorderLayout;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.ItemList2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.NotebookWidget;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.br.Contact;
import com.cm55.gs.db.br.Contact.GroupContact;
import com.cm55.gs.db.br.Contact.HouseholdContact;
import com.cm55.gs.db.br.Contact.PersonContact;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.Phone.PhoneStore;
import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.db.br.PhoneIndex.PhoneIndexStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.PhoneUserList.PhoneUserSelection;
import com.cm55.gs.swt.group.GroupEditorBase;
import com.cm55.gs.swt.group.GroupEditorBase.GroupEditorDialog;
import com.cm55.gs.swt.group.GroupEditorBase.ReadOnlyGroupEditor;
import com.cm55.gs.swt.household.member.HouseholdEditor;
import com.cm55.gs.swt.household.member.HouseholdEditor.HouseholdViewer;
import com.cm55.gs.swt.person.PersonHouseholdEditor;
import com.cm55.gs.swt.person.PersonHouseholdEditor.PersonHouseholdDialog;
import com.cm55.gs.swt.person.PersonHouseholdEditor.PersonHouseholdView;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PhoneSearchPanel extends EventBus {

  private static final Log log = LogFactory.getLog(PhoneSearchPanel.class);
  
  @Bound public PhoneSearchTextField phoneNumberText;
  
  protected Item panelItem;
  
  public Item getPanelItem() {
    return panelItem;
  }
  
  @Bound public Label statusLabel;
  
  protected Session session;
  protected PhoneStore phoneStore;
  protected PhoneIndexStore phoneIndexStore;
  /**
   * Created together with the panel so that its item can be placed in the layout built by the
   * constructor; setup fills it later.
   */
  protected PhoneUserList phoneUserList = new PhoneUserList();
  
  public PhoneSearchPanel() {
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        new ItemList(
          new FieldItem("phoneNumberText", PhoneSearchTextField.class),
          new SpacerItem("statusLabel", "")
        ),
        this.phoneUserList.getPanelItem(),
        null
      )
    );
  }
  
  public void setup(Session session) {
    this.session = session;
    phoneStore = (PhoneStore) session.getRelated(Phone.class);
    phoneIndexStore = (PhoneIndexStore) session.getRelated(PhoneIndex.class);
    phoneUserList.setup(session);
    
    phoneNumberText.bindGrid(phoneUserList.tableDataGrid);
    phoneNumberText.setFocus();
  }
  
  private void onTextModified(String text) {
    if (log.isTraceEnabled()) log.trace("textModified");
    // Clears the previous count so that an outdated message does not stay on screen while the
    // search runs.
    statusLabel.setText("");
    search();
  }
  
  
  public void search() {

    String text = phoneNumberText.getText();
    if (log.isTraceEnabled()) log.trace("searching:" + text);
    
    // Fewer than four characters never reach the index. "031" shows the hint and an empty list,
    // while "0312" is searched.
    if (text.length() < 4) {
      statusLabel.setText("4文字以上の入力で検索します");
      phoneUserList.showUsers(new HashSet<Long>());
      return;
    }

    // The busy cursor is released in finally, so an exception from the index search cannot leave
    // it showing.
    WaitCursor wait = new WaitCursor(phoneNumberText.getControl());
    try {
      Set<Long> phoneIdSet = phoneIndexStore.searchPhoneIds(text);
      if (phoneIdSet.size() == 0) {
        statusLabel.setText("見つかりません");
      } else {
        statusLabel.setText(phoneIdSet.size() + " 件みつかりました");        
      }
      phoneUserList.showUsers(phoneIdSet);
    } finally {
      wait.dispose();
    }
  }
  
  /**
   * A non-static inner class: each instance belongs to a PhoneSearchPanel and forwards its events
   * to that panel's search.
   */
  public class PhoneSearchTextField extends PhoneNumberTextField {
    
    public PhoneSearchTextField() {
      tabTraversal = false;
    }
    
    @Override
    public Control createControl(Composite parent) {
      Control result = super.createControl(parent);
      result.addTraverseListener(new TraverseListener() {
        @Override
        public void keyTraversed(TraverseEvent e) {
          // Return starts a fresh search even when the text has not changed since the last one.
          if (e.detail == SWT.TRAVERSE_RETURN) {
            PhoneSearchPanel.this.search();
          }
        }
      });
      return result;
    }
    @Override
    protected void modifyText(ModifyEvent e) {
      // Every edit, deletions included, runs search again through onTextModified.
      PhoneSearchPanel.this.onTextModified(getText());
    }
  };
  
  public static class PhoneSearchDialog extends BaseDialog {
    
    protected PhoneSearchPanel searchPanel = new PhoneSearchPanel();
    @Bound public NotebookWidget notebook;
    protected PersonHouseholdEditor personPanel;
    protected HouseholdEditor householdPanel;
    protected GroupEditorBase groupPanel;

    @Bound public Button editButton;
    
    public PhoneSearchDialog(Control parentControl) {
      super(parentControl, "電話番号検索", DialogMode.PRIMARY_MODAL, true);

      // The handler is looked up by the name "phoneUserSelected", so the method below must keep
      // that name.
      searchPanel.phoneUserList.addListener(PhoneUserSelection.class, this, "phoneUserSelected");
      
      personPanel = new PersonHouseholdView(true);
      householdPanel = new HouseholdViewer(true);
      groupPanel = new ReadOnlyGroupEditor();
      Item controlItems = new Layouts.ColumnLayout(
        null, null, new ItemList(
        new ButtonItem("editButton", "編集(&E)", "edit"),
        new ButtonItem(null, "閉じる(&C)", "close")
      ));
      // The order of these three items sets the page indexes used by phoneUserSelected: person 0,
      // household 1, group 2.
      Item notebookItem = new ItemList2(
        "notebook", new Item[] { personPanel.getPanelItem(), householdPanel.getPanelItem(), groupPanel.getPanelItem() }
      );
      new DialogBuilder().applyMarginLayout(
        contentArea, this, new MenuBarLayout(new BorderLayout(null, null, 
          new Layouts.ColumnLayout(null, searchPanel.getPanelItem(), new LabeledItem(null, "内容表示", notebookItem)),
          controlItems, null
        ))
      );
    }
    
    /**
     * Shows the dialog. The three viewers are initialized here with the dialog's
     * shell, and the edit button stays disabled until a contact is chosen.
     */
    @Override
    public Object open(Session session) {
      searchPanel.setup(session);
      personPanel.init(session, getShell());
      householdPanel.init(session, getShell());
      groupPanel.init(session, getShell());
      editButton.setEnabled(false);
      packWithMinWidth(800);
      restoreBounds(session);
      return null;
    }
    
    @EventHandler
    public void phoneUserSelected(PhoneUserSelection event) {
      selectedContact = event.contact;
      if (selectedContact == null) {
        // A null contact deselects the notebook with -1 and disables editing.
        notebook.select(-1);
        editButton.setEnabled(false);
        return;
      }
      if (selectedContact instanceof PersonContact) {
        // Each branch shows the page that matches the contact's type and loads that entity by the
        // id held in the contact.
        notebook.select(0);
        PersonContact personal = (PersonContact)selectedContact;
        personPanel.loadById(personal.person.f_id);
      } else if (selectedContact instanceof HouseholdContact) {
        notebook.select(1);
        HouseholdContact household = (HouseholdContact)selectedContact;
        householdPanel.loadById(household.household.f_id);
      }  else if (selectedContact instanceof GroupContact) {
        notebook.select(2);
        GroupContact group = (GroupContact)selectedContact;
        groupPanel.loadById(group.group.f_id);
      } else {
        // Any other Contact type trips the assertion when assertions are enabled.
        assert false;
      }
      editButton.setEnabled(true);
    }
    
    /**
     * The last contact reported by the result list; edit acts on this value.
     */
    protected Contact selectedContact;
    
    @EventHandler
    public void edit(SelectionEvent e) {
      // The editor dialogs open over the edit button's shell, and each contact type opens its own
      // editor by entity id.
      Shell shell = editButton.getShell();
      if (selectedContact == null) return;
      if (selectedContact instanceof PersonContact) {
        PersonContact personal = (PersonContact)selectedContact;
        new PersonHouseholdDialog(shell, true).editPerson(session, personal.person.f_id);
      } else if (selectedContact instanceof HouseholdContact) {
        HouseholdContact household = (HouseholdContact)selectedContact;
        HouseholdEditor.edit(shell, session, household.household.f_id);
      } else if (selectedContact instanceof GroupContact) {
        notebook.select(2);
        GroupContact group = (GroupContact)selectedContact;
        new GroupEditorDialog(shell).edit(session, group.group.f_id);
      } else {
        assert false;
      }
      // 編集後の内容を表示し直す
      phoneUserSelected(new PhoneUserSelection(selectedContact));
    }
    
    @EventHandler
    public void close(SelectionEvent e) {
      close();
    }    
  }
}
