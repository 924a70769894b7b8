/*
 * Lets the user either enter a name and reading for a new group or pick an existing group from a
 * list. Each keystroke in either field schedules a name-index search through a DelayedRunner,
 * limited to the Group2 table. The name and reading results are kept in separate id sets, and
 * their union filters the grid. GroupSelectDialog hosts the panel and keeps a GroupSelectResult
 * only when buildResult accepts the input.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.DialogMode;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.gs.swt.dialog2.DelayedRunner;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TextField;
import com.cm55.gs.swt.viewer.YomiField;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class GroupSelectPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(GroupSelectPanel.class);

  @Bound  public NameEdit nameEdit;
  /**
   * Inner class so every text change can reach onNameChanged on the enclosing panel.
   */
  public class NameEdit extends TextField {
    @Override protected void modifyText(ModifyEvent arg) {
      onNameChanged(getText());
    }
  }
  @Bound  public YomiEdit yomiEdit;
  public class YomiEdit extends YomiField {
    @Override protected void modifyText(ModifyEvent arg) {
      onYomiChanged(getText());
    }
  }

  @Bound  public GroupListGrid groupListGrid;
  @Bound  public RadioGroup selectRadio;
  
  /**
   * Created in initialize; both search handlers schedule their work through it.
   */
  protected DelayedRunner worker;
  
  /**
   * Latest matches for each field; each search replaces its own set so that one field's results
   * never erase the other's.
   */
  protected Set<Long> nameMatchIds = new HashSet<>();
  protected Set<Long> yomiMatchIds = new HashSet<>();
  
  public GroupSelectPanel() {
    
    Item editItem = 
      new RowItems(new Item[] {
        new SpacerItem(null, "名前："), new FieldItem("nameEdit", NameEdit.class),
        new SpacerItem(null, "よみ："), new FieldItem("yomiEdit", YomiEdit.class)
      });
    
    Item gridItem = new FieldItem("groupListGrid", GroupListGrid.class);
    
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            new LabeledItem(null, "新規グループ名", editItem),
            new LabeledItem(null, "既存グループの似た名前", gridItem),
            new RadioOptions("selectRadio", new String[] {"新規グループ作成", "既存グループ選択"}, null)
        )
    );
    
  }

  /**
   * The grid loads all groups before any filter is applied, and the radio starts on "new group".
   */
  @Override
  protected void initialize() {
    groupListGrid.loadData(session);
    selectRadio.select(0);
    worker = new DelayedRunner();
    nameEdit.setFocus();
  }
  
  private final void placeholder() {    
  }


  /**
   * The runnable captures the name as typed, and mapping.getTableNumber() restricts the index
   * search to Group2 rows.
   */
  protected void onNameChanged(String name) {
    worker.schedule(new Runnable() {
      @Override public void run() {
        TableMapping mapping = TableMapping.getMapping(Group2.class);
        NameIndex.NameIndexStore nameIndexStore = (NameIndex.NameIndexStore) session.getRelated(NameIndex.class);
        nameMatchIds = new HashSet<>(nameIndexStore.searchTargets(null, name, mapping.getTableNumber()));
        refreshGroupList();
      }
    }
    );
  }
  
  protected void onYomiChanged(String yomi) {
    worker.schedule(new Runnable() {
      @Override public void run() {
        TableMapping mapping = TableMapping.getMapping(Group2.class);
        NameIndex.NameIndexStore nameIndexStore = (NameIndex.NameIndexStore) session.getRelated(NameIndex.class);
        yomiMatchIds = new HashSet<>(nameIndexStore.searchTargets(null, yomi, mapping.getTableNumber()));
        refreshGroupList();
      }
    }
    );
  }

  /**
   * The grid shows groups matching either field. Example: name matches {1,2} and reading matches
   * {2,5} filter the grid to {1,2,5}.
   */
  protected void refreshGroupList() {
    Set<Long> set = new HashSet<>(nameMatchIds);
    set.addAll(yomiMatchIds);
    groupListGrid.filterByGroupIds(set);
  }
  
  /**
   * Returns null after showing a warning when the input is incomplete. A new group needs both name
   * and reading and has a null id; an existing selection carries only the id, with name and
   * reading null.
   */
  public GroupSelectResult buildResult() {
    String name = nameEdit.getText();
    String yomi = yomiEdit.getText();

    if (selectRadio.getSelectionIndex() == 0) {
      // 新規グループ作成
      if (name.length() == 0 || yomi.length() == 0) {
        MessageDialogs.showWarning(getShell(), "名称・よみを入力してください");
        return null;
      }
      return new GroupSelectResult(null, name, yomi);
    }
    
    // 既存グループ選択
    Group2 group = groupListGrid.getSelectedGroup();
    if (group == null) {
      MessageDialogs.showWarning(getShell(), "既存のグループを選択してください");
      return null;
    }
    return new GroupSelectResult(group.f_id, null, null);
  }
  
  /**
   * Either groupId is set or name and reading are set, never both, as built in buildResult.
   */
  public static class GroupSelectResult {
    public Long groupId;
    public String name;
    public String yomi;
    private GroupSelectResult(Long groupId, String name, String yomi) {
      this.groupId = groupId;
      this.name = name;
      this.yomi = yomi;
    }
    
    @Override
    public String toString() {
      return groupId + "," + name + "," + yomi;
    }
  }

  public static class GroupSelectDialog extends BaseDialog { 
    
    protected GroupSelectPanel panel;
    /**
     * Assigned only by ok, so it stays null after cancel.
     */
    protected GroupSelectResult result;
    
    public GroupSelectDialog(Control parentControl, String title) {
      super(parentControl, title, DialogMode.PRIMARY_MODAL, true);
      panel = new GroupSelectPanel();
      new DialogBuilder().applyMarginLayout(contentArea, this,
          
          new MenuBarLayout(
              new Layouts.ColumnLayout(null, panel.getPanelItem(), 
                  new ActionItem(
                      new ItemGroup(new Item[] {
                          new ButtonItem(null, "ＯＫ", "ok"),
                          new ButtonItem(null, "キャンセル", "cancel")
                      })
                  )
              )
          )
      );
      
      // ダイアログのパックをおこなう
      getShell().pack();

    }
    /**
     * The session must be supplied here, because the panel's init receives it only at this point.
     */
    public GroupSelectResult show(Session session) {
      panel.init(session, getShell());
      restoreBounds(session);
      return result;
    }
    @EventHandler
    public void ok(SelectionEvent e) {
      GroupSelectResult aResult = panel.buildResult();
      if (aResult == null) return;
      result = aResult;
      close();
    }
    
    @EventHandler
    public void cancel(SelectionEvent e) {
      close();
    }
  }
}
