/*
 * Builds a modal preview window around a PreviewCanvas, with page navigation buttons and two print
 * actions. The constructor lays out the controls and creates the canvas through a custom item.
 * prepare must then be called with a printer and a job: it hands the job to the canvas, computes
 * the printable rectangle, sets the button states and shows the dialog. The navigation handlers
 * move the canvas's page index and keep each button enabled only while a neighbouring page exists.
 * The print handlers render pages onto the printer through the same SwtPainter code the preview
 * uses.
 */
package com.cm55.gs.print.preview;

import com.cm55.gs.print.PrintJob;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.CustomItemDef;
import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * プレビューダイアログ
 *
 */

public class PreviewDialog extends Dialog {

  protected Printer printer;
  protected Rectangle clipArea;
  protected PrintJob job;
  protected PreviewCanvas previewer;

  @Bound
  public Button prevButton;

  @Bound
  public Button nextButton;

  public PreviewDialog(Control parentControl) {
    super(parentControl, "プレビュー", DialogMode.APPLICATION_MODAL, true);
    // The canvas is created only when the builder applies the layout, so previewer stays null
    // until applyLayout below has run.
    Item previewerItem = new CustomItemDef() {
      @Override public Control createControl(DialogBuilder conv, Composite parent,
        Object controller) {
        previewer = new PreviewCanvas(parent);
        return previewer;
      }
    };

    DialogBuilder builder = new DialogBuilder();
    Shell shell = getShell();
    Object controller = this;
    // The button ids match the @Bound fields, and the handler strings match the @EventHandler
    // methods of this class, which is passed as the controller.
    MenuBarLayout layout = 
      new MenuBarLayout(
          new Layouts.ColumnLayout(
              null,
              new LabeledItem(
                  null, "プレビュー", previewerItem),
              // Navigation on the left, printing on the right: stacked, the two lists overlap.
              new Layouts.CompositeItemBuilder(
                  new ItemList(new Item[] {
                      new ButtonItem("prevButton", "前へ", "prevClick"),
                      new ButtonItem("nextButton", "後へ", "nextClick")}),
                  null,
                  new ItemList(new Item[] {
                      new ButtonItem(null, "全部印刷", "allClick"),
                      new ButtonItem(null, "ページ印刷", "pageClick"),
                      new ButtonItem(null, "閉じる", "cancelClick")}))));

    builder.applyLayout(shell, controller, layout);
    shell.setSize(400, 300);
  }

  public void prepare(Printer printer, PrintJob job) {
    this.job = job;
    this.printer = printer;
    Rectangle ca = printer.getClientArea();
    // computeTrim on the client area gives the rectangle onto which SwtPainter maps the job's page
    // size when printing.
    clipArea = printer.computeTrim(ca.x, ca.y, ca.width, ca.height);
    previewer.setJob(job);
    prevButton.setEnabled(false);
    // With a single page, both buttons start disabled.
    nextButton.setEnabled(job.getCount() > 1);
    showCentered();
  }

  @EventHandler
  public void prevClick(SelectionEvent se) {
    int index = previewer.getPageIndex();
    if (index > 0) {
      index--;
      previewer.setPageIndex(index);
    }
    // Both buttons are recomputed from the resulting index; in a 3-page job, moving to index 1
    // enables both.
    prevButton.setEnabled(index > 0);
    nextButton.setEnabled(index < job.getCount() - 1);
  }

  @EventHandler
  public void nextClick(SelectionEvent se) {
    int index = previewer.getPageIndex();
    if (index < job.getCount() - 1) {
      index++;
      previewer.setPageIndex(index);
    }
    prevButton.setEnabled(index > 0);
    nextButton.setEnabled(index < job.getCount() - 1);
  }

  @EventHandler
  public void allClick(SelectionEvent se) {
    GC gc = null;
    try {
      // If the job cannot start, the method returns before the printer is recreated; the finally
      // block sees a null gc and does nothing.
      if (!printer.startJob(job.getJobName())) return;
      gc = new GC(printer);
      SwtPainter painter = new SwtPainter(printer, gc, clipArea, job);
      for (int index = 0; index < job.getCount(); ++index) {
        printer.startPage();
        painter.paintPage(job.getPage(index));
        printer.endPage();
      }
      printer.endJob();
    } finally {
      if (gc != null) gc.dispose();
    }
    // Printerを再生成する
    PrinterData printerData = printer.getPrinterData();
    // The printer data is read before disposal, so the new Printer targets the same device and
    // settings for later clicks.
    printer.dispose();
    printer = new Printer(printerData);
  }

  @EventHandler
  public void pageClick(SelectionEvent se) {
    GC gc = null;
    try {
      if (!printer.startJob(job.getJobName())) return;
      gc = new GC(printer);
      SwtPainter painter = new SwtPainter(printer, gc, clipArea, job);
      printer.startPage();
      // Prints only the page the canvas is currently showing.
      painter.paintPage(job.getPage(previewer.getPageIndex()));
      printer.endPage();
      printer.endJob();
    } finally {
      if (gc != null) gc.dispose();
    }
    // Printerを再生成する
    PrinterData printerData = printer.getPrinterData();
    printer.dispose();
    printer = new Printer(printerData);
  }

  @EventHandler
  public void cancelClick(SelectionEvent se) {
    close();
  }

}
