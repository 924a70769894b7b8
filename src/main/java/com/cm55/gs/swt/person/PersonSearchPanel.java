/*
 * Searches people by name and shows the chosen person and their household, with buttons to act on
 * them. Typing in the name field schedules a delayed search. The search turns the text into a set
 * of person ids, filters the grid schema to those ids, and refreshes the detail panels. Selecting
 * a grid row reads that row's record from the schema query and loads the person and household
 * viewers. It also turns the five action buttons on or off together. The editing actions open
 * dialogs and then reload the panels from the still-selected row.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.person.GroupSplitter;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.DelayedRunner;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.household.member.HouseholdEditor;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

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

/**
 * 名前による個人検索パネル。
 */
public class PersonSearchPanel extends BasePanel
{
  private static final Log log = LogFactory.getLog(PersonSearchPanel.class);

  // アプリケーションロジックを表すモデルのサービス
  protected Person.PersonSchema personTable;
  protected Person.PersonStore personStore;
  
  // 個人情報テーブル・グリッド
  @Bound public TradeListGrid tableDataGrid;   

  // 選択された個人の個人の情報パネル・などのコントロール
  protected PersonPanel.ViewPanel personPanel;
  @Bound public Button editPersonButton;
  @Bound public Button deletePersonButton;
  
  // 選択された個人の世帯の情報パネル・などのコントロール
  protected HouseholdEditor.HouseholdViewer householdPanel;
  @Bound public Button personToGroupButton;
  @Bound public Button editHouseholdButton;
  @Bound public Button deleteHouseholdButton;

  // 入力編集コントロール
  @Bound public SearchNameField searchNameEdit;
  @Bound public Label searchStatusLabel;

  public class SearchNameField extends CategoryNameInput
  {
    public SearchNameField() {
      // An empty name is not accepted as input by this field.
      allowEmpty = false;
    }
    @Override
    public Control createControl(Composite parent) {
      Control result = super.createControl(parent);
      // テキストフィールドでのTab移動を捕捉
      result.addTraverseListener(new TraverseListener() {        
        @Override
        public void keyTraversed(TraverseEvent e) {          
          int detail = e.detail;
          // Only a forward Tab is caught: focus moves to the result grid, so the user can go
          // straight from typing to choosing a row.
          if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
            // Tabキーでテーブルグリッドにフォーカスする
            tableDataGrid.getControl().setFocus();
          }
        }
      });
      return result;
    }
    @Override 
    protected void modifyText(ModifyEvent e) {
      // Each keystroke reschedules the search rather than running it at once.
      scheduleSearch(getText());
    }    
  }

  // 検索文字列の時間差付き入力
  private final void onInit() { }
  protected DelayedRunner searchTimer;
  protected void scheduleSearch(String target)
  {
    // The runner is created on first use and then reused for every later keystroke.
    if (searchTimer == null) searchTimer = new DelayedRunner();
    searchTimer.schedule(new Runnable() {
      public void run() {
        // search reads the field text when it runs, so it uses the latest input rather than the
        // text at scheduling time.
        search();
      }
    });
  }
  
  // 文字列の入力で個人検索を行う
  protected void search()
  {
    String searchText = searchNameEdit.getText();
    if (log.isTraceEnabled()) log.trace("research " + searchText);
    // For example, three matching ids set the status to "3 件見つかりました", and no match sets "見つかりません".
    Set<Long> idSet = personStore.findIdsByName(searchText);
    if (idSet.size() == 0) {
      searchStatusLabel.setText("見つかりません");
    } else {
      searchStatusLabel.setText(idSet.size() + " 件見つかりました");      
    }
    
    if (log.isTraceEnabled()) log.trace("idSet " + idSet.size());
    
    // 検索結果でフィルター処理
    personTable.setIds(idSet.toArray(new Long[0]));
    
    // 毎回選択の解除も行う
    onRowSelected(-1);
    
    if (log.isTraceEnabled()) log.trace("end of research");
  }
  
  public PersonSearchPanel()
  {
    Item upper = new FormItem(this, 
      new LabeledItem(null, "名前検索",
        new ItemList(
          new FieldItem("searchNameEdit", SearchNameField.class),
          new SpacerItem("searchStatusLabel", "")
        )
    ));
    
    // The viewers are registered as children before their panel items are used in the layout
    // below.
    addChildren(personPanel = new PersonPanel.ViewPanel());
    addChildren(householdPanel = new HouseholdEditor.HouseholdViewer(true));
    
    Item personItem = new Layouts.CompositeItemBuilder(
      null, 
      personPanel.getPanelItem(),
      new ActionItem(new ItemList(
        new ButtonItem(null, "新規", "newPerson"),
        new ButtonItem("editPersonButton", "編集", "editPerson"),
        new ButtonItem("deletePersonButton", "削除", "deletePerson")
      ))
    );
    
    Item householdItem = new Layouts.CompositeItemBuilder(
      null,
      this.householdPanel.getPanelItem(),
      new ActionItem(new ItemList(
        new ButtonItem("personToGroupButton", "ｸﾞﾙｰﾌﾟ変換", "personToGroup"),
        new ButtonItem("editHouseholdButton", "編集", "editHousehold"),
        new ButtonItem("deleteHouseholdButton", "削除", "deleteHousehold")
      ))
    );
    
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        upper,
        new FieldItem("tableDataGrid", TradeListGrid.class),
        new ItemList(
          personItem,
          householdItem
      )
    ));
    
  }
  
  @Override
  protected void initialize()
  {
    // Runs after the session is set, and it must finish before any search, because search uses
    // personStore and personTable.
    personStore = session.getStore(Person.class);
    
    // テーブルの表示スキーマ
    personTable = new Person.PersonSchema(session);

    // グリッドのモデル設定
    tableDataGrid.setTableData(new TradeGridModel(personTable, 
      new ColumnDef[] {
        new NameColumn("名前", personTable.query, "psn_name"),
        new NameColumn("よみ", personTable.query, "psn_yomi"),
        new NameColumn("住所１", personTable.branchTable, "loc_address1"),
        new NameColumn("住所２", personTable.branchTable, "loc_address2")
    }));
   
    // グリッドの選択設定
    tableDataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // テキストボックスでグリッドの選択を変更する
    searchNameEdit.bindGrid(tableDataGrid);
    
    // テキストボックスにフォーカスする
    searchNameEdit.setFocus();
    
    // 初期選択なしの時点ではボタンはすべて無効
    boolean buttonsEnabled = false;
    // No row is selected yet, so all five action buttons start disabled.
    editPersonButton.setEnabled(buttonsEnabled);
    deletePersonButton.setEnabled(buttonsEnabled);
    personToGroupButton.setEnabled(buttonsEnabled);
    editHouseholdButton.setEnabled(buttonsEnabled);
    deleteHouseholdButton.setEnabled(buttonsEnabled);
    
  }
  
  @EventHandler
  protected void gridSelection(GridEvents.GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("gridSelection " + e);
    onRowSelected(e.row);
  }
  
  /**
   * The panels and buttons follow whatever row the grid reports as selected, not the number passed
   * in.
   */
  protected void onRowSelected(int row) {
    if (log.isTraceEnabled()) log.trace("rowSelected " + row);
    boolean buttonsEnabled = false;
    // With no selection, both viewers are cleared and every button is disabled; with a selection,
    // all five are enabled.
    Person person = getSelectedPerson();
    if (person == null) {
      personPanel.load(null);
      householdPanel.load(null);      
    } else {      
      personPanel.load(person);
      // The household viewer loads by the person's household id, not from the person record
      // itself.
      householdPanel.loadById(person.psn_household_id);
      buttonsEnabled = true;
    }
    editPersonButton.setEnabled(buttonsEnabled);
    deletePersonButton.setEnabled(buttonsEnabled);
    personToGroupButton.setEnabled(buttonsEnabled);
    editHouseholdButton.setEnabled(buttonsEnabled);
    deleteHouseholdButton.setEnabled(buttonsEnabled);
  }
  
  /** 選択された個人を取得 */
  protected Person getSelectedPerson()
  {
    int row = tableDataGrid.getSelectedRow();
    // A negative row means nothing is selected; otherwise the row indexes the filtered query
    // directly.
    if (row < 0) return null;
    return personTable.query.getRecord(row);
  }
  
  /** 新規作成 */
  @EventHandler
  public void newPerson(SelectionEvent e1)
  {
    if (log.isTraceEnabled()) log.trace("newPerson");
    PersonHouseholdEditor.showPersonEditDialog(tableDataGrid.getControl(), session);
  }
  
  /** 個人編集ボタン押下 */
  @EventHandler
  public void editPerson(SelectionEvent e1)
  {
    if (log.isTraceEnabled()) log.trace("editPerson");
    Person person = getSelectedPerson();
    if (person == null) return;
    // After the edit dialog, the panels reload from the selected row so they show the saved data.
    PersonPanel.editPerson(editPersonButton, session, person.f_id);
    // show the saved person in the panels below
    onRowSelected(tableDataGrid.getSelectedRow());
  }
  
  @EventHandler
  public void deletePerson(SelectionEvent e1)
  {
    if (log.isTraceEnabled()) log.trace("deletePerson");
    MessageDialogs.showInfo(tableDataGrid.getControl(), "まだ作成していません");
  }
  
  @EventHandler
  public void personToGroup(SelectionEvent e1)
  {
    Person person = getSelectedPerson();
    Household.HouseholdStore houseStore = session.getStore(Household.class);
    // The household comes from the selected person; if no household is found, the action stops.
    Household household = houseStore.findById(person.psn_household_id);
    if (household == null) return;
    
    GroupSplitter ptg = new GroupSplitterDialog(getShell()).open(session, household);
    // A null splitter from the dialog ends the action without changes.
    if (ptg == null) return;

    // The user must confirm the message built by the splitter before any group is created.
    boolean yes = MessageDialogs.askConfirm(getShell(), ptg.buildMessage());
    if (!yes) return;
    
    // Group creation runs inside its own save point and is committed when it succeeds.
    Transaction savePt = session.setSavePoint();
    try {
      ptg.createGroup();
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    // The search is cleared and rerun so the grid reflects the new group.
    searchNameEdit.setText("");
    search();
  }
  
  /** 家族編集ボタン押下 */
  @EventHandler
  public void editHousehold(SelectionEvent e1)
  {
    if (log.isTraceEnabled()) log.trace("editHousehold");
    Person person = getSelectedPerson();
    if (person == null) return;
    // After the household dialog, the viewers reload from the same selected row.
    HouseholdEditor.edit(tableDataGrid.getControl(), session, person.psn_household_id);
    // show the saved household in the panels below
    onRowSelected(tableDataGrid.getSelectedRow());
  }
  
  @EventHandler
  public void deleteHousehold(SelectionEvent e1)
  {
    if (log.isTraceEnabled()) log.trace("deleteHousehold");
    MessageDialogs.showInfo(tableDataGrid.getControl(), "まだ作成していません");
  }
  
  
  /** PersonSearchPanel用パネルホルダー */
  public static class PersonSearchPanelHolder extends BasePanel.AbstractPanelDialog<PersonSearchPanel>
  {
    public PersonSearchPanelHolder(Control control) {
      // Wraps a new search panel in a dialog titled "個人情報" and anchored to the given control.
      super(control, "個人情報", new PersonSearchPanel());      
    }
  }  
}
