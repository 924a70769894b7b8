/*
 * The first import screen: choose a data source, choose a template, preview the rows, then advance
 * with "次画面へ". DataSourcePanel's DataSetState decides whether the table and the template panel
 * receive the model and the list, and template selections are forwarded to the data model.
 * nextScreen runs the validateInput chain and dispatches NextScreenEvent, which ImportDialogWindow
 * turns into a close, and closing serializes the template list. setDataModel must come before
 * setTemplateList, because the latter queries the model.
 */
package com.cm55.gs.swt.imp;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class ImportDialog extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ImportDialog.class);

  private DataSourcePanel dataPanel;
  private TemplateSelectPanel templatePanel;
  private DataTablePanel tablePanel;

  /**
   * Must be set before setTemplateList, fileSelection or validateInput, all of which dereference
   * it.
   */
  private ImportDataModel<?> dataModel;
  private ImportTemplate.AList templateList;
  private ImportProcessor processor;
  private HelpLauncher help;
  @Override
  public HelpLauncher getHelp() {return help;}

  public ImportDialog(HelpLauncher help, boolean dataIsGoods) {
    this.help = help;

    // 以下のパネル
    // データソースパネル、テンプレート選択パネル、テーブルパネルが配置されている。
    addChildren(dataPanel = new DataSourcePanel(dataIsGoods));
    addChildren(templatePanel = new TemplateSelectPanel());
    addChildren(tablePanel = new DataTablePanel());

    // 全体レイアウト
    panelItem = new FormItem(this,
      // カラムレイアウト
      new Layouts.ColumnLayout(
          new ItemGroup(
            new LabeledItem(null, "読込データ選択", dataPanel.getPanelItem()),
            new LabeledItem(null, "読込設定選択", templatePanel.getPanelItem())
          ),
          new LabeledItem(null, "読込データ", tablePanel.getPanelItem()),
          new LabeledItem(null, "", new ActionItem(
            new ButtonItem(null, "次画面へ", "nextScreen")))
          ));
  }

  @Override
  protected void initialize() {

    // データのファイルが変更されたとき
    dataPanel.addListener(DataSourcePanel.DataSetState.class, this, "fileSelection");

    // テンプレートが選択されたとき
    templatePanel.addListener(TemplateSelectPanel.TemplateSelectedEvent.class, this, "templateSelection");
  }


  /**
   * When data is set, the table shows the model and the template panel gets the list; otherwise
   * both are cleared, which also closes any template editor.
   */
  @EventHandler
  public void fileSelection(DataSourcePanel.DataSetState e) {

    // データ表示を更新
    tablePanel.setDataModel(e.dataSet ? dataModel : null);

    // データ設定を更新
    if (e.dataSet)  templatePanel.setTemplateList(templateList);
    else templatePanel.setTemplateList((ImportTemplate.AList)null);

  }

  @EventHandler
  public void templateSelection(TemplateSelectPanel.TemplateSelectedEvent e) {
    if (logger.isTraceEnabled()) logger.trace("templateSelection");
    // The template is null when the list is missing or empty.
    dataModel.setTemplate(e.template);
  }

  public void setDataModel(ImportDataModel<?> dataModel) {
    this.dataModel = dataModel;
    dataPanel.setDataModel(dataModel);
  }

  public void setTemplateList(ImportTemplate.AList templateList) {
    this.templateList = templateList;
    // Without data the list is only stored, and fileSelection hands it over once a data set
    // arrives.
    if (dataModel.hasData()) {
      templatePanel.setTemplateList(templateList);
    }
  }

  public void setProcessor(ImportProcessor processor) {
    this.processor = processor;
  }

  /**
   * A private marker event; only ImportDialogWindow listens for it.
   */
  private static class NextScreenEvent {}

  @EventHandler
  public void nextScreen() {
    // Null means a check failed or the user declined, so the dialog stays open.
    if (validateInput() == null) return;
    dispatch(new NextScreenEvent());
  }

  /**
   * Checks run in order and stop at the first failure with a warning: data present, template
   * present, getTypeName null, optional subtitle confirmation, then processor validation. It
   * returns null on failure and true on success, never false.
   */
  public Boolean validateInput() {
    if (!dataModel.hasData()) {
      MessageDialogs.showWarning(getShell(), "読込データが指定されていません");
      return null;
    }

    if (!dataModel.hasTemplate()) {
      MessageDialogs.showWarning(getShell(), "読込設定がありません");
      return null;
    }

    // A non-null result is treated as an error message and shown as is.
    String error = dataModel.getTypeName();
    if (error != null) {
      MessageDialogs.showWarning(getShell(), error);
      return null;
    }

    {
      String title = dataModel.getSubtitle();
      if (title != null) {
        // The subtitle is shown with a confirmation question, and declining aborts like a failed
        // check.
        boolean yes = MessageDialogs.askConfirm(getShell(), title + "\nよろしいですか？");
        if (!yes) return null;
      }
    }

    if (processor != null) {
      if (!processor.validate()) return null;
    }
    return true;
  }

  public static class ImportDialogInput {

    private ImportDataModel<?> dataModel;
    private ImportTemplate.AList templateList;
    private ImportProcessor processor;

    public ImportDialogInput(
        ImportDataModel<?> dataModel,
        ImportTemplate.AList templateList,
        ImportProcessor processor) {
      this.dataModel = dataModel;
      this.templateList = templateList;
      this.processor = processor;
    }

  }

  public static class ImportDialogWindow extends BasePanel.BaseErrorDialog<ImportDialog, ImportDialogInput> {

    public ImportDialogWindow(Control control,
        String title,
        HelpLauncher help,
        boolean dataIsGoods
        ) {
      super(control, title, new ImportDialog(help, dataIsGoods));
      // Advancing from the panel closes this window.
      panel.addListener(NextScreenEvent.class, this, "close");
    }

    @Override
    protected void setInput(ImportDialogInput input) {
      // This order is required, since setTemplateList consults the data model set just before.
      panel.setDataModel(input.dataModel);
      panel.setTemplateList(input.templateList);
      panel.setProcessor(input.processor);
    }

    @Override
    protected void onBeforeClose() {
      // Templates are saved on every close, before the base class finishes closing.
      panel.saveTemplateList();
      super.onBeforeClose();
    }
  }

  public void saveTemplateList() {
    if (logger.isTraceEnabled()) logger.trace("saveTemplateList");
    if (templateList != null) {
      // A non-null return is an error message, shown as a warning without stopping the close.
      String error = templateList.serialize();
      if (error != null) {
        MessageDialogs.showWarning(getShell(), error);
      }
    }
  }

}
