/*
 * Builds and opens the group import dialog by handing a fresh GroupImportModel, the saved
 * GroupImportTemplate list and an ImportProcessor to ImportDialogWindow. When the dialog calls
 * validate, the model is parsed under a progress dialog and shown in a confirmation panel. After
 * the user confirms the row count, the model is committed under a second progress dialog that can
 * be cancelled. Cancelling during the commit rolls back the session.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.Invoker;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.group.GroupImportModel;
import com.cm55.gs.db.group.GroupImportTemplate;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.gs.swt.imp.ImportDialog;
import com.cm55.gs.swt.imp.SimpleImportConfirmPanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GroupImporter {
  private static final Logger logger = LoggerFactory.getLogger(GroupImporter.class);

  public static void importGroups(final Shell shell, final Session session) {

    // データモデルを初期化
    GroupImportModel dataModel = new GroupImportModel();

    // The saver writes the template list back to settings through the same session. Returning null
    // means success, while a DbException becomes an error message string instead of propagating.
    final GroupImportTemplate.AList templateAList = SettingsStore.getByClass(session, GroupImportTemplate.AList.class)
      .withSaver(new ImportTemplate.Serializer<GroupImportTemplate.AList>() { @Override public String serialize(GroupImportTemplate.AList aList) { try { SettingsStore.putObject(session, aList); } catch (DbException ex) { return "テンプレートを保存できませんでした：" + ex.getMessage(); } return null; }});

    final ImportProcessor processor = new ImportProcessor() {
      @Override
      public boolean validate() {

        // parseInto must run before the confirm panel and the count message, because both read the
        // parsed model.
        new ProgressDialog(shell, "重複可能性チェック中")
          .run(new Invoker.Callback<Object>() {
            @Override
            public Object execute(ProgressInfo progress) {
              dataModel.parseInto(progress);
              return null;
            }
          });

        // 確認画面を表示
        if (new SimpleImportConfirmPanel.ConfirmPanelFactory<GroupImportModel>(shell)
          .executeWith(session, dataModel) == null) return false;

        // 実行確認を行う
        boolean yes = MessageDialogs.askConfirm(shell, dataModel.getRowCount() + " 件のうち " + dataModel.countCheckedRows() + " 件をインポートします");
        // Each early exit returns false; true is returned only after commit has finished.
        if (!yes) return false;

        // グループをインポート
        try {
          // The extra true argument is passed only for the commit dialog, and a cancel there
          // surfaces as the ProgressException caught below.
          new ProgressDialog(shell, "インポート実行中", true)
            .run(new Invoker.Callback<Object>() {
              @Override
              public Object execute(ProgressInfo progress) {
                dataModel.commit(progress);
                return null;
              }
            });
        } catch (ProgressInfo.ProgressException ex) {
          // Rolling back discards whatever commit had written before the cancel, so a partial
          // import is not kept in the session.
          session.rollback();
          MessageDialogs.showInfo(shell, "インポートをキャンセルしました");
          return false;
        }
        MessageDialogs.showInfo((Control) shell, "インポートは終了しました");
        return true;
      }
    };

    HelpLauncher helpBridge = new HelpLauncher("window/setting/GroupImport.html");

    new ImportDialog.ImportDialogWindow(shell, "グループインポート対象選択", helpBridge, false)
      .loadContent(session, new ImportDialog.ImportDialogInput(
        dataModel, templateAList, processor));

  }

}
