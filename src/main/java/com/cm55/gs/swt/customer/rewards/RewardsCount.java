/*
 * Panel showing a customer's reward points by month and monthly totals of issued, used, added,
 * deleted and balance points. The constructor only lays out the two labelled sections. initialize
 * gives both grids columns whose getText reads from two counter objects, builds those counters
 * from the session, and loads them inside a progress dialog. It then sets row counts and label
 * texts. Both grids read the counters lazily, so the counters must be loaded before the row counts
 * are set.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.bl.closing.RewardsUsageCounter;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.ProgressInfo;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * ポイント状況と各月集計を表示するパネル
 *
 */
public class RewardsCount extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(RewardsCount.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/RewardsCount.html");
  }
  /**
   * The bound fields are named to match the items declared in the constructor.
   */
  @Bound public Grid totalGrid;
  @Bound public Label eveLabel;
  @Bound public Label totalLabel;
  /**
   * Holds the per-month point slots, the expiring period and the valid and expired totals; it is
   * null until initialize runs.
   */
  private CustomerRewardSummary rewardsCounter;
  @Bound public Grid countGrid;
  /**
   * Holds one row of usage figures per month; it is null until initialize runs.
   */
  private RewardsUsageCounter usageCounter;

  public RewardsCount() {

    //ポイント状況
    Item rewardsItem = new LabeledItem(null, "ポイント状況",
      new ColumnLayout(null, 
        new FieldItem("totalGrid", Grid.class),
        new ItemGroup(new Item[] {
          new SpacerItem("eveLabel", ""),
          new SpacerItem("totalLabel", "")
        })  
    ));
    
    //各月集計
    Item countItem = new LabeledItem("各月集計", 
      new ColumnLayout(null, new FieldItem("countGrid", Grid.class), null
    ));   
        
    // The status section and the monthly section sit in one grid item with equal 50/50 weights.
    this.panelItem = new FormItem(RewardsCount.this,
      new GridItem(new Item[] {
        rewardsItem, 
        countItem
      },
      new int[] { 50, 50 }));
  }

  @Override
  protected void initialize() {
     
    //ポイント状況行列
    totalGrid.setRowSelect(true);
    totalGrid.setColumns(new Column[] {
      new Column("年月","1111/11 ") {
        @Override public String getText(int row) {
          // These callbacks run only when the grid draws a row, which happens after setRowCount,
          // so rewardsCounter is loaded by then.
          return rewardsCounter.getSlot(row).getYearMonth().toString();
        }
      },
      new RightTextColumn("ポイント数", null) {
        @Override protected String getText(int row) {
          return rewardsCounter.getSlot(row).getPoints().toString();
        }
      },
      new TextColumn("有効", "有効　") {
        @Override protected String getText(int row) {
          // A valid slot shows ○ and an invalid one shows ×.
          return rewardsCounter.getSlot(row).isValid() ? "○":"×";
        }
      }
    });
    
    totalLabel.setAlignment(SWT.RIGHT);
    
    //各月集計行列
    countGrid.setRowSelect(true);
    countGrid.setColumns(new Column[] {
      new Column("年月","1111/11 ") {
        @Override protected String getText(int row) {
          return usageCounter.getRow(row).getYearMonth().toString();
        }  
      },
      new RightTextColumn("発生数", "123456789012345") {
        @Override protected String getText(int row) {
          return usageCounter.getRow(row).getIssued().toString();
        }  
      },
      new RightTextColumn("使用数", "123456789012345") {
        @Override protected String getText(int row) {
          return usageCounter.getRow(row).getUsed().toString();
        }  
      },
      new RightTextColumn("追加数", "123456789012345") {
        @Override protected String getText(int row) {
          return usageCounter.getRow(row).getAdded().toString();
        }  
      },
      new RightTextColumn("削除数", "123456789012345") {
        @Override protected String getText(int row) {
          return usageCounter.getRow(row).getDeleted().toString();
        }  
      },
      new RightTextColumn("差引", "123456789012345") {
        @Override protected String getText(int row) {
          return usageCounter.getRow(row).getBalance().toString();
        }  
      }
    });
    
     //集計する 
     this.rewardsCounter =  new CustomerRewardSummary(session);
     // Both counters read from the panel's session, so they are built only here in initialize, not
     // in the constructor.
     this.usageCounter = new RewardsUsageCounter(session);   

     new ProgressDialog(getShell(), "集計中").run(new Callback<Object>() { 
      
      @Override public Object execute(ProgressInfo info) {
         // The work is split into two equal child steps, one for each counter, so the dialog's
         // progress moves halfway after the first load.
         ProgressInfo sub = info.addChild(null, 2);
         rewardsCounter.load(sub.addChild(null,1));
         usageCounter.count(sub.addChild(null,1)); 
         info.done();
         return null;
       }
     });
    
     //行数を渡す
     totalGrid.setRowCount(rewardsCounter.size());
     
     //有効期限切れ直前
     CustomerReward.Period<?> eve = rewardsCounter.getPeriod();
     // With no expiring period the label is cleared rather than left with old text.
     if (eve == null) eveLabel.setText("");
     else {
       String s = "期限切れ直前";
       // A month period adds 月 and any other period adds 年, so the text reads, for example,
       // 期限切れ直前月： followed by the period's own string.
       if (eve instanceof CustomerReward.MonthPeriod) s+="月";
       else s+="年";
       
       eveLabel.setText(s + "：" + eve);
     }
     
     //合計などを設定
     totalLabel.setText("期限切れ合計：" + rewardsCounter.getInvalidTotal().toString()
        + "　利用可能合計：" + rewardsCounter.getValidTotal().toString()
     );
        
    // The monthly grid's row count is set last, after loading, for the same reason as the status
    // grid's.
    countGrid.setRowCount(usageCounter.size());
   }

  /**
   * Opens a new panel in a dialog titled ポイント集計 under the given parent control.
   */
  public static class Factory extends BasePanel.AbstractPanelDialog<RewardsCount> {

    public Factory(Control p) {
      super(p, "ポイント集計", new RewardsCount());
    }
  }
}
