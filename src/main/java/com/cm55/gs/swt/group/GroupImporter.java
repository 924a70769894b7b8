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
import com.cm55.gs.swt.imp.ImportWizard;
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

    final GroupImportTemplate.AList templateAList = SettingsStore.open(session, GroupImportTemplate.AList.class)
      .load(new ImportTemplate.Saver<GroupImportTemplate.AList>() { @Override public String save(GroupImportTemplate.AList aList) { try { SettingsStore.save(session, aList); } catch (DbException ex) {} return null; }});

    final ImportProcessor processor = new ImportProcessor() {
      @Override
      public boolean execute() {

        new ProgressDialog(shell, "重複可能性チェック中")
          .runWith(new Invoker.Callback<Object>() {
            @Override
            public Object execute(ProgressInfo progress) {
              dataModel.checkDuplicates(progress);
              return null;
            }
          });

        // 確認画面を表示
        if (new SimpleImportConfirmPanel.ConfirmPanelFactory<>(shell)
          .create(session, dataModel) == null) return false;

        // 実行確認を行う
        boolean yes = MessageDialogs.askConfirm(shell, dataModel.getRowCount() + " 件のうち " + dataModel.getSelectedCount() + " 件をインポートします");
        if (!yes) return false;

        // グループをインポート
        try {
          new ProgressDialog(shell, "インポート実行中", true)
            .runWith(new Invoker.Callback<Object>() {
              @Override
              public Object execute(ProgressInfo progress) {
                dataModel.importGroups(progress);
                return null;
              }
            });
        } catch (ProgressInfo.ProgressException ex) {
          session.rollback();
          MessageDialogs.showInfo(shell, "インポートをキャンセルしました");
          return false;
        }
        MessageDialogs.showInfo((Control) shell, "インポートは終了しました");
        return true;
      }
    };

    HelpLauncher helpBridge = new HelpLauncher("window/setting/GroupImport.html");

    new ImportWizard.Dialog<>(shell, "グループインポート対象選択", helpBridge, false)
      .open(session, new ImportWizard.Config<>(
        dataModel, templateAList, processor));

  }

}
