/*
 * Runs a person import. runImport builds a PersonImport model, loads the saved template list with
 * a saver that writes changes back through SettingsStore, and passes both, together with an
 * ImportProcessor, to the import dialog. When validate runs, the processor first parses the data
 * under a progress dialog, then shows a confirmation panel and asks the user to confirm the
 * checked-row count. Only after that does it commit under a second progress dialog. The model and
 * the session are shared by the dialog and the processor, so the parse has to come before
 * confirmation and commit.
 */
package com.cm55.gs.swt.person;

import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.person.PersonImport;
import com.cm55.gs.db.person.PersonImportTemplate;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.gs.swt.imp.SimpleImportConfirmPanel.ConfirmPanelFactory;
import com.cm55.gs.swt.imp.ImportDialog;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PersonImporter {

  private final static Logger log = LoggerFactory.getLogger(PersonImporter.class);

  public static void runImport(Shell shell, Session session) {
    PersonImport dataModel = new PersonImport();

    // Loads the import template (column configuration) that the user has saved in the past.
    PersonImportTemplate.AList templateList = SettingsStore.getByClass(session, PersonImportTemplate.AList.class)
      .withSaver(new ImportTemplate.Serializer<PersonImportTemplate.AList>() {
        @Override
        public String serialize(PersonImportTemplate.AList list) {
          // A null return means the template list was saved; a DbException is turned into a
          // user-facing message carrying its text instead of being thrown.
          try {
            SettingsStore.putObject(session, list);
          } catch (DbException dbe) {
            return "テンプレートを保存できませんでした：" + dbe.getMessage();
          }
          return null;
        }
      });

    // creates an ImportProcessor that processes data set up by the wizard
    ImportProcessor processor = new ImportProcessor() {

      public boolean validate() {

        // A multiple duplicate possibility check is performed.
        new ProgressDialog(shell, "重複可能性チェック中").run(new Callback<Object>() {
          public Object execute(ProgressInfo progInfo) {
            // Parsing fills the model's rows and checked state, which the confirmation panel and
            // the row counts below read.
            dataModel.parseInto(progInfo);
            return null;
          }
        });

        // Display a confirmation panel of the rows to be imported. The user can confirm manually.
        if (new ConfirmPanelFactory<PersonImport>(shell).executeWith(session, dataModel) == null) return false;

        // Request confirmation import,
        boolean yes = MessageDialogs.askConfirm(shell, dataModel.getRowCount() + " 件のうち " + dataModel.countCheckedRows() + " 件をインポートします");
        // Declining here returns false before anything is committed.
        if (!yes) return false;

        try {
          // import
          new ProgressDialog(shell, "インポート実行中", true).run(new Callback<Object>() {
            public Object execute(ProgressInfo progInfo) {
              dataModel.commit(progInfo);
              return null;
            }
          });
        } catch (ProgressInfo.ProgressException e1) {
          // A ProgressException during commit counts as cancellation, so the session is rolled
          // back to discard whatever commit had already changed before the cancellation message is
          // shown.
          session.rollback();
          MessageDialogs.showInfo(shell, "インポートをキャンセルしました");
          return false;
        }
        MessageDialogs.showInfo((Control) shell, "インポートは終了しました");
        return true;
      }
    };

    HelpLauncher help = new HelpLauncher("window/setting/PersonImport.html");

    // Run the import wizard
    new ImportDialog.ImportDialogWindow(shell, "個人インポート対象選択", help, false)
      .loadContent(session, new ImportDialog.ImportDialogInput(dataModel, templateList, processor));
  }

}
