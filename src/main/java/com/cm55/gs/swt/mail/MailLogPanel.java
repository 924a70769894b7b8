/*
 * Lists sent-mail log entries filtered by a state radio group, in a table whose rows are filled on
 * demand. initialize creates the MailLogModel from session, so it must run before any handler.
 * stateChanged switches the filter and resets the row count. fillItem then turns each requested
 * row into five cells. showMail opens a MailContentPanel for the selected row's mail body.
 */
package com.cm55.gs.swt.mail;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.bl.mail.MailLogModel;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 送信メールログ
 *
 */
public class MailLogPanel extends BasePanel
{
  private static final Logger logger = LoggerFactory.getLogger(MailLogPanel.class);

  @Bound
  public RadioGroup stateRadios;

  @Bound
  public TablePanel.SingleSelectTablePanel table;

  private MailLogModel mailLogModel;


  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/MailLog.html");
  }

	public MailLogPanel() {

		// "stateChanged" names the handler run when a radio option is picked, and the options come
		// from MailLog.State.descriptions.
		var stateItem = new Layouts.CompositeItemBuilder(new LabelItem(null, "状態選択："), new RadioOptions("stateRadios", MailLog.State.descriptions, "stateChanged"), null);
    // The button named "表示" calls showMail.
    panelItem = new FormItem(this,
    	new LabeledItem(null, "送信メールログ", new Layouts.ColumnLayout(stateItem,
    	  new FieldItem("table", TablePanel.SingleSelectTablePanel.class),
    	  new ItemContainer.ActionItem(new ButtonItem(null, "表示", "showMail"))
    	))
    );
	}

	@Override
  protected void initialize() {

	  mailLogModel = new MailLogModel(session);
	  // The radio index is taken to be the State ordinal, so State.descriptions must list states
	  // in values() order.
	  stateRadios.select(mailLogModel.getState().ordinal());

	  // Only the count is set here, and each visible row's text is asked for later through
	  // FillItemEvent.
	  table.setItemCount(mailLogModel.getEntryCount());

    table.setHeaderVisible(true);
	  // FillItemEvent is routed to the method named "fillItem" on this panel.
	  table.addListener(TablePanel.FillItemEvent.class, this, "fillItem");

	  table.addColumn("状態",  80, 0);
	  table.addColumn("送信先", 100, 0);
	  table.addColumn("日時", 150, 0);
	  table.addColumn("宛先", 100, 0);
	  table.addColumn("件名", 200, 0);
	}

	/**
	 * 選択された状態でログを絞り込み、テーブルの行数を更新する。
	 */
	@EventHandler
	public void stateChanged(SelectionEvent e) {
	  // The selected radio index picks the State at the same position in values().
	  mailLogModel.setState(MailLog.State.values()[stateRadios.getSelectionIndex()]);
    // The row count is reset because the filtered entry count changes with the state.
    table.setItemCount(mailLogModel.getEntryCount());
	}

  /**
   * それぞれのテーブル行に表示すべき情報を設定する。
   */
  @EventHandler
  public void fillItem(TablePanel.FillItemEvent e) {

    // e.index is the table row and indexes the model's current filtered entries.
    MailLogModel.MailLogEntry slot = mailLogModel.getEntry(e.index);

    MailLog mailLog = slot.getLog();
    // The five strings must stay in the same order as the five addColumn calls in initialize.
    e.item.setText(new String[] {
      slot.state.desc,
      slot.getName(),
      slot.date + " " + slot.time,
      mailLog.mll_recipient,
      mailLog.mll_subject
    });
  }

  /**
   * メールを表示するダイアログを開く
   */
  @EventHandler
  public void showMail(SelectionEvent e) {
	  int row = table.getSelectionIndex();
	  // With no selected row the index is negative, so no dialog opens.
	  if (row < 0) return;
	  var mail = mailLogModel.getEntry(row).getLog().getMailBody();
    // The dialog's parent is this panel's shell, and the session is passed through to open.
    new MailPanel.MailContentPanel(getShell()).loadContent(session, mail);
  }


  public static class MailLogPanelWrapper extends BasePanel.AbstractPanelDialog<MailLogPanel> {
    public MailLogPanelWrapper(Control parent) {
      super(parent, "送信メールログ", new MailLogPanel());

    }
  }



}
