/*
 * Defines an export job: a destination choice, the column groups to use, and `createTables`, which
 * builds `Table2` tables that a writer then turns into files. `TableWriter` subclasses turn one
 * table into Excel or CSV bytes on a stream. `ExportWriter` writes that stream to a plain file.
 * `ZipWriter` first stores goods images as zip entries, then the table. `DirWriter` first writes
 * goods images into a folder, then the table file. In both the zip and folder cases the image step
 * builds the map from image cell values to file names, and the table writer then prints those
 * names in place of the images.
 */
package com.cm55.gs.db.export;

import com.cm55.gs.print.Cell;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.goods.GoodsRecord;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.util.ImageType;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.gui.varcol.RecordKeys.GoodsImage;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColContext;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * エクスポートに関するオブジェクトです。
 *
 */
@Persistent
public class Exporter<D> implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(Exporter.class);

  /** エクスポート先種別 */
  public enum DestinationType
  {
    /**
     * Each constant carries a display text, a file extension (null where none applies) and whether
     * the target is a directory rather than a single file.
     */
    PRINT("\u5370  \u5237", null, false),
    EXCEL_FILE("Excel\uff8c\uff67\uff72\uff99", "xls", false),
    EXCEL_ZIP("Excel入ZIP", "zip", false),
    EXCEL_FOLDER("Excel入\uff8c\uff6b\uff99\uff80\uff9e", null, true),
    CSV_FILE("CSV\uff8c\uff67\uff72\uff99", "csv", false),
    CSV_ZIP("CSV入ZIP", "zip", false),
    CSV_FOLDER("CSV入\uff8c\uff6b\uff99\uff80\uff9e", null, true);

    public final String desc;
    public final String fileExt;
    public final boolean directory;

    DestinationType(String desc, String fileExt, boolean directory)
    {
      this.desc = desc;
      this.fileExt = fileExt;
      this.directory = directory;
    }

    /**
     * Display texts in ordinal order, so an index chosen from this array matches
     * `DestinationType.values()` at the same position.
     */
    public static final String[] descriptions = new Converter<DestinationType, String>(String.class) {
      public String convert(DestinationType dt)
      {
        return dt.desc;
      }
    }.toTypedArray(values());

  }

  /** 出力先 */
  @Persistent
  public static class Destination implements Serializable, Cloneable
  {
    private static final long serialVersionUID = 1L;

    /**
     * The destination type is held as its ordinal, and `getType` maps it back through `values()`,
     * so reordering the enum constants changes what stored values mean.
     */
    private int destType;
    /**
     * Remembers one file path per destination type, keyed by ordinal, so switching type keeps each
     * type's last file.
     */
    private Map<Integer, String> saveFiles;

    public DestinationType getType()
    {
      return DestinationType.values()[destType];
    }

    public void setType(DestinationType value)
    {
      this.destType = value.ordinal();
    }

    /**
     * Looks up the path stored for the current type only; for example, after a path is saved under
     * `CSV_FILE`, switching to `EXCEL_FILE` returns null until a path is saved for that type.
     */
    public File getSaveFile()
    {
      if (saveFiles == null) return null;
      String s = saveFiles.get(destType);
      if (s == null) return null;
      return new File(s);
    }

    /**
     * Stores under whatever type is current, so `setType` must be called first; creates the map
     * lazily on first use.
     */
    public void setSaveFile(File file)
    {
      if (saveFiles == null) saveFiles = new HashMap<>();
      saveFiles.put(destType, file.toString());
    }

    /**
     * Copies the path map, so changing the clone's saved files does not affect this instance.
     */
    public Object clone()
    {
      Destination result = new Destination();
      result.destType = destType;
      if (saveFiles != null) result.saveFiles = new HashMap<>(saveFiles);
      return result;
    }
  }

  /**
   * Output formatting options kept with the export settings.
   */
  @Persistent
  public static class Options implements Serializable, Cloneable
  {
    private static final long serialVersionUID = 1L;

    /** 金額をカンマで表現するか */
    public boolean commaForPrices;
  }

  /** カラムグループ */
  @Persistent
  public static abstract class Columns implements Serializable, Cloneable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Calls the subclass hook `initColumns` during construction, before the subclass's own
     * constructor body runs.
     */
    protected Columns()
    {
      initColumns();
    }

    public abstract ColumnSet createDbColumns(VarColContext ctx);
    protected abstract void initColumns();
    public abstract VarColArray createDefault();

    /**
     * Ordered column-set variants; the first element is the one in use, as `getFirst` and the
     * front-moving methods show.
     */
    private List<VarColArray> varColArrays;

    /**
     * Returns an empty array rather than null when no list exists, so callers can iterate without
     * a check.
     */
    public String[] getTitles()
    {
      if (varColArrays == null) return new String[0];
      return new Converter<VarColArray, String>(String.class) {
        public String convert(VarColArray colArray)
        {
          return colArray.getTitle();
        }
      }.convertArray(varColArrays);
    }

    /**
     * Removes the entry at `selected` and reinserts it at index 0; for example, [A,B,C] with
     * `selected` 2 becomes [C,A,B]. The list must exist and the index must be in range.
     */
    public void moveToFront(int selected)
    {
      varColArrays.add(0, varColArrays.remove(selected));
    }

    /**
     * Returns null when there is no list or the list is empty.
     */
    public VarColArray getFirst()
    {
      if (varColArrays == null || varColArrays.size() == 0) return null;
      return varColArrays.get(0);
    }

    /**
     * Requires a non-empty list; unlike `addFirst`, it does not create one.
     */
    public VarColArray removeFirst()
    {
      return varColArrays.remove(0);
    }

    public void addFirst(VarColArray varColArray)
    {
      if (varColArrays == null) varColArrays = new ArrayList<>();
      this.varColArrays.add(0, varColArray);
    }

    /**
     * Replaces the current front entry; the list must already hold at least one element.
     */
    public void setFirst(VarColArray varColArray)
    {
      this.varColArrays.set(0,  varColArray);
    }

    /**
     * Deep copy: every `VarColArray` is cloned as well, so editing columns on the copy leaves this
     * instance's arrays alone.
     */
    public Object clone()
    {
      try {
        Columns result = (Columns)super.clone();
        if (result.varColArrays != null) {
          // the copy gets its own list so the original is left untouched
          result.varColArrays = new ArrayList<>(varColArrays);
          for (int i = 0; i < result.varColArrays.size(); i++) {
            result.varColArrays.set(i, (VarColArray)varColArrays.get(i).clone());
          }
        }
        return result;
      } catch (CloneNotSupportedException e) {
        throw new InternalError();
      }
    }

    /**
     * Deserialization does not run this class's constructor, so `initColumns` is called again here
     * to restore what the constructor would have set up.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
      initColumns();
    }
  }

  /** テーブルを作成する */
  public Table2[] createTables(ProgressInfo progRoot, Session session, D data)
  {
    return null;
  }

  /**
   * Starts with a `Destination` whose type field is 0, which `getType` maps to the first constant,
   * `PRINT`.
   */
  public Destination destination = new Destination();

  /**
   * Expected to be set by a subclass constructor; `clone` dereferences it without a null check.
   */
  public Columns columns;

  public String getDefaultTitle()
  {
    return null;
  }

  /**
   * Clones `destination` and `columns` so the copy can be edited without affecting this exporter.
   */
  public Object clone()
  {
    try {
      Exporter<D> result = (Exporter<D>)super.clone();
      result.destination = (Destination)destination.clone();
      result.columns = (Columns)columns.clone();
      return result;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  /**
   * Turns one `Table2` into bytes on a stream that the caller owns and closes.
   */
  public static abstract class TableWriter
  {
    /**
     * Name used for the table's entry inside a zip or its file inside a folder.
     */
    protected abstract String getFileName();

    /**
     * `imageNameMap` maps goods-image cell values to the names to print in their place; it may be
     * null, and then image cells get no special treatment.
     */
    protected abstract void writeTable(
      Map<Object, String> imageNameMap, String title, Table2 table, OutputStream stream)
      throws Exception;
  }

  public static class ExcelTableWriter extends TableWriter
  {
    protected String getFileName()
    {
      return "table.xls";
    }

    protected void writeTable(
      Map<Object, String> imageNameMap,
      String title, Table2 table, OutputStream stream)
      throws Exception
    {
      if (LOG.isTraceEnabled()) LOG.trace("ExcelTableWriter.write");
      // The title becomes the sheet name, so an empty or null title is rejected before any output
      // is written.
      if (title == null || title.length() == 0) throw new IllegalArgumentException("title is null or zero-length");

      // The workbook is written with Japanese locale and Windows-31J encoding.
      WorkbookSettings wbs = new WorkbookSettings();
      wbs.setLocale(new Locale("ja", "JP"));
      wbs.setEncoding("Windows-31J");
      WritableWorkbook workbook = Workbook.createWorkbook(stream, wbs);
      WritableSheet sheet = workbook.createSheet(title, 0);
      int iLen = table.getColumnCount();

      WritableCellFormat integerFormat = new WritableCellFormat(NumberFormats.INTEGER);
      WritableCellFormat floatFormat = new WritableCellFormat(NumberFormats.FLOAT);
      // Prices without a fraction use the grouped integer pattern, and those with a fraction use
      // the same pattern plus two optional decimal places.
      WritableCellFormat priceFormat = new WritableCellFormat(new NumberFormat("###,###"));
      WritableCellFormat priceFormatI = new WritableCellFormat(new NumberFormat("###,###.##"));
      WritableCellFormat dateFormat = new WritableCellFormat(new DateFormat("yyyy/MM/dd"));
      WritableCellFormat timeFormat = new WritableCellFormat(new DateFormat("hh:mm:ss"));
      WritableCellFormat timestampFormat = new WritableCellFormat(new DateFormat("yyyy/MM/dd hh:mm:ss"));

      // カラム
      for (int iCol = 0; iCol < iLen; iCol++) {
        String columnName = table.getColumnName(iCol);
        if (columnName == null) continue;
        Label ejLabel = new Label(iCol, 0, columnName);
        sheet.addCell(ejLabel);
      }

      // Row 0 holds the column headers, so table row `iRow` goes to sheet row `iRow + 1`; for
      // example, table row 0, column 2 lands in cell (2, 1).
      int iOff = 1;
      int iRowLen = table.getRowCount();
      for (int iRow = 0; iRow < iRowLen; iRow++) {
        Row row = table.getRow(iRow);
        for (int iCol = 0; iCol < iLen; iCol++) {
          Object o = null;
          Cell c = row.getCell(iCol);
          if (c != null) o = c.getObject();
          if (o == null) continue;
          // `Integer` is tested before the general `Number` so it gets the integer format; any
          // other `Number` is written as a double with the float format.
          if (o instanceof Integer) {
            jxl.write.Number n = new jxl.write.Number(iCol, iOff + iRow, ((Integer)o).intValue(), integerFormat);
            sheet.addCell(n);
          } else if (o instanceof Number) {
            jxl.write.Number n = new jxl.write.Number(iCol, iOff + iRow, ((Number)o).doubleValue(), floatFormat);
            sheet.addCell(n);
          } else if (o instanceof GsQuantity) {
            jxl.write.Number n = new jxl.write.Number(iCol, iOff + iRow, ((GsQuantity)o).getNumber().intValue(),
              integerFormat);
            sheet.addCell(n);
          } else if (o instanceof GsValue) {
            GsValue<?> ti = (GsValue<?>)o;
            jxl.write.Number n;
            // The format is chosen per cell by `hasFraction`, while the stored value is always the
            // full double.
            if (ti.hasFraction())
              n = new jxl.write.Number(iCol, iOff + iRow, ti.toDouble(), priceFormatI);
            else
              n = new jxl.write.Number(iCol, iOff + iRow, ti.toDouble(), priceFormat);
            sheet.addCell(n);
          } else if (o instanceof EDate) {
            Date date = ((EDate)o).toJavaDate();
            DateTime ejLabel = new DateTime(iCol, iOff + iRow, date, dateFormat);
            sheet.addCell(ejLabel);
          } else if (o instanceof ETimestamp) {
            Date date = ((ETimestamp)o).toJavaDate();
            DateTime ejLabel = new DateTime(iCol, iOff + iRow, date, timestampFormat);
            sheet.addCell(ejLabel);
          } else if (o instanceof GoodsImage && imageNameMap != null) {
            String name = imageNameMap.get(o);
            Label ejLabel = new Label(iCol, iOff + iRow, name);
            sheet.addCell(ejLabel);
          } else {
            Label ejLabel = new Label(iCol, iOff + iRow, o.toString());
            sheet.addCell(ejLabel);
          }
        }
      }
      // `write` must come before `close`; the cells only reach the stream when the workbook is
      // written.
      workbook.write();
      workbook.close();
    }
  }

  public static class CsvTableWriter extends TableWriter
  {
    protected String getFileName()
    {
      return "table.csv";
    }

    protected void writeTable(
      Map<Object, String> imageNameMap,
      String title, Table2 table, OutputStream stream)
      throws Exception
    {
      if (LOG.isTraceEnabled()) LOG.trace("CSVTableWriter.write");
      // Output uses Windows-31J, matching the Excel writer.
      PrintWriter p = new PrintWriter(new OutputStreamWriter(stream, "Windows-31J"));
      int iLen = table.getColumnCount();
      // One array is reused for the header and every data row, and each column slot is overwritten
      // before each join.
      Object[] row = new Object[iLen];
      for (int iCol = 0; iCol < iLen; iCol++) {
        row[iCol] = table.getColumnName(iCol);
      }
      p.println(CsvUtil.join(row));
      int iRowLen = table.getRowCount();
      for (int iRow = 0; iRow < iRowLen; iRow++) {
        Row tRow = table.getRow(iRow);
        for (int iCol = 0; iCol < iLen; iCol++) {
          Object o = null;
          Cell cell = tRow.getCell(iCol);
          if (cell != null) o = cell.getObject();
          // Unlike the Excel writer, null cells are not skipped; they are stored as null in the
          // row array and passed to `CsvUtil.join`.
          if (o instanceof GoodsImage && imageNameMap != null) {
            o = imageNameMap.get(o);
          }
          // Each string, including a substituted image name, is passed through
          // `StringUtil.singleLine` before joining.
          if (o instanceof String)
            o = StringUtil.singleLine((String)o);
          row[iCol] = o;
        }
        p.println(CsvUtil.join(row));
      }
      // Flushes but does not close, because closing the `PrintWriter` would also close the
      // caller's stream, such as an open zip stream.
      p.flush();
    }
  }

  /**
   * The self type `T` lets `setWriter` return the concrete subclass so calls can be chained.
   */
  public static class ExportWriter<T extends ExportWriter<T>>
  {
    protected TableWriter writer;

    public ExportWriter()
    {
    }

    public ExportWriter(TableWriter value)
    {
      setWriter(value);
    }

    public T setWriter(TableWriter value)
    {
      this.writer = value;
      return (T)this;
    }

    /**
     * `writer` must be set first. A null image map is passed, so image cells are written as plain
     * values. The `session` argument is not used here.
     */
    public void output(Session session, String tableName, Table2 table, File file) throws Exception
    {
      if (LOG.isTraceEnabled()) LOG.trace("ExportWriter.output");
      FileOutputStream stream = new FileOutputStream(file);
      boolean success = false;
      try {
        writer.writeTable(null, tableName, table, stream);
        success = true;
      } finally {
        try {
          stream.close();
        } catch (Exception e) {}
        // A partly written file is removed if `writeTable` threw; errors while closing are
        // ignored.
        if (!success) file.delete();
      }
    }
  }

  /**
   * Produces one zip that holds the numbered image entries followed by the table entry.
   */
  public static class ZipWriter<T extends ZipWriter<T>> extends ExportWriter<T>
  {
    public ZipWriter()
    {
    }

    public ZipWriter(TableWriter value)
    {
      super(value);
    }

    public void output(Session session, String tableName, Table2 table, File file) throws Exception
    {
      if (LOG.isTraceEnabled()) LOG.trace("ZipWriter.output");
      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
      boolean success = false;
      try {
        // Images go first because writing them fills the name map the table writer needs.
        Map<Object, String> imageNameMap = writeImages(session, tableName, table, zos);
        ZipEntry ze = new ZipEntry(writer.getFileName());
        zos.putNextEntry(ze);
        writer.writeTable(imageNameMap, tableName, table, zos);
        zos.closeEntry();
        // `finish` completes the zip's central directory; only then is the output marked as a
        // success, and on any failure the partial zip is deleted.
        zos.finish();
        success = true;
      } finally {
        try {
          zos.close();
        } catch (Exception ignored) {
        }
        if (!success) file.delete();
      }
    }

    /**
     * Each cell must be non-null, since `getObject` is called without the check the table writers
     * make.
     */
    private Map<Object, String> writeImages(Session session, String tableName, Table2 table, ZipOutputStream zos)
      throws Exception
    {
      int iImage = 0;
      Map<Object, String> imageNameMap = new HashMap<>();

      int iLen = table.getColumnCount();
      int iRowLen = table.getRowCount();
      for (int iRow = 0; iRow < iRowLen; iRow++) {
        Row tRow = table.getRow(iRow);
        for (int iCol = 0; iCol < iLen; iCol++) {
          Cell cell = tRow.getCell(iCol);
          Object o = cell.getObject();

          if (!(o instanceof GoodsImage)) continue;

          GoodsImage goodsImage = (GoodsImage)o;
          if (LOG.isTraceEnabled()) LOG.trace("goodsImage " + goodsImage);

          // An image cell is skipped, and gets no map entry, when its record is missing or
          // `ImageType.detect` returns null.
          GoodsRecord goodsRec = (GoodsRecord)session.getById(goodsImage.imageId);
          if (goodsRec == null) continue;
          ImageType imageType = ImageType.detect(goodsRec.goi_image_data);
          if (imageType == null) continue;

          // The counter advances only for images actually stored, giving zero-padded names such as
          // 0001 and 0002, then a dot and the type's extension; counts past 9999 simply grow
          // wider.
          String imageName = new StringBuilder().append(new Formatter().format("%04d", new Object[] {Integer.valueOf(++iImage)})).append(".").append(imageType.extension).toString();
          imageNameMap.put(goodsImage, imageName);
          if (LOG.isTraceEnabled()) LOG.trace("imageName " + imageName);

          zos.putNextEntry(new ZipEntry(imageName));
          zos.write(goodsRec.goi_image_data);
          zos.closeEntry();
        }
      }
      return imageNameMap;
    }
  }

  /**
   * Writes image files and the table file side by side into an existing directory given as `dir`.
   */
  public static class DirWriter<T extends DirWriter<T>> extends ExportWriter<T>
  {
    public DirWriter()
    {
    }

    public DirWriter(TableWriter value)
    {
      super(value);
    }

    public void output(Session session, String tableName, Table2 table, File dir) throws Exception
    {
      if (LOG.isTraceEnabled()) LOG.trace("DirExportWriter.output");

      // Image files are written first so the table can refer to them by path.
      Map<Object, String> imageNameMap = writeImageFiles(session, tableName, table, dir);

      File file = new File(dir, writer.getFileName());
      OutputStream os = new FileOutputStream(file);
      boolean writeSuccess = false;
      try {
        writer.writeTable(imageNameMap, tableName, table, os);
        writeSuccess = true;
      } finally {
        try {
          os.close();
        } catch (Exception ignored) {
        }
        // Only the table file is removed on a table-write failure; image files already written
        // stay in the directory.
        if (!writeSuccess) file.delete();
      }
    }

    /**
     * Unlike `ZipWriter`, the map holds absolute file paths rather than bare names.
     */
    private Map<Object, String> writeImageFiles(Session session, String tableName, Table2 table, File dir) throws Exception
    {
      int iImage = 0;
      Map<Object, String> imageNameMap = new HashMap<>();
      try {
        int iLen = table.getColumnCount();
        int iRowLen = table.getRowCount();
        for (int iRow = 0; iRow < iRowLen; iRow++) {
          Row tRow = table.getRow(iRow);
          for (int iCol = 0; iCol < iLen; iCol++) {
            Cell cell = tRow.getCell(iCol);
            Object o = cell.getObject();

            if (!(o instanceof GoodsImage)) continue;

            GoodsImage goodsImage = (GoodsImage)o;
            if (LOG.isTraceEnabled()) LOG.trace("goodsImage " + goodsImage);

            GoodsRecord goodsRec = (GoodsRecord)session.getById(goodsImage.imageId);
            if (goodsRec == null) continue;
            ImageType imageType = ImageType.detect(goodsRec.goi_image_data);
            if (imageType == null) continue;

            String imageName = new StringBuilder().append(new Formatter().format("%04d", new Object[] {Integer.valueOf(++iImage)})).append(".").append(imageType.extension).toString();

            File file = new File(dir, imageName);
            // The path is recorded before the bytes are written, so a file whose write fails is
            // also removed by the cleanup below.
            imageNameMap.put(goodsImage, file.getAbsolutePath());
            if (LOG.isTraceEnabled()) LOG.trace("imageName " + imageName);

            OutputStream os = new FileOutputStream(file);
            try {
              os.write(goodsRec.goi_image_data);
            } finally {
              try {
                os.close();
              } catch (Exception ignored) {
              }
            }
          }
        }
      } catch (Exception e) {
        // On any failure, every image file recorded so far is deleted before the exception is
        // rethrown.
        for (String path : imageNameMap.values()) {
          File file = new File(path);
          file.delete();
        }
        throw e;
      }

      return imageNameMap;
    }
  }
}
