/*
 * Manages customer ranks: a grid lists every rank with its system marker, three flags and price
 * class name, and buttons create, edit or delete one. open is the only entry point, because the
 * Launcher is private; it locks the CustomerRank table first and opens nothing if that fails.
 * Create and edit go through RankEditPanel's launcher. After any change that succeeds, reset
 * reloads the whole list from the store rather than patching the grid.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.BooleanColumn;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
* 顧客ランクマネージャを表示する。
*/
public class RankManagerPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(RankManagerPanel.class);

  private static class Launcher extends AbstractPanelDialog<RankManagerPanel> {
    public Launcher(Control parent) {
      super(parent, "顧客ランク", new RankManagerPanel());      
    }    
  }
  
  public static void open(Control parent, Session session) {
	  
	// アクセス権をチェック
    if (AccessChecker.lockTable(parent, session, CustomerRank.class) == false) return;
    
    // 表示する
    new Launcher(parent).open(session);        
  }
  
  @Bound public Grid rankGrid;
  @Bound public Button editButton;
  @Bound public Button deleteButton;
  
  public RankManagerPanel() {
    super();
    Item buttons = new ItemList(new Item[] {
      new ButtonItem(null, "新規", "newRank"),
      new ButtonItem("editButton","編集","editRank"),
      new ButtonItem("deleteButton","削除","deleteRank")
    });
  
    panelItem = new FormItem(this,
      new Layouts.CompositeItemBuilder(null,
        new FieldItem("rankGrid",Grid.class),
        new ButtonRowItem(buttons)
      )
    );
                
  }
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/CustomerRank.html");
  }

  @Override
  protected void initialize() {
	  
	// Price classes are loaded once, before the columns are set, because the price class column
	// looks each rank's class up in this list on every draw.
	priceClasses = PriceClass.loadAList(session);
	  
	rankGrid.setColumns(new Column[] {
      new BooleanColumn("ｼｽﾃﾑ","ｼｽﾃﾑ＊") {
        @Override public boolean getBoolean(int row) {
          // A rank counts as a system rank whenever crn_system is non-null, whatever its value;
          // deleteRank uses the same test to refuse deletion.
          if (ranks.get(row).crn_system != null) return true; else return false;
        } 
      },
      new Column("名称", null) {
        @Override public String getText(int row) { return ranks.get(row).crn_name; }
      },
      new BooleanColumn("売掛不可","売掛不可＊") {
        @Override protected boolean getBoolean(int row) { return ranks.get(row).crn_no_urikake; }
      },
      new BooleanColumn("ｸﾚｼﾞｯﾄ不可","ｸﾚｼﾞｯﾄ不可＊") {
        @Override protected boolean getBoolean(int row) { return ranks.get(row).crn_no_credit; }
      },
      new BooleanColumn("事務所確認","事務所確認＊") {
        @Override protected boolean getBoolean(int row) { return ranks.get(row).crn_need_confirmation; }
      },
      new Column("価格種類","価格種類種類種類") {
        @Override protected String getText(int row) { 
          // A rank whose price class id is not found in the loaded list shows an empty cell
          // instead of failing.
          PriceClass priceClass = priceClasses.findById(ranks.get(row).crn_price_class_id);
          if (priceClass == null) return "";
          return priceClass.name;
        }
      }
    });
    rankGrid.setRowSelect(true);
    reset();
  }
  
  /** 全ランク。 */
  private ArrayList<CustomerRank> ranks;
  /** 全価格種類。 */
  private PriceClass.AList priceClasses; 
  
  /**
   * Replaces the list with a fresh copy from the store and selects the last row. With an empty
   * store the selection index is -1.
   */
  protected void reset() {  
    CustomerRank.Store rankStore = session.getStore(CustomerRank.class);
    ranks = new ArrayList<>(Arrays.asList(rankStore.getAll(null)));
    rankGrid.setRowCount(ranks.size());
    rankGrid.setSelection(ranks.size() - 1, 0);
  }
  
  @EventHandler 
  public void newRank(SelectionEvent e) {
    // Passing a null id asks the editor for a new record; when the editor returns null the list is
    // not reloaded.
    Long id = new RankEditPanel.Launcher(getShell()).edit(session, null);
    if (id == null) return;
    reset();
  }
  
  @EventHandler 
  public void editRank(SelectionEvent e) {
    int row = rankGrid.getSelectedRow();
    if (row < 0) return;
    CustomerRank rec = ranks.get(row);
    Long id = (new RankEditPanel.Launcher(getShell())).edit(session,rec.f_id);
    if (id == null) return;
    reset();
  }
  
  @EventHandler
  public void deleteRank(SelectionEvent e) {
    int row = rankGrid.getSelectedRow();
    if (row < 0) return;
    CustomerRank rec = ranks.get(row);
    
    // System ranks are refused before the confirmation prompt, so the user is never asked about a
    // rank that cannot go.
    if (rec.crn_system != null) {
      MessageDialogs.showWarning(getShell(), "システム用です。削除できません");
      return;
    }
    
    boolean yes = MessageDialogs.askConfirm(getShell(), "このランクを削除します\n※既に使用されている場合は削除できません");
    if (yes == false) return;
    
    // Any exception from delete, including one raised because the rank is in use, becomes one
    // generic warning; the list is reloaded only when the delete succeeds.
    try {
      rec.delete(this);
      reset();
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), "削除できません");
    }    
  }


  
}
