/*
 * Edits one person together with the household they belong to. Loading takes the person and then
 * loads the household named by the person's household id into a second panel. The editable variant
 * saves the household first and gives its id to the person before saving the person. The dialog
 * wraps that editor in a save point, committing on OK and rolling back on cancel. Reading-aid
 * events from the person panel are forwarded outward through the editor and the dialog.
 */
package com.cm55.gs.swt.person;

import com.cm55.grid.DialogMode;
import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.household.member.HouseholdEditor;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 個人・住所－家族のエディタ
 */
public abstract class PersonHouseholdEditor extends AbstractEditor<Person>
{
  private static final Logger LOG = LoggerFactory.getLogger(PersonHouseholdEditor.class);
  protected PersonPanel personPanel;
  protected HouseholdEditor householdPanel;
  
  protected Person.PersonStore personStore;
  
  protected Person currentPerson;
  
  /**
   * The flag is passed to the base editor and tells it whether this instance edits or only shows.
   */
  public PersonHouseholdEditor(boolean editorMode) {super(Person.class, editorMode);}
  
  @Override
  protected void initialize() {
    // Runs after the session is set, so the store is only available once init has been called.
    personStore = session.getStore(Person.class);
  }
  
  @Override
  public boolean loadById(Long personId)
  {
    // nullなら新規の個人とする
    Person person = personId == null ? session.newRecord(Person.class) : personStore.findById(personId);
    return load(person);
  }
  
  @Override
  public boolean load(Person person)
  {
    // currentPerson is set before the panels load, and the dialog reads it back after saving.
    currentPerson = person;
    personPanel.load(person);
    // The household is chosen by the person's household id, so a new person loads whatever that id
    // holds on a fresh record.
    householdPanel.loadById(person.psn_household_id);
    // Subclasses hook in after both panels have loaded; both shown subclasses leave it empty.
    afterShow();
    return true;
  }
  
  /** 表示専用のパネル */
  public static class PersonHouseholdView extends PersonHouseholdEditor
  {

    public PersonHouseholdView(boolean withMember) {
      super(false);
      // Each panel is registered as a child and also kept in the shared fields that load and save
      // use.
      addChildren(personPanel = new PersonPanel.ViewPanel());
      
      addChildren(householdPanel = new HouseholdEditor.HouseholdViewer(withMember));

      // レイアウトを行う
      panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
          this.personPanel.getPanelItem(),
          this.householdPanel.getPanelItem(),
          null
      ));
      
    }
    
    @Override
    protected void afterShow() { }

  }
  
  public static class PersonHouseholdEditPanel extends PersonHouseholdEditor
  {
    public PersonHouseholdEditPanel(boolean withMember)
    {
      super(true);
      addChildren(personPanel = new PersonPanel.EditPanel());
      // Editing is switched on explicitly for the person panel.
      personPanel.setEditable(true);
      
      addChildren(householdPanel = new HouseholdEditor.Editor(withMember));

      // フリガナの変更では、関連エントリの連動更新を行う
      personPanel.addListener(NameYomi.class, this, "nameYomiModified");

      // 適切にレイアウトを行う
      panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
          this.personPanel.getPanelItem(),
          this.householdPanel.getPanelItem(),
          null
        ));      

    }
    
    @EventHandler
    protected void nameYomiModified(NameYomi e)
    {
      dispatch(e);
    }

    @Override
    protected void afterShow() { }
    
    @Override
    public EditorResult save()
    {
      if (LOG.isTraceEnabled()) LOG.trace("write start");
      // For example, if the household save returns id 42, the person is given household id 42
      // before its own save, so the person points at the stored household.
      EditorResult householdResult = householdPanel.save(); // 世帯を先に保存してIDを得る
      ( (PersonPanel.EditPanel) personPanel).setHouseholdId(householdResult.id);
      
      EditorResult personResult = personPanel.save();
      Long personId = personResult.id;
      
      // Both results are closed only after both saves have finished.
      householdResult.close();
      personResult.close();
      
      if (LOG.isTraceEnabled()) LOG.trace("write end");
      return new SaveResult(personId);
    }
  }

  /** PersonHouseholdのダイアログ**/
  public static class PersonHouseholdDialog extends BaseDialog implements DefaultValues
  {
    
    @Bound public Label messageLabel;
    @Bound public Button okButton;
    
    /**
     * The dialog always holds the editable variant without members, whatever withMember says.
     */
    protected PersonHouseholdEditor personEditor = new PersonHouseholdEditPanel(false);
    protected Transaction transaction;
    
    private Person editedPerson;
    
    public PersonHouseholdDialog(Control parentControl, boolean withMember)
    {
      super(parentControl, null, DialogMode.PRIMARY_MODAL, withMember);
      
      // The dialog listens to its editor and re-dispatches NameYomi, so the event reaches the
      // dialog's own listeners.
      personEditor.addListener(NameYomi.class, this, "nameYomiModified");
      
      new DialogBuilder().applyMarginLayout(contentArea, this,
        new MenuBarLayout(
          new Layouts.ColumnLayout(
            new SpacerItem("messageLabel", ""),
            personEditor.getPanelItem(),
            new Layouts.CompositeItemBuilder(
              new ButtonItem(null, "ヘルプ", "help"),
              null,
              new ItemGroup(
                new ButtonItem("okButton", "OK", "editOK"),
                new ButtonItem(null, "キャンセル", "cancelEdit")
              )
            ) 
          )
        )
      );
      
      setWidth(600);
    }
    
    @EventHandler
    public void help(SelectionEvent e) {
      new HelpLauncher("window/customer/PersonWithHouseholdEdit.html").show();
    }
    
    public Person editPerson(Session session, Long personId)
    {
      // The save point is taken before anything loads, so all later changes can be undone by
      // cancel.
      this.transaction = session.setSavePoint();

      // A null id means a new person; the window title and message change to match.
      if (personId == null) {
        getShell().setText("新規作成");
        messageLabel.setText("個人の新規作成");
      } else {
        getShell().setText("データ編集");
        messageLabel.setText("個人のデータ編集");
      }
      
      personEditor.init(session, getShell());
      personEditor.loadById(personId);
      
      open(session);
      // editedPerson is set only by editOK, so it stays null unless OK was pressed.
      return editedPerson;
    }
    
    @Override
    protected void onDisposed()
    {
      // The editor is disposed before the base dialog finishes its own disposal.
      personEditor.dispose2();
      super.onDisposed();
    }

    @EventHandler
    public void editOK(SelectionEvent e)
    {
      // Saving comes before the commit, so the person and household writes are included in it.
      personEditor.save();
      this.transaction.commit();
      editedPerson = personEditor.currentPerson;
      close();
    }
    
    @EventHandler
    public void cancelEdit(SelectionEvent e)
    {
      // Cancel rolls back to the save point from editPerson, discarding both panels' writes.
      this.transaction.rollback();
      close();
    }
    
    @EventHandler
    protected void nameYomiModified(NameYomi e)
    {
      dispatch(e);
    }
  }
  
  public static Person showPersonEditDialog(Control parentControl, Session session) {
    // Passing a null id makes the dialog create a new person.
    return new PersonHouseholdDialog(parentControl, false).editPerson(session, null);
  }
  
}
