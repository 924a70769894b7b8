/*
 * Edits the header and footer text printed on receipts, plus two optional images, and keeps them
 * all in one ReceiptHeadFoot record. The constructor lays out two multi-line text areas side by
 * side, a legend of the formatting tags, and buttons whose action strings match the @EventHandler
 * methods below. initialize loads the stored record through the session's DbUtil store and copies
 * its texts into the areas. The handlers edit that in-memory record and test prints it. getOutput
 * copies the texts back and saves the record, and the dialog class only forwards getOutput.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.dev.rp.TextSize;
import com.cm55.gs.dev.rp.ReceiptHeadFoot;
import com.cm55.gs.dev.rp.tmt88.Tmt88Panel;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.image.ImagePanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MultiLineText;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class ReceiptHeadFootPage extends BasePanel
{
  private static final Logger logger = LoggerFactory.getLogger(ReceiptHeadFootPage.class);
  
  @Override
  protected HelpLauncher getHelp() {return 
    new HelpLauncher("window/register/ReceiptSetting.html#HeaderFooter");
  }
  
  @Bound
  public MultiLineText headArea;

  @Bound
  public MultiLineText footArea;

  protected DbUtil.BasicStoreAccess dataStore;
  
  protected ReceiptHeadFoot receiptHeadFoot;
  
  public ReceiptHeadFootPage() {
    // The names given to FieldItem match the names of the @Bound fields headArea and footArea.
    Item header = new LabeledItem(null, "ヘッダ", new FieldItem("headArea", MultiLineText.class));
    Item footer= new LabeledItem(null, "フッタ", new FieldItem("footArea", MultiLineText.class));
    // The two areas share the row evenly, at 50 and 50.
    Item headerFooter = new GridItem(new Item[] { header, footer }, new int[] { 50, 50 });
  
    Item imageButtons = new ItemGroup(new Item[] {
      new ButtonItem(null, "ｲﾒｰｼﾞA", "imageA"),
      new ButtonItem(null, "ｲﾒｰｼﾞB", "imageB")
    });
    
    Item edit = new Layouts.ColumnLayout(null, 
      headerFooter,
      new LabeledItem(null, "", 
      new ItemList(new Item[] {
        new LabelItem(null, "#normal:通常、#tall:縦長、#wide:横長、#big:倍角、"+
          "#left:左詰、#center:中央、#right:右詰、#imageA, #imageB：ｲﾒｰｼﾞ"),
        
        new Layouts.CompositeItemBuilder(
            new ItemGroup(new Item[] {
              new ButtonItem(null,  "ﾃﾞﾌｫﾙﾄに戻す", "toDefault"),
              new ButtonItem(null, "印字テスト(&T)", "test")
            })
          , null, imageButtons)
      
      })
    ));
    
    panelItem = new FormItem(this, edit);
  }
  
  @Override protected void initialize() {
    dataStore = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    receiptHeadFoot = dataStore.getInstance(ReceiptHeadFoot.class, true);
    headArea.setText(receiptHeadFoot.head);
    footArea.setText(receiptHeadFoot.foot);
  }
  
  /**
   * One provider is kept for the life of the page and is asked for a printer on each test press.
   */
  private Tmt88Panel.PanelProvider printerProvider = new Tmt88Panel.PanelProvider();  
  /** テスト実行！ */
  @EventHandler
  public void test(SelectionEvent e) {
    // The current text is copied into the record before printing, so unsaved edits are what gets
    // printed; this also changes the record that getOutput later saves.
    receiptHeadFoot.head = headArea.getText();
    receiptHeadFoot.foot = footArea.getText();
    var printer = printerProvider.obtainPrinter(getShell(), session);
    receiptHeadFoot.printHead(printer);
    // ダミーの内容を印字してみる
    printer.setSize(TextSize.NORMAL);
    printer.feed();
    printer.println("--ここに内容が入ります--");
    receiptHeadFoot.printFoot(printer);
    // finish is called before close, so the printout is completed before the printer is released.
    printer.finish();
    printer.close();
  }
    
  @EventHandler
  public void toDefault(SelectionEvent e) {
    // The whole record is replaced, so images picked earlier are dropped along with the texts;
    // nothing is stored until getOutput runs.
    receiptHeadFoot = new ReceiptHeadFoot();
    headArea.setText(receiptHeadFoot.head);
    footArea.setText(receiptHeadFoot.foot);
  }
  
  @EventHandler
  public void imageA(SelectionEvent e) {
    var byteData = new ImagePanel.ImageDialog(getShell()).edit(session, receiptHeadFoot.imageA);
    // A null result leaves the image unchanged, an empty array clears it, and any other bytes
    // replace it.
    if (byteData == null) return;
    if (byteData.length==0) receiptHeadFoot.imageA = null;
    else receiptHeadFoot.imageA = byteData;
  }
  
  @EventHandler
  public void imageB(SelectionEvent e) {
    var byteData = new ImagePanel.ImageDialog(getShell()).edit(session, receiptHeadFoot.imageB);
    // Follows the same rules as imageA, applied to the second image.
    if (byteData == null) return;
    if (byteData.length==0) receiptHeadFoot.imageB = null;
    else receiptHeadFoot.imageB = byteData;
  }
  
  public Object getOutput() {
    receiptHeadFoot.head = headArea.getText();
    receiptHeadFoot.foot = footArea.getText();
    // A save failure is logged and null is returned, so the return value shows whether it was
    // stored.
    try {
      dataStore.putInstance(ReceiptHeadFoot.class, receiptHeadFoot);
    } catch (Exception ex) {
      logger.error("Could not save ReceiptHeadFoot", ex);
      return null;
    }
    return receiptHeadFoot;
  }
  
  public static class ReceiptHeadFootDialog extends BaseEditorDialog<ReceiptHeadFootPage, Object> {
    public ReceiptHeadFootDialog(Control control) {
      super(control, "ヘッダ・フッタ設定", new ReceiptHeadFootPage());
    }
    /**
     * The page loads its own data in initialize, so the input is ignored.
     */
    @Override
    protected void setInput(Object object) {
    }
    @Override
    protected Object getOutput() {
      return panel.getOutput();
    }
  }
  
}
