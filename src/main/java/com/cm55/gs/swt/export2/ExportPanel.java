/*
 * Builds a two-part export form, with a destination panel and a column-set panel, and drives a
 * whole export through ExportDialog. setExporter clones a stored exporter and hands its
 * destination and columns to the child panels. buildExporter validates both children and writes
 * their values back into that clone. ExportDialog.exportData loads the exporter for a class from
 * SettingsStore, runs the form and saves the result. It then builds tables under a progress dialog
 * and prints them, or writes them with a writer pair chosen by destination type.
 */
package com.cm55.gs.swt.export2;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.db.export.Exporter;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public abstract class ExportPanel<T extends Exporter<D>, D> extends BasePanel {

  // パネル
  private ExportSettingPanel destinationPanel;
  private ColumnsSettingPanel columnsPanel;

  public ExportPanel() {

    // Child panels are created here so their panel items exist when the layout below embeds them.
    addChildren(destinationPanel = new ExportSettingPanel());
    addChildren(columnsPanel = new ColumnsSettingPanel());

    panelItem = new FormItem(this,new Layouts.ColumnLayout(
        new LabeledItem(null, "エクスポート先", destinationPanel.getPanelItem()),
        new LabeledItem(null, "列設定", columnsPanel.getPanelItem()),
        null));
  }

  @Override
  protected void initialize() {
  }

  public void setExporter(T input) {
    // The clone is what buildExporter fills in and returns; the cast to T is unchecked.
    this.exporter = (T) input.clone();
    destinationPanel.setDestination(exporter.destination);
    columnsPanel.setSettings(exporter.columns, exporter.getDefaultTitle());
  }

  // 実際にセットされたエクスポータ
  private T exporter;

  public T buildExporter() {
    // If either child fails validation, the result is null and exporter keeps its previous
    // destination and columns.
    if (!destinationPanel.checkError())
      return null;
    if (!columnsPanel.checkError())
      return null;

    exporter.destination = destinationPanel.getDestination();
    exporter.columns = columnsPanel.getColumnsSetting();
    return exporter;
  }

  public static class ExportDialog<T extends Exporter<D>, D> extends
      AbstractInputDialog<ExportPanel<T, D>,Class<T>, T> {

    private Control parentControl;

    public ExportDialog(Control parent, ExportPanel<T, D> panel) {
      super(parent, "エクスポート", panel);
      this.parentControl = parent;
    }

    @Override
    protected void setInput(Class<T> in) {
      // The input is an exporter class; the exporter saved under that class in SettingsStore seeds
      // the form.
      panel.setExporter(SettingsStore.getByClass(panel.getSession(), in));
    }

    @Override
    protected T getOutput() {
      return panel.buildExporter();
    }

    /** 呼び出し側の型推論に依らず、エクスポータのクラスとそのデータを受け取る */
    @SuppressWarnings("unchecked")
    public <E extends Exporter<X>, X> boolean exportData(Session session, Class<E> clazz, X data) {

      // The double cast lets a caller pass any exporter class while this dialog is typed by T. A
      // null result means no exporter was built, so nothing is saved or written.
      T exporter = super.executeWith(session, (Class<T>)(Class<?>)clazz);
      if (exporter == null) return false;

      // Settings are stored before any data is made, so they persist even if table creation or
      // output fails afterwards.
      SettingsStore.putObject(session, exporter);
      File destFile = exporter.destination.getSaveFile();

      if (logger.isTraceEnabled())
        logger.trace("Dialog.execute");

      // Table creation runs inside a progress dialog that supplies its ProgressInfo; data is cast
      // unchecked to D.
      Table2[] tables = (Table2[]) (new ProgressDialog(parentControl, "データ作成中")).run(
          new Invoker.Callback<Table2[]>() {
            public Table2[] execute(ProgressInfo progressInfo) {
              return exporter.createTables(progressInfo,session,(D)data);
            }
          });

      if (logger.isTraceEnabled())
        logger.trace("end of PrTable");
      try {

        Exporter.ExportWriter exportWriter = null;
        Exporter.TableWriter tableWriter = null;

        // PRINT prints the tables at once and leaves both writers null. Each file type pairs
        // ExportWriter, ZipWriter or DirWriter with an Excel or CSV table writer. The default case
        // only warns, writes nothing and still returns true.
        switch (exporter.destination.getType()) {
          case PRINT:
            PrintDialogs.printTables(parentControl.getShell(), "印刷", tables);
            break;
          case EXCEL_FILE:
            exportWriter = new Exporter.ExportWriter<>();
            tableWriter = new Exporter.ExcelTableWriter();
            break;
          case EXCEL_ZIP:
            exportWriter = new Exporter.ZipWriter<>();
            tableWriter = new Exporter.ExcelTableWriter();
            break;
          case EXCEL_FOLDER:
            exportWriter = new Exporter.DirWriter<>();
            tableWriter = new Exporter.ExcelTableWriter();
            break;
          case CSV_FILE:
            exportWriter = new Exporter.ExportWriter<>();
            tableWriter = new Exporter.CsvTableWriter();
            break;
          case CSV_ZIP:
            exportWriter = new Exporter.ZipWriter<>();
            tableWriter = new Exporter.CsvTableWriter();
            break;
          case CSV_FOLDER:
            exportWriter = new Exporter.DirWriter<>();
            tableWriter = new Exporter.CsvTableWriter();
            break;
          default:
            MessageDialogs.showWarning(parentControl,"未作成です");
            break;
        }
        if (exportWriter != null && tableWriter != null) {
          exportWriter.setWriter(tableWriter);
          // Only the first table is passed to the writer, together with destFile from the saved
          // destination.
          exportWriter.output(session,"出力",tables[0], destFile);
        }
        return true;
      } catch (Exception ex) {
        ex.printStackTrace();
        MessageDialogs.showWarning(parentControl, "出力できません\n" + ex);
        return false;
      }
    }
  }

  public static class CustomerExportPanel<T extends CustomerExporter<D>, D> extends
      ExportPanel<T, D> {
    @Bound
    public Button jointNameCheck;
    @Bound
    public Button omitFamilyCheck;

    @Override
    protected HelpLauncher getHelp() {
      return new HelpLauncher("window/common/CustomerExport.html");
    }

    public CustomerExportPanel() {
      // The panelItem built by the ExportPanel constructor is wrapped in a new layout, with an
      // options group after it.
      this.panelItem = new FormItem(this, new Layouts.ColumnLayout(null, panelItem,
          new LabeledItem(null, "オプション", new ItemGroup(new Item[] { new ButtonItem2("jointNameCheck",
              "連名にする", null),
              new ButtonItem2("omitFamilyCheck", "連名時に苗字を省略", null)}))));
    }

    @Override
    protected void initialize() {
      super.initialize();
    }

    @Override
    public void setExporter(T input) {
      super.setExporter(input);
      // The check boxes start from the argument's flags; super.setExporter has already cloned the
      // argument into the exporter that buildExporter returns.
      jointNameCheck.setSelection(input.useJointName);
      omitFamilyCheck.setSelection(input.omitFamilyName);
    }


    @Override
    public T buildExporter() {
      // A null from validation is passed on without reading the check boxes.
      T exporter = super.buildExporter();
      if (exporter == null)
        return null;
      exporter.useJointName = jointNameCheck.getSelection();
      exporter.omitFamilyName = omitFamilyCheck.getSelection();
      return exporter;
    }
  }

  public static class GoodsExportPanel<T extends Exporter<D>, D> extends ExportPanel<T, D> {

    @Override
    protected HelpLauncher getHelp() {
      return new HelpLauncher("window/common/GoodsExport.html");
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(ExportPanel.class);
}
