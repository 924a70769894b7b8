/*
 * Lists groups in a search panel, with columns for customer code, rewards flag, deleted flag,
 * name, phone, fax and role label. Each column reads its row's Group2 from the searcher that
 * createSearcher builds. The last search phrase is kept in a static field, so it is shared by
 * every instance. Two nested dialogs wrap the panel, one for selection and one for search.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.bl.search.GroupSearch;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.search.SearchPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * グループの検索パネル
 */
public class GroupSearchPanel extends SearchPanel<Group2> {

  // 前回の検索語句
  private static String lastPhrase;
  
  public GroupSearchPanel() {
    super(Group2.class);
  }
  
  @Override protected List<Column> getColumns() {
    return new ArrayList<>(Arrays.asList(
                                                            
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override protected Number getNumber(int row) {
            Group2 group = searcher.getRecord(row);
            return group.getCustomer().cst_code;
          }
        },
                                                                
        new TextColumn("ポ", "ぽい") {
          @Override protected String getText(int row) {
            Group2 group = searcher.getRecord(row);
            // A star marks customers registered for rewards; other rows stay blank.
            return group.getCustomer().cst_rewards_register ? "☆" : "";
          }
        },
                                                            
        new TextColumn("消", "消消") {
          @Override protected String getText(int row) {
            Group2 group = searcher.getRecord(row);
            // A filled star marks groups whose customer has a deletion date.
            return (group.getCustomer().getDeletedDate() != null) ? "★" : "";
          }
        },
        
        new Column("名前", null) {
          @Override protected String getText(int row) {
            Group2 group = searcher.getRecord(row);
            return group.grp_name;
          }
        },
        
        new Column("電話", "1111-11-1111  ") {
          @Override protected String getText(int row) {
            Group2 group = searcher.getRecord(row);
            return group.getLocationPhone();
          }
        },
        new Column("FAX", "1111-11-1111  ") {
          @Override protected String getText(int row) {
            Group2 group = searcher.getRecord(row);
            return group.getLocationFax();
          }
        },
        
        new Column("役割", "ﾒｰｶｰ 仕入先 ") {
          @Override protected String getText(int row) {
            Group2 group = searcher.getRecord(row);
            return group.getDisplayLabel();
          }
        }
      ));
    }
  
  @Override
  protected GroupSearch createSearcher() {
    return new GroupSearch(session);
  }

  /**
   * Static storage means a new panel opens with whatever phrase any earlier group search used.
   */
  @Override protected String getLastPhrase() {
    return lastPhrase;
  }

  @Override protected void search(String phrase) {
    lastPhrase = phrase;
  }
  
  
  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GroupSearch.html");
  }

  public static class GroupSearchEditorDialog extends SelectionDialog<Group2> {

    public GroupSearchEditorDialog(Control control) {
      super(control, "グループ検索", new GroupSearchPanel());
    }    
  }
  
  public static class GroupSearchDialog extends SearchActivator<Group2> {
    
    public GroupSearchDialog(Control control) {
      super(control, "グループ検索", new GroupSearchPanel());
    }    
  }
}
