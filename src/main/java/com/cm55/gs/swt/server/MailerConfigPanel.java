/*
 * Lets the user edit the mail sender settings (SMTP server, sender address and sender name), which
 * are kept as one MailerConfig record. initialize loads that record through DbUtil.getInstance
 * with the panel's session and copies its three fields into the text edits. When the nested dialog
 * produces its output it calls saveSettings. saveSettings writes the edits back into the same
 * loaded object and stores it with DbUtil.setInstance, so initialize must have run before a save.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.MailerConfig;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class MailerConfigPanel extends BasePanel {

  /**
   * Dialog wrapper around the panel. It takes no input of its own, because the panel loads its
   * data from the database in initialize.
   */
  public static class MailerConfigItem extends BaseEditorDialog<MailerConfigPanel, Boolean> {

    public MailerConfigItem(Control parent) {
      super(parent, "メーラ設定", new MailerConfigPanel());
      setWidth(400);
    }

    @Override
    protected void setInput(Boolean t) {
    }

    @Override
    protected Boolean getOutput() {
      // Saving is the dialog's output, so the settings are written as the dialog produces its
      // result.
      return panel.saveSettings();
    }
  }

  private static final Logger log = LoggerFactory.getLogger(MailerConfigPanel.class);
  @Bound
  public TextEdit smtpServerEdit;
  @Bound
  public TextEdit senderAddressEdit;
  @Bound
  public TextEdit senderNameEdit;
  /**
   * Set in initialize and reused by saveSettings, which changes this same object instead of
   * building a new one; it is null until initialize runs.
   */
  private MailerConfig mailerConfig;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/MailerConfig.html");
  }

  public MailerConfigPanel() {
    panelItem = new FormItem(this,
        new LabeledItem(null, "メーラ設定",
            new RowItems(new Item[] {

                new LabelItem(null, "SMTPサーバ"),
                new FieldItem("smtpServerEdit", TextEdit.class),

                new LabelItem(null, "送信者メールアドレス"),
                new FieldItem("senderAddressEdit", TextEdit.class),

                new LabelItem(null, "送信者名"),
                new FieldItem("senderNameEdit", TextEdit.class)
                })));
  }

  @Override
  protected void initialize() {
    mailerConfig = DbUtil.getInstance(session, MailerConfig.class, true);
    smtpServerEdit.setText(mailerConfig.smtpServer);
    senderAddressEdit.setText(mailerConfig.senderAddress);
    senderNameEdit.setText(mailerConfig.senderName);
  }

  public Boolean saveSettings() {

    mailerConfig.smtpServer = smtpServerEdit.getText();
    mailerConfig.senderAddress = senderAddressEdit.getText();
    mailerConfig.senderName = senderNameEdit.getText();
    DbUtil.setInstance(session, mailerConfig);
    // Always reports true, so the return value never signals a failed store.
    return true;
  }

}
