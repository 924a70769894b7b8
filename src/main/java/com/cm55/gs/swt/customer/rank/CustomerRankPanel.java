/*
 * Changes customer ranks in bulk. loadCustomers fetches the given customers and wraps each in a
 * slot holding its current rank, and the grid lists one slot per row. A rank is picked through a
 * RankPicker popup, either for one row by clicking its rank cell or for every row through the all
 * button. Picks change only the slots; saveRanks then writes the customers whose rank differs,
 * inside a save point. The Launcher sends the ids to loadCustomers and returns the result of
 * saveRanks.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
* 顧客のランクをまとめて変更するクラスである。
* 
*/
public class CustomerRankPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CustomerRankPanel.class);

  public static class Launcher extends AbstractInputDialog<CustomerRankPanel,Long[],Boolean> {

    public Launcher(Control parent) { super(parent, "顧客ランク設定",  new CustomerRankPanel()); }

    @Override
    protected void setInput(Long[] customerIds) {
      panel.loadCustomers(customerIds);
    }

    @Override
    protected Boolean getOutput() {
      return panel.saveRanks();
    }

  };

    
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/CustOperation.html#Rank");
  }
    
  /** 顧客テーブル */
  @Bound public Grid customerGrid;
  
  // 全設定のボタン
  @Bound public Button allButton;

  public CustomerRankPanel() {
    super();
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      null,
      new FieldItem("customerGrid", Grid.class),
      new Layouts.CompositeItemBuilder(
        null,
        null,
        new ButtonItem("allButton", "全設定", "setAll")
      )
    ));
  }
    
  /*
   * 初期表示。
   * 顧客一覧を表示する。ランク列はテキストしか表示しないが、選択すると変更可能。
   */
  @Override
  protected void initialize() {
    
    customerGrid.setRowSelect(true);
    // Both columns index the slots array, so the grid row count is set only in loadCustomers, once
    // that array exists.
    customerGrid.setColumns(new Column[] {
      new Column("顧客", null) {
        @Override protected String getText(int row) {
          return slots[row].customer.getName();
        }
      },      
      new Column("ランク", "ランクランクランクランク") {
        @Override protected String getText(int row) {
          return slots[row].rank.crn_name;
        }
        @Override protected boolean isEditable(int row) {
          return true;
        }
        // Opens the picker just below the clicked cell's bottom-left corner; the chosen rank
        // replaces the slot's rank and only that row is redrawn, while the customer record stays
        // untouched until saveRanks.
        @Override protected void onClick(final int row) {
          Rectangle rect = getCellRect(row);
          rankPicker.showAt(
            getGrid(), new Point(rect.x, rect.y + rect.height),
            new SelectionDialog.SelectionCallback<CustomerRank>() {
              @Override public void accept(CustomerRank rank) {
                slots[row].rank = rank;
                invalidateRow(row);
              }
            }
          );
        }
      }        
    });
    
    
    // ランク一覧取得
    CustomerRank.Store rankStore = session.getStore(CustomerRank.class);
    ranks = rankStore.getAll(null);
    // The picker is built once here with its own rank list from the session, and both the cell
    // click and setAll reuse it.
    rankPicker = new RankPicker(getShell(), session);
  }
  
  private final void noop() {
    
  }

  /**
   * 呼び出し元から１つ以上の顧客IDを指定して、機能する場合に呼び出す。
   * @param customerIds 顧客ID
   */
  public void loadCustomers(Long[] customerIds) {
    Customer.CustomerStore cs = session.getStore(Customer.class);
    // Records are fetched without progress reporting; the slots follow the order of the returned
    // array, which sets the grid row order.
    Customer[] customers = cs.getRecords((ProgressInfo) null, customerIds);
    slots = new Converter<Customer, CustomerSlot>(CustomerSlot.class) { 
      @Override public CustomerSlot convert(Customer in) { 
        return new CustomerSlot(in); 
      } 
    }.toTypedArray(customers);
    customerGrid.setRowCount(slots.length);    
  }
  
  // SLOT毎の顧客とランク
  private CustomerSlot[] slots;
  
  // 顧客クラスとランク
  private class CustomerSlot {
    final Customer customer;
    CustomerRank rank;
    private CustomerSlot(Customer customer) {
      this.customer = customer;
      rank = customer.getRank();
    }
  }
  
  /** 変更用ランク一覧 */
  private CustomerRank[] ranks;
  
  /** ランクピッカー */
  private RankPicker rankPicker;      

  // 全設定ボタン
  @EventHandler public void setAll(SelectionEvent e) {
    // Opens the picker below the all button and applies the chosen rank to every slot, then
    // redraws the whole grid because every row may have changed.
    rankPicker.show(allButton, SWT.DOWN, new SelectionDialog.SelectionCallback<CustomerRank>() {
      @Override public void accept(CustomerRank rank) {
        for (CustomerSlot slot: slots) slot.rank = rank;
        customerGrid.redraw();
      }    
    });
  }
  
  // 変更された顧客ランクを保存
  public Boolean saveRanks() {
    
    // 変更された顧客を一括変更    
    Transaction t = session.setSavePoint();
    // Slots whose rank id still equals the customer's stored rank id are skipped. For example, a
    // stored id of 3 with a slot rank of id 3 is not written. A DbException on any write makes the
    // method return false at once. The finally block calls rollback on every exit, and true is
    // returned only after commit.
    try {      
      for (CustomerSlot slot: slots) {
        if (slot.rank.f_id.equals(slot.customer.cst_rank_id)) continue;
        // 顧客ランクが変更されている場合のみ        
        slot.customer.cst_rank_id = slot.rank.f_id;
        try {
          slot.customer.write(null);
        } catch (DbException ex) {
          // 書き換え失敗
          return false;
        }        
      }
      t.commit();
    } finally {
      t.rollback();
    }    
    return true;
  }
  
}
