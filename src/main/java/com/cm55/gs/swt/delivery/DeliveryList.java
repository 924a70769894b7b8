/*
 * Lists deliveries in a grid, filtered by state (in progress only, or all) and by a from/to date
 * range, and shows the selected delivery in an embedded DeliveryEditor. reloadDeliveries turns the
 * current filters into a SQL where clause and reloads the delivery ids, ordered by trace date and
 * time. Filter changes and data-changing actions reload the list and clear the editor; those
 * actions also commit the session first. The print, complete and delete buttons are enabled only
 * while the selected delivery is in the PROCESSING state.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryModel;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class DeliveryList extends BasePanel {
  @Override protected HelpLauncher getHelp() {return new HelpLauncher("window/delivery/DeliveryList.html");};
    private static final Logger log = LoggerFactory.getLogger(DeliveryList.class);

      @Bound public RadioGroup kindButtons;
      private DateFilter fromDateFilter;
      private DateFilter toDateFilter;
      @Bound public Button printButton;
      @Bound public Button newButton;
      @Bound public Button completeButton;
      @Bound public Button deleteButton;
      @Bound public TradeListGrid deliveryListGrid;
  
      private DeliveryEditor deliveryEditor;

      private Delivery.DeliveryMapping deliveryTable;
  
      public DeliveryList() {
          // The editor is registered as a child panel, and its panel item is embedded in the
          // layout below.
          addChildren(deliveryEditor = new DeliveryEditor());

          // 状態選択（配送中、すべて）
          Item kindPanel =
              new LabeledItem("状態選択", 
                  new RadioOptions("kindButtons",new String[] {"配送中","すべて"}, "kindSelection")
              );

          // 日付範囲
          createDateFilters();
          // Both filters send their change events to dateChanged, found by method name.
          fromDateFilter.addListener(DateFilter.DateChangeEvent.class, this, "dateChanged");
          toDateFilter.addListener(DateFilter.DateChangeEvent.class, this, "dateChanged");
          Item datePanels = new LabeledItem(
              "日付範囲",
              new ItemGroup(
                  fromDateFilter.panelItem,
                  toDateFilter.panelItem
                  
              )
          );

          // ボタン
          Item buttonsItem = new ItemGroup(
              new ButtonItem("printButton", "印刷", "printDelivery"),
              new SpacerItem(null, ""),
              new ButtonItem("newButton", "新規配送", "newDelivery"),
              new ButtonItem("completeButton", "配送完了", "completeDelivery"),
              new ButtonItem("deleteButton", "配送削除", "deleteDelivery")              
          );
          
          // Top to bottom: the filters, then the list and the editor split 50/50, then the action
          // buttons.
          this.panelItem = new FormItem(this, new Layouts.ColumnLayout(
              new ItemGroup(
                  kindPanel,
                  datePanels
              ),
              new GridItem(null, new Item[] {
                  new FieldItem("deliveryListGrid", TradeListGrid.class),
                  new LabeledItem(null, "配送内容", deliveryEditor.getPanelItem())
              }, new int[] {50, 50}),
              new ActionItem(buttonsItem)
          ));
      }
  
      
      // 日付範囲の開始・終了フィルタを作成する
      protected void createDateFilters() {
          // today is captured once, when the panel is built, so the upper limit does not move if
          // the panel stays open past midnight.
          final EDate today = new EDate();
          fromDateFilter = new DateFilter() {
              @Override protected boolean isDateAllowed(EDate date) {
                  // The from-date may not be later than today or than a set to-date; an equal date
                  // is accepted. For example, with the to-date on the 10th, the 11th is rejected
                  // and the 10th is allowed.
                  if (date.compareTo(today) > 0) return false; // 当日をこえない
                  if (toDateFilter.theDate != null && date.compareTo(toDateFilter.theDate) > 0) return false;
                  return true;
              }
              @Override protected String getLabel() {
                  if (theDate == null) return "自：指定なし";
                  return "自：" + theDate.toString();
              }
          };
          toDateFilter = new DateFilter() {
              @Override protected boolean isDateAllowed(EDate date) {
                  if (date.compareTo(today) > 0) return false;
                  // The to-date may not be later than today or earlier than a set from-date; equal
                  // dates are allowed, so from and to can name the same day.
                  if (fromDateFilter.theDate != null && date.compareTo(fromDateFilter.theDate) < 0) return false;
                  return true;
              }
              @Override protected String getLabel() {
                  if (theDate == null) return "至：指定なし";
                  return "至：" + theDate.toString();
              }
          };
      }

  
      @Override protected void initialize() {
        
          // The mapping is kept in a field because later methods read delivery records through its
          // binding.
          Delivery.DeliveryMapping tab = new Delivery.DeliveryMapping(session);
          this.deliveryTable = tab;

          // グリッドモデル
          deliveryListGrid.loadTableData(
              new TradeGridModel(
                  tab.binding,
                  new TradeColumn[] {
                      new TradeColumn.StateColumn("状態", tab.deliveryRelation, "dvy_state", Delivery.DeliveryState.class),
                      new TradeColumn.DateColumn("日付", tab.traceRelation, "trc_date"),
                      new TradeColumn.TimeColumn("時刻", tab.traceRelation, "trc_time"),
                      new TradeColumn.NameColumn("スタッフ", tab.traceDetailRelation, "psn_name"),
                      new TradeColumn.NameColumn("備考", tab.deliveryRelation, "dvy_remarks")              
                  }
              ),
              new String[] {"＊＊＊＊＊", "1111/11/11**", "00:00:00**", "＊＊＊＊＊＊＊＊"}
          );

          deliveryListGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
          // Selecting index 0 (in progress) before the first reload makes the initial list show
          // only PROCESSING deliveries.
          kindButtons.select(0);
          
          reloadDeliveries();
          // No row is selected yet, so the action buttons start disabled.
          updateButtons();
      }
  
      /**
       * Resets both filter labels and disables the action buttons until a row is selected.
       */
      final private void updateButtons() {
          fromDateFilter.updateLabel();
          toDateFilter.updateLabel();
          
          printButton.setEnabled(false);
          completeButton.setEnabled(false);
          deleteButton.setEnabled(false);
      }
  
      protected void reloadDeliveries() {
          
          // where stays null until the first condition is added, so each later condition knows to
          // prefix " and ". For example, in-progress plus a from-date gives "D.dvy_state=N and
          // ?<=T.trc_date", where N is the PROCESSING ordinal, with params [from].
          StringBuilder where = null;
          ArrayList<Object> params = new ArrayList<Object>();
          
          // 配送中のみ
          if (kindButtons.getSelectionIndex() == 0) {
              where = new StringBuilder();
              where.append("D.dvy_state=" + Delivery.DeliveryState.PROCESSING.ordinal());
          }
    
          // 日付から
          if (fromDateFilter.theDate != null) {
              if (where == null) where = new StringBuilder();
              else where.append(" and ");
              where.append("?<=T.trc_date");
              // Parameters are appended in the same order as their placeholders.
              params.add(fromDateFilter.theDate);      
          }
          // 日付まで
          if (toDateFilter.theDate != null) {
              if (where == null) where = new StringBuilder();
              else where.append(" and ");
              where.append("T.trc_date<=?");
              params.add(toDateFilter.theDate);
          }
          
          // With no conditions, the query has no where clause and lists every delivery.
          String whereStr = "";
          if (where != null) whereStr = " where " + where;
          
          // The left outer join keeps deliveries that have no matching trace row in an unfiltered
          // list; under a date condition their null trc_date fails the comparison.
          deliveryTable.deliveryRelation.loadIds(
              "select D.f_id from gs_delivery D "
                  + "left outer join gs_trace T on T.f_id=D.dvy_trace_id"
                  + whereStr
                  + " order by T.trc_date,T.trc_time",
              params.toArray()
          );          
      }
  
      @EventHandler public void kindSelection(SelectionEvent e) {
        reloadDeliveries(); deliveryEditor.setTarget(null);
      }
  
      @EventHandler
      public void dateChanged() {
          reloadDeliveries(); deliveryEditor.setTarget(null);
      }

      /**
       * グリッドが選択された
       */
      @EventHandler public void gridSelection() {
          // The buttons are disabled first, so both the empty branch and the selected branch end
          // in a consistent state.
          int row = deliveryListGrid.getSelectedRow();
          printButton.setEnabled(false);
          completeButton.setEnabled(false);
          deleteButton.setEnabled(false);
          
          // 何も選択されていない
          if (row < 0) {
              deliveryEditor.setTarget(null);
              return;
          }
          
          // 選択された
          Delivery delivery = deliveryTable.binding.getRecord(row, Delivery.class);
          
          // Only a delivery still in progress can be printed, completed or deleted.
          boolean enabled = (delivery.getState() == Delivery.DeliveryState.PROCESSING); 
          printButton.setEnabled(enabled);
          completeButton.setEnabled(enabled);
          deleteButton.setEnabled(enabled);
          
          deliveryEditor.setTarget(delivery);
      }
   
      @EventHandler public void printDelivery(SelectionEvent e) {
          int row = deliveryListGrid.getSelectedRow();
          // With no selected row there is nothing to print.
          if (row < 0) return;
  
          Delivery delivery = deliveryTable.binding.getRecord(row, Delivery.class);
          
          // 印刷する
          new DeliveryListPrinter(getShell(), delivery).print();
          
      }
  
      // 新規配送
      @EventHandler public void newDelivery(SelectionEvent e) {
          Boolean result = new DeliveryPanel.NewDeliveryDialog(newButton).execute(session);
          // Both false and null count as not done, so nothing is committed or reloaded.
          if (!Boolean.TRUE.equals(result)) return;
          session.commit(null);
          reloadDeliveries();
          deliveryEditor.setTarget(null);
      }
  
      // 配送完了
      @EventHandler public void completeDelivery(SelectionEvent e) {
          int row = deliveryListGrid.getSelectedRow(); if (row < 0) return;
          Delivery delivery = deliveryTable.binding.getRecord(row, Delivery.class);
          
          // 編集ロックをかける
          Object lock = delivery.synchronize(this);
          if (lock != null) {
              MessageDialogs.showWarning(getShell(), "他端末で操作中です\n" + lock);
              return;
          }
  
          Boolean result = new DeliveryCompletePanel.CompleteButton(getShell()).executeWith(session, delivery);

          // キャンセルされた
          if (result == null) return;
          // The commit comes after the completion panel has run, then the list is reloaded because
          // the state may have changed.
          session.commit(null);
          reloadDeliveries();
          deliveryEditor.setTarget(null);
      }
  
      @EventHandler public void deleteDelivery(SelectionEvent e) {
          // 選択
          int row = deliveryListGrid.getSelectedRow();
          if (row < 0) return;
  
          // 確認
          boolean yes = MessageDialogs.askConfirm(deleteButton.getShell(),
                  "この配送内容を破棄するのですね\n" +
                  "破棄した後、もう一度配送計画を立ててください\n");
          // Declining the confirmation leaves everything unchanged.
          if (!yes) return;
  
          Delivery delivery = deliveryTable.binding.getRecord(row, Delivery.class);
          DeliveryModel deliveryModel = new DeliveryModel(session, delivery);
          
          // The ids returned by this first call, made with a null trace and false, are locked and
          // checked before the second call. If the check fails, the method returns without the
          // second call or a commit.
          Set<Long> recordIds = deliveryModel.delete(null, false);
  
          // このレコードに対するアクセス権確認
          if (!AccessChecker.lockRecordIds(getShell(), session, recordIds)) return;
          
          // A write trace for the current staff is obtained, and the second delete call receives
          // it.
          Trace deleteTrace = TraceFactory.getWriteTraceStore(deliveryListGrid.getControl(), session);
  
          deliveryModel.delete(deleteTrace, true);
          
          // The commit is followed by a reload, since the deleted delivery must drop out of the
          // grid.
          session.commit(null);
          reloadDeliveries();
          deliveryEditor.setTarget(null);
      }
      
      // ══════════════════════════════════════════════════════════════
      public static class Dialog extends BasePanel.AbstractPanelDialog<DeliveryList> {
        public Dialog(Control parentControl) {
             super(parentControl, "配送リスト", new DeliveryList());
         }
      }

 }
