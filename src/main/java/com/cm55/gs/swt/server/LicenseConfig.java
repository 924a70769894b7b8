/*
 * Server license settings panel. It embeds a LicensePanel, a label showing the license update
 * configuration with an edit button, and buttons to enter a product ID, run a license update at
 * once, or paste license text directly. Each button carries the name of the @EventHandler method
 * of the same name below. The three license actions first refuse when the held license is of the
 * FIXED category. They then run the server call inside a ProgressDialog, show any exception's
 * message as a warning and reload the embedded panel.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.License;
import com.cm55.gs.InjectorHolder;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.LicenseUpdateConfig;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.ServerAdmin;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.gs.lic.LicenseSignature;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.term.swt.main.TextInputPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * サーバ−ライセンス設定
 */
public class LicenseConfig extends BasePanel {

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/LicenseConfig.html");
  }

  
  private static final Logger LOG = LoggerFactory.getLogger(LicenseConfig.class);
  
  /**
   * Bound to the LabelItem named configLabel in the constructor; it shows the update
   * configuration's toString text.
   */
  @Bound public Label2 configLabel;
  
  private LicensePanel settingPanel;
  
  /**
   * Loaded in initialize and replaced by the edit window's result; it is also passed back to that
   * window as its starting value.
   */
  private LicenseUpdateConfig licenseUpdateConfig;
  
  public LicenseConfig() {
    addChildren(settingPanel = new LicensePanel());

    
    Item configItem = new Layouts.CompositeItemBuilder(null, 
        new LabelItem("configLabel", ""), 
        new ButtonItem(null, "編集", "setLicenseUpdateConfig"));
    
    // Column layout: the update-config row, the embedded license panel, then a row with the
    // product ID button and a group holding the update and direct-entry buttons.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        new LabeledItem(null, "更新設定", configItem),
        settingPanel.getPanelItem(),
        new LabeledItem(null, "", new Layouts.CompositeItemBuilder(
          new ButtonItem(null, "製品ID入力", "injectProductId")
        ,null
        , new ItemGroup(new Item[] {
            new ButtonItem(null, "ﾗｲｾﾝｽ更新実行", "updateLicenseNow")
            , new ButtonItem(null, "直接ﾗｲｾﾝｽ入力", "setDynLicense")
        })
    ))));
  }  
  
  @Override
  protected void initialize() {
    licenseUpdateConfig = DbUtil.getInstance(session, LicenseUpdateConfig.class, true);
    configLabel.setText(licenseUpdateConfig.toString());
  }
  
  @EventHandler public void setLicenseUpdateConfig() {
    LicenseUpdateConfig result = new LicenseUpdatePanel.LicenseUpdateWindow(getShell()).edit(session, licenseUpdateConfig);
    // A null result means the edit window closed without a new configuration, so the current
    // configuration and its label stay unchanged.
    if (result==null) return;
    session.lockTable(null);
    this.licenseUpdateConfig = result;
    configLabel.setText(licenseUpdateConfig.toString());
  }
  
  @EventHandler public void injectProductId(SelectionEvent e) {
    if (!checkLicenseNotFixed()) return;
    // Both guards must pass: a FIXED license stops here, and a product ID that is already set
    // needs the user's confirmation before it is replaced.
    if (!confirmProductIdOverwrite()) return;
      
    // The full-width spaces pad the prompt text; a null result means the input was cancelled.
    final String productId =  InputDialogs.showInputNoIme(getShell(), "製品ID入力", "製品IDを入力してください。\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000",null);
    if (productId==null) return;
    
    final ServerAdmin serverAdmin = AppContext.rmiClient.getServerAdmin();
    try {
      ProgressDialog d = new ProgressDialog(getShell(), "ライセンス確認中");
      d.run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo info) {
          // Runs inside the progress dialog's callback, with null passed as the second argument.
          serverAdmin.injectProductId(productId, null);
          return null;
        }
      });
    } catch (Exception ex) {
      // Unlike updateLicenseNow, a failure here does not return, so the panel reloads whether or
      // not the server call succeeded.
      MessageDialogs.showWarning(getShell(), ex.getMessage() + "");
    }
    
    reload();
  }
  
  /**
   * ライセンス更新を即時実行する
   */
  @EventHandler public void updateLicenseNow(SelectionEvent e) {
    if (!checkLicenseNotFixed()) return;
    final ServerAdmin serverAdmin = AppContext.rmiClient.getServerAdmin();
    try {
      ProgressDialog d = new ProgressDialog(getShell(), "ライセンス更新中");
      d.run(new Invoker.Callback<Object>() {
        public String execute(ProgressInfo info) {
          serverAdmin.updateDynLicense();
          return null;
        }
      });
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage() + "");
      // Returning here skips the reload after a failed update.
      return;
    }
    reload();
  }
  
  @EventHandler public void setDynLicense() { 
    if (!checkLicenseNotFixed()) return;
    String text = new TextInputPanel.EditableTextPanel(getShell(), "ライセンステキスト入力") {
      @Override @EventHandler
      public void checkText(TextInputPanel.TextInputValue e) {
        try {
          String text = e.text;
          if (!LicenseSignature.verifyText(text)) 
            e.errorMessage = "ライセンステキストが正しくありません。";
        } catch (Exception ex) {
          ex.printStackTrace();
          e.errorMessage = "ライセンステキストが正しくありません。";
        }
      }
    }.executeWith(session, null);
    // Null means the text dialog was cancelled.
    if (text == null) return;
    
    final ServerAdmin serverAdmin = AppContext.rmiClient.getServerAdmin();
    try {
      ProgressDialog d = new ProgressDialog(getShell(), "ライセンス設定中");
      d.run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo info) {
          // The text is sent to the server as the lines produced by StringUtil.splitLines.
          serverAdmin.setDynLicense(StringUtil.splitLines(text, false));
          return null;
        }
      });
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage() + "");
    }
    
    reload();
  }
  
  private void reload() {
    settingPanel.reload();
  }
  
  /**
   * Warns the user and returns false when the license held by the LicenseKeeper is FIXED; any
   * other category lets the action go on.
   */
  private boolean checkLicenseNotFixed() {
    LicenseKeeper keeper = InjectorHolder.get(LicenseKeeper.class);
    License lic = keeper.getLicense();
    if (lic.getCategory() == License.LicenseCategory.FIXED) {
      MessageDialogs.showWarning(getShell(), "固定無期限のライセンスを保持しています。ライセンス構成の必要はありません。");
      return false;
    }
    return true;   
  }
  
  private boolean confirmProductIdOverwrite() {
    LicenseKeeper keeper = InjectorHolder.get(LicenseKeeper.class);
    License lic = keeper.getLicense();
    // A null product ID means none is set yet, so no confirmation is asked and the new ID is
    // entered directly.
    if (lic.getProductId() != null) {
      boolean yes = MessageDialogs.askConfirm(getShell(), "既に製品IDを設定済みです。本当に変更するのですか？");
      if (!yes) return false;
    }
    return true;   
  }
  
  /**
   * Wraps a new LicenseConfig in a dialog titled for license settings.
   */
  public static class LicenseConfigShell 
    extends BasePanel.AbstractPanelDialog<LicenseConfig> {
    
    public LicenseConfigShell(Control control) {
      super(control, "ライセンス設定", new LicenseConfig());
    }
  }

}
