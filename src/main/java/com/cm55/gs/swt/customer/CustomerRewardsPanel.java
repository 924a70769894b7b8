/*
 * Shows and edits a customer's reward points in two grids. availGrid lists the slots of a
 * CustomerRewardSummary with their totals, and opeHistGrid lists point operations from a
 * RewardOpeList. showRecord rebuilds both models from record and resets the grids' row counts.
 * Grid columns fetch cell text by row index from those models on demand. RewardsViewPanel is
 * read-only and is shown in RewardsWindow. RewardsEditPanel adds buttons to add points, remove
 * points and cancel a past operation. Each edit updates history and summary under a savepoint and
 * then calls showRecord.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.closing.RewardOpeList;
import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.customer.rewards.PointsPanel.PointsDialog;
import com.cm55.gs.swt.customer.rewards.PointsPanel.PointsRequest;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 顧客のポイント情報編集
 */
public class CustomerRewardsPanel extends AbstractEditor<Customer> {
  
  private static final Logger log = LoggerFactory.getLogger(CustomerRewardsPanel.class);

  @Bound
  public Grid availGrid;

  @Bound
  public Grid opeHistGrid;

  @Bound
  public Label eveLabel;

  @Bound
  public Label totalLabel;

  /**
   * Replaced on each showRecord; the availGrid columns index into it, so the grid's row count must
   * match its size.
   */
  protected CustomerRewardSummary rewardsModel;

  /**
   * Also rebuilt in showRecord; opeHistGrid columns and the edit handlers read entries from it by
   * row.
   */
  protected RewardOpeList operationHistory;

  @Override
  protected HelpLauncher getHelp() {
      return new HelpLauncher("window/common/CustomerRewards.html");
  }

  protected CustomerRewardsPanel(boolean editable) {
    super(Customer.class, editable);
  }

  @Override
  protected void initialize() {
    availGrid.setRowSelect(true);
    availGrid.setColumns(
      new Column("年月", "1111/11*") {
        @Override
        public String getText(int index) {
          return rewardsModel.getSlot(index).getYearMonth().toString();
        }
      },
      new RightTextColumn("ポイント数", null) {
        @Override
        public String getText(int index) {
          return rewardsModel.getSlot(index).getPoints().toString();
        }
      },
      new TextColumn("有効", "有効　") {
        @Override
        protected String getText(int index) {
          // ○ marks a slot as still usable and × one that is not, following isValid.
          return rewardsModel.getSlot(index).isValid() ? "○":"×";
        }
      }
    );

    totalLabel.setAlignment(SWT.RIGHT);

    opeHistGrid.setRowSelect(true);
    opeHistGrid.setColumns(
      new Column("日時", "1111/11/11 11:11:11 ") {
        @Override
        public String getText(int index) {
          // Every history column follows the same path: the entry by row, then its trace or
          // operation, then the value to show.
          return operationHistory.getEntry(index).getTrace().toDateTimeString();
        }
      },
      new Column("端末", null) {
        @Override
        public String getText(int index) {
        return operationHistory.getEntry(index).getTrace().getTerminal().trm_name;
        }
      },
      new Column("スタッフ", null) {
        @Override
        public String getText(int index) {
          return operationHistory.getEntry(index).getTrace().getStaff().getName();
        }
      },
      new Column("操作区分", null) {
        @Override
        public String getText(int index) {
          return operationHistory.getEntry(index).getOpe().getKind().crk_name;
        }
      },
      new RightTextColumn("増減", "123456789012345") {
        @Override
        protected String getText(int index) {
          // Amounts are signed: removeRewards stores a negated amount, so removals appear as
          // negative numbers.
          return operationHistory.getEntry(index).getOpe().cro_amount.toString();
        }
      }
    );
  }

  @Override
  protected void showRecord() {
    // Without a record, both grids are emptied and the models are left as they were.
    if (record == null) {
      availGrid.setRowCount(0);
      opeHistGrid.setRowCount(0);
      return;
    }
    
    // ポイント情報の表示
    rewardsModel = new CustomerRewardSummary(record);
    availGrid.setRowCount(rewardsModel.size());
    // The last row of the summary is selected after each refresh.
    availGrid.setSelection(rewardsModel.size()-1, 0);
    // With no period, the label is blank. Otherwise the caption gets 月 for a MonthPeriod or 年 for
    // any other period, followed by the period's text.
    CustomerReward.Period<?> eve = rewardsModel.getPeriod(); 
    if (eve == null) {
      eveLabel.setText("");
    } else {
      String text = "期限切れ直前";
      if (eve instanceof CustomerReward.MonthPeriod) text += "月";
      else text += "年";
      eveLabel.setText(text + "：" + eve);
    }
    // Shows the expired and usable totals from the summary on one line.
    totalLabel.setText(
      "期限切れ合計："+rewardsModel.getInvalidTotal().toString() +
      "　利用可能合計："+rewardsModel.getValidTotal().toString());

    CustomerReward.CustomerRewardStore rewardStore = session.getStore(CustomerReward.class);
    
    // 操作履歴の表示
    operationHistory = new RewardOpeList(record);
    operationHistory.setMonth(null);
    // The row count is set only after the new history is assigned, so the columns read the current
    // list.
    opeHistGrid.setRowCount(operationHistory.size());
    opeHistGrid.setSelection(operationHistory.size()-1, 0);
  }

  /**
   * 顧客ポイント情報表示
   */
  public static class RewardsViewPanel extends CustomerRewardsPanel {
    public RewardsViewPanel() {
      super(false);
      // The availability section stacks the grid over a group holding the period and total labels.
      Item availItem = new LabeledItem(null, "ポイント数",
          new ColumnLayout(
              null,
              new FieldItem("availGrid", Grid.class),
              new ItemGroup(new SpacerItem("eveLabel", ""), new SpacerItem("totalLabel", "")
          )));

      Item opeItem = new LabeledItem(null, "操作履歴",
        new ColumnLayout(
          null,
          new FieldItem("opeHistGrid", Grid.class),
          null
        )
      );

      // GridItem lays out the two sections with weights 50 and 50.
      panelItem = new FormItem(this, new GridItem(new Item[]{availItem, opeItem}, new int[]{50, 50}));
    }
    
    protected void showRecord() {super.showRecord();}
  }

  public static class RewardsWindow extends CustomerPicker2 implements ParamDialog {
    public RewardsWindow(Control control) {
      // A read-only points window titled with the ﾎﾟｲﾝﾄ情報 caption.
      super(control, "ﾎﾟｲﾝﾄ情報", new RewardsViewPanel());
    }
  }

  /**
   * 顧客ポイント編集
   */
  public static class RewardsEditPanel extends CustomerRewardsPanel {

    public RewardsEditPanel() {
      super(true);
      Item availItem = new LabeledItem(null, "ポイント数",
          new ColumnLayout(
              null,
              new FieldItem("availGrid", Grid.class),
              new ItemGroup(new SpacerItem("eveLabel", ""), new SpacerItem("totalLabel", "")
          )));

      // The third argument of each button names the @EventHandler method below that handles its
      // click.
      Item buttonsItem = new ItemGroup(
        new ButtonItem(null, "ﾎﾟｲﾝﾄ追加", "addRewards"),
        new ButtonItem(null, "ﾎﾟｲﾝﾄ削除", "removeRewards"),
        new ButtonItem(null, "操作削除", "deleteRecord")
      );

      Item opeItem = new LabeledItem(null, "操作履歴",
          new ColumnLayout(
            null,
            new FieldItem("opeHistGrid", Grid.class),
            new ActionItem(buttonsItem)
          )
      );

      panelItem = new FormItem(this, new GridItem(new Item[]{availItem, opeItem}, new int[]{50, 50}));
    }
    
    @Override
    public EditorResult save() {
      // Nothing is written here; each button handler already commits its own changes, and save
      // only reports the id.
      return new SaveResult(record.f_id);
    }

    @EventHandler
    public void addRewards(SelectionEvent event) {
      // ポイント追加
      PointsRequest addRemoveResult = new PointsDialog(getShell(), true).executeWith(session, record);
      if (addRemoveResult == null) return;
      
      // 担当スタッフ選択
      Staff staff = StaffManager.chooseStaff(getShell(), session);

      // 追加
      Transaction savept = session.setSavePoint();
      try {
        operationHistory.addReward(staff, addRemoveResult.kind, addRemoveResult.amount);
        rewardsModel.addRewards(addRemoveResult.amount);
        savept.commit();
        // The refresh rebuilds both models from record, so the grids show the new points and
        // history row.
        showRecord();
      } finally {
        savept.rollback();
      }
    }

    @EventHandler
    public void removeRewards(SelectionEvent event) {
      // ポイント削除
      PointsRequest addRemoveResult = new PointsDialog(getShell(), false).executeWith(session, record);
      if (addRemoveResult == null) return;

      // 指定されたポイントを削除可能かどうかチェック
      if (!rewardsModel.canCover(addRemoveResult.amount)) {
        MessageDialogs.showWarning(getShell(), "ロック中あるいは指定されたポイント数がありません。");
        return; 
      }

      // 担当スタッフ選択
      Staff staff = StaffManager.chooseStaff(getShell(), session);

      // 実際に削除
      Transaction savept = session.setSavePoint();
      try {
        // History stores the removal as a negative amount, while the summary consumes the positive
        // amount. For example, removing 100 writes −100 and calls useRewards(100).
        operationHistory.addReward(staff, addRemoveResult.kind, addRemoveResult.amount.negate());
        rewardsModel.useRewards(addRemoveResult.amount);
        savept.commit();
        showRecord();
      } finally {
        savept.rollback();
      }
    }
    
    @EventHandler
    public void deleteRecord(SelectionEvent event) {
      // 選択されている操作履歴の取り消し
      int row = opeHistGrid.getSelectedRow();
      if (row < 0) {
        MessageDialogs.showWarning(getShell(), "削除する操作を選択してください");
        return;        
      }
      GsMoney u = operationHistory.getEntry(row).getOpe().cro_amount;
      
      // 削除確認メッセージ
      String confMessage = "このポイント操作を取り消しますか？";
      // Cancelling an addition takes points away, so an extra caution about concurrent use is
      // appended.
      if (u.isPositive()) {
        confMessage += "\n"+"※この顧客がポイントを使用する可能性のある時間帯には行わないでください";
      }
      boolean confYes = MessageDialogs.askConfirm(getShell(), confMessage);
      if (!confYes) return;

      // 実際に削除
      if (u.isNotNegative()) {
        if (!rewardsModel.canCover(u)) {
          MessageDialogs.showWarning(getShell(), "ロック中あるいは既に使用されているため取消しできません。");
          return;        
        }
        Transaction savept = session.setSavePoint();
        try {
          operationHistory.removeReward(row);
          rewardsModel.useRewards(u);
          savept.commit();
        } catch (DbException e) {
          MessageDialogs.showWarning(getShell(), "取消しできませんでした");
        } finally {
          savept.rollback();
        }
      } else {
        Transaction savept = session.setSavePoint();
        try {
          operationHistory.removeReward(row);
          rewardsModel.addRewards(u.negate());
          savept.commit();
        } catch (DbException e) {
          MessageDialogs.showWarning(getShell(), "取消しできませんでした");
        } finally {
          savept.rollback();
        }
      }
      // The refresh runs after both branches, including a failed database step, but not after an
      // early return.
      showRecord();
    }
  }
  
  /**
   * 顧客ポイント編集ウィンドウ
   */
  public static class RewardsEditorWindow extends EditorFactory<CustomerRewardsPanel> {
    /**
     * The edit window is titled 顧客ポイント編集 and wraps a new RewardsEditPanel.
     */
    public RewardsEditorWindow(Control control) {
      super(control, "顧客ポイント編集", new RewardsEditPanel());
    }
  }


}
