/*
 * Turns checked goods import data into an export table: each read row gives one output row, with
 * the raw read columns first and the configured variable columns after them, filled from the
 * matched goods. show wires the import flow. It builds a column-list provider that loads the
 * template list from either the shared preferences or one supplier's auxiliary store, attaching a
 * saver that writes the list back to the same place. It also builds a processor whose validate
 * parses the data under a progress dialog and then opens DataCheckPage. One CodeColumnImport
 * instance is shared by the target dialog, the processor and the later export.
 */
package com.cm55.gs.swt.goods.imp;

import com.cm55.grid.Invoker;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.goods.imp.GoodsImportExportTemplate;
import com.cm55.gs.db.goods.imp.CodeColumnImport;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAuxStore;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.goods.importwindow.ImportTargetDialog;
import com.cm55.gs.swt.imp.ColumnListProvider;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

/**
 * 商品ImportおよびExport名のエクスポーター
 */
@Persistent
public class GoodsImportExporter extends GoodsExporter<CodeColumnImport> {
  private static final Logger logger = LoggerFactory.getLogger(GoodsImportExporter.class);
  private static final long serialVersionUID = 1L;
  
  @Override
  public String getDefaultTitle() {
    return "インポート列は自動で追加されます";
  }
  
  @Override
  public Table2[] createTables(ProgressInfo progRoot, Session session, CodeColumnImport model) {
    if (logger.isTraceEnabled()) logger.trace("getTables " + model);
    
    // A null root is replaced, so callers may pass none; the child counter is sized to the row
    // count and is advanced once for each row.
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progCounter = progRoot.addChild(null, model.getRowCount());
    // Only the first column set is used, and its session is set before row data is fetched.
    VarColArray varColArray = columns.getFirst();
    varColArray.setSession(session);
    Table2 table = new Table2();
    
    ArrayList<Column> colList = new ArrayList<>();
    
    for (int i = 0; i < model.getDisplayColumnCount(); i++) {
      // Read columns are titled "読込：1", "読込：2" and so on, each with width -100 and alignment 0.
      colList.add(new Column("読込：" + (i + 1), -100, 0));
    }
    
    for (VarColumn<?,?> column: varColArray) {
      // The width is negated in the same way as the read columns, and the alignment is passed as
      // its enum ordinal.
      colList.add(new Column(column.getTitle(), -column.getWidth(), column.getAlignment().ordinal()));
    }

    table.setColumns(colList.toArray(new Column[0]));
    
    /// 行数分の領域確保
    for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++) {
      progCounter.inc();
      CodeColumnImport.CodeRow modelRow = model.getRow(rowIndex);
      // The goods id may be null for an unmatched row; it is passed to getRowData unchanged.
      Long goodsId = modelRow.getGoodsId();
      com.cm55.gs.print.Row tableRow = table.addRow();
      for (int colIndex = 0; colIndex < model.getDisplayColumnCount(); colIndex++) {
        tableRow.addCell().setObject(modelRow.getCellText(colIndex));
      }
      
      // Cells are added in the same order as the columns: the read texts first, then the variable
      // column values.
      for (Object value: varColArray.getRowData(goodsId)) {
        tableRow.addCell().setObject(value);
      }
      
    }
    
    // Marks the whole progress as done once every row is built.
    progRoot.done();
    return new Table2[]{table};
  }
  
  public static void show(Shell shell, Session queries) {
    
    ColumnListProvider<Supplier> io = new ColumnListProvider<Supplier>() {
      @Override
      public ImportTemplate.AList toColumnList(Supplier supplier) {
        // 仕入先未指定の場合は共通のテンプレートリスト
        if (supplier == null) {
          
          // アクセスチェック
          if (!AccessChecker.lockPreference(shell, queries, GoodsImportExportTemplate.AList.class)) return null;
          
          // This point is reached only when the preference lock was obtained; a failed lock makes
          // toColumnList return null instead of a list.
          GoodsImportExportTemplate.AList list = DbUtil.getInstance(
            queries, GoodsImportExportTemplate.AList.class, true
          );       
          
          // The saver returns null on success and returns an error message when DbException is
          // thrown, which is its only sign of failure.
          list.withSaver(new ImportTemplate.Serializer<GoodsImportExportTemplate.AList>() {
            @Override
            public String serialize(GoodsImportExportTemplate.AList columnList) {
              try {
                DbUtil.setInstance(queries, columnList);
              } catch (DbException ex) {
                return "テンプレートを保存できませんでした：" + ex.getMessage();
              }
              return null;
            }
          });
          if (logger.isTraceEnabled()) logger.trace("getListOf Preference loaded:" + list.getCount());
          return list;        
        }

        // 特定の仕入先用のテンプレートリスト
        if (!AccessChecker.lockRecord(shell, supplier)) return null;
        
        // 補助データストアアクセス
        SupplierAuxStore.AuxStore auxStore = (SupplierAuxStore.AuxStore) queries.getRelated(SupplierAuxStore.class);
        
        // The supplier's list is fetched or created under the supplier id and the goods template
        // key, and its saver writes back under that same key.
        GoodsImportExportTemplate.AList list = 
          auxStore.getOrNew(
            supplier.f_id, SupplierAuxStore.AuxStoreKey.GOODS_IMP_EXP_TEMPL, GoodsImportExportTemplate.AList.class
          ).withSaver(
            new ImportTemplate.Serializer<GoodsImportExportTemplate.AList>() {
            @Override
            public String serialize(GoodsImportExportTemplate.AList columnList) {
              try {
                auxStore.setObject(supplier.f_id, SupplierAuxStore.AuxStoreKey.GOODS_IMP_EXP_TEMPL, columnList);
              } catch (DbException ex) {
                return "テンプレートを保存できませんでした：" + ex.getMessage();
              }
              return null;
            }
          });
        if (logger.isTraceEnabled()) logger.trace("getListOf loaded:" + list.getCount());
        return list;        
      }
    };
    
    // One model is shared by the target dialog, the processor and the export started from
    // DataCheckPage.
    CodeColumnImport dataModel = new CodeColumnImport();
    
    // importプロセッサ
    ImportProcessor processor = new ImportProcessor() {
      @Override
      public boolean validate() {
        if (logger.isTraceEnabled()) logger.trace("processior.execueImport");
        // Parsing runs under the progress dialog before the check page opens, so the page sees the
        // parsed rows.
        new ProgressDialog(shell, "データチェック中").run(new Invoker.Callback<Object>() {
          public Object execute(ProgressInfo prog) {
            dataModel.parseInto(prog);
            return null;
          }
        });
        new DataCheckPage.DataCheckHost(shell).loadContent(queries, dataModel);
        // Returns false in every case, after handing the parsed model to the check dialog.
        return false;
      }
    };
 
    HelpLauncher help = new HelpLauncher("window/goods/GoodsImportExport.html");
    ImportTargetDialog.ImportTargetDialogFactory page 
    = new ImportTargetDialog.ImportTargetDialogFactory(
        shell, "商品インポート・エクスポート対象選択", help);
    // The input bundles the shared model, the template-list provider and the processor.
    page.loadContent(queries, new ImportTargetDialog.ImportTargetInput(dataModel, io, processor));
  }
  
}
