/*
 * A settings panel and dialog for the starting codes of in-store JAN barcodes on several label
 * kinds, receipts and lent items. The constructor lays out a form whose item names match the
 * @Bound fields. initialize loads the InstoreJan record from the database and fills those controls
 * from its accessors. While editing, letterModified keeps the mapping label in step with the price
 * letters. save copies every control back, validates, and stores the record only if getError
 * returns nothing. show first takes a preference lock and then opens the dialog, turning the
 * panel's Boolean result into a plain true or false.
 */
package com.cm55.gs.swt.setting;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class InstoreJanPanel extends BasePanel {

  /**
   * Each dialog builds its own panel, and its output is whatever save returns, so a validation
   * error gives null.
   */
  private static class JanSettingDialog extends AbstractOutputDialog<InstoreJanPanel, Boolean> {
    public JanSettingDialog(Control parentControl) {
      super(parentControl, "インストアJANコード設定", new InstoreJanPanel());
      // The shell is packed to its natural size and then only its width is doubled; a packed
      // 300×200 shell becomes 600×200.
      getShell().pack();
      Point size = getShell().getSize();
      getShell().setSize(new Point(size.x*2, size.y));
    }

    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(InstoreJanPanel.class);

  public InstoreJanPanel() {
    // Names given to FieldItem, SpinnerItem, ButtonItem2 and the letterMapping LabelItem match the
    // @Bound fields below; items with a null name are plain captions.
    Item janItem = new LabeledItem(null, "商品ラベル", new RowItems(new Item[]{
      new LabelItem(null, "インストアコード開始"),
      new FieldItem("goodsText", TextEdit.class),
      new LabelItem(null, "内部価格記号"),
      new FieldItem("letterText", TextEdit.class),
      new SpacerItem(null, "数字・記号対応"),
      new LabelItem("letterMapping","")
    }));
    
    Item nonpluItem = new LabeledItem(null, "NON-PLU商品ラベル", new RowItems(new Item[]{
      new LabelItem(null, "インストアコード開始"),
      new FieldItem("nonpluText", TextEdit.class),
      new LabelItem(null, "価格桁数"),
      new SpinnerItem("nonpluSpinner",null)
    }));
    
    Item letterItem = new LabeledItem(null, "顧客ラベル", new RowItems(new Item[]{
      new LabelItem(null, "インストアコード開始"),
      new FieldItem("customerText", TextEdit.class),
      new LabelItem(null, "名前・電話を印刷"),
      new ButtonItem2("showCustomerCheck", "印刷する", null)
    }));

    Item receiptItem = new LabeledItem(null, "レシート", new RowItems(new Item[]{
        new LabelItem(null, "インストアコード開始"),
        new FieldItem("receiptText", TextEdit.class)
      }));

    Item lendingItem = new LabeledItem(null, "貸出品ラベル", new RowItems(new Item[]{
        new LabelItem(null, "インストアコード開始"),
        new FieldItem("lendingText", TextEdit.class)
      }));
    
    // The ItemList order sets the row order: goods, NON-PLU, customer, receipt, lending.
    panelItem = new FormItem(this, new ItemList(new Item[]{
      janItem, nonpluItem, letterItem, receiptItem, lendingItem
    }));
  }
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/InstoreJan.html");
  }
  
  @Bound public TextEdit goodsText;
  
  @Bound public TextEdit nonpluText;
  
  @Bound public Spinner nonpluSpinner;
  
  @Bound public TextEdit letterText;
  
  @Bound public Label2 letterMapping;
  
  @Bound public TextEdit customerText;
  
  @Bound public Button showCustomerCheck;

  @Bound public TextEdit receiptText;
  
  @Bound public TextEdit lendingText;

  //------------------------------------------------

  private InstoreJan instoreJan;

  @Override
  protected void initialize() {
    
    // The loaded record is kept in instoreJan; letterModified and save both change this same
    // object rather than reloading it.
    instoreJan = DbUtil.getInstance(session, InstoreJan.class, true);
    
    goodsText.setText(instoreJan.getGoodsHeadAccessor().getHead());

    nonpluText.setText(instoreJan.getNonpluHeadAccessor().getHead());
    // The range 2 to 8 is set before the stored value; SWT adjusts a selection outside the range,
    // so a stored 10 would show and later save as 8.
    nonpluSpinner.setMaximum(8);
    nonpluSpinner.setMinimum(2);
    nonpluSpinner.setSelection(instoreJan.getNonpluHeadAccessor().getPriceNumber());
    
    customerText.setText(instoreJan.getCustomerHeadAccessor().getHead());
    
    letterText.setText(instoreJan.getPriceLettersAccessor().get());
    // The mapping text comes from the accessor, so it reflects the letters as the record parsed
    // them, not the raw text.
    letterMapping.setText(instoreJan.getPriceLettersAccessor().describeMapping());
    // 内部価格記号の変更時にletterModifiedを呼び出す
    letterText.addListener(TextEdit.TextChangedEvent.class, this, "letterModified");
    
    showCustomerCheck.setSelection(instoreJan.isShowCustomerInfo());

    receiptText.setText(instoreJan.getReceiptHeadAccessor().getHead());
    lendingText.setText(instoreJan.getLendingHeadAccessor().getHead());
  }
  
  /**
   * Each text change is written into instoreJan at once, so the record already holds the new
   * letters before save; the mapping is then read back from it.
   */
  @EventHandler protected void letterModified() {
    if (logger.isTraceEnabled()) logger.trace("letterModified "+letterText.getText());
    instoreJan.getPriceLettersAccessor().set(letterText.getText());
    letterMapping.setText(instoreJan.getPriceLettersAccessor().describeMapping());
  }

  /**
   * All controls are copied into instoreJan before validation; on an error the object keeps the
   * edited values but nothing is stored.
   */
  public Boolean save() {
    instoreJan.getGoodsHeadAccessor().setHead(goodsText.getText());
    
    instoreJan.getNonpluHeadAccessor().setHead(nonpluText.getText());
    instoreJan.getNonpluHeadAccessor().setPriceNumber(nonpluSpinner.getSelection());

    instoreJan.getCustomerHeadAccessor().setHead(customerText.getText());
    instoreJan.getPriceLettersAccessor().set(letterText.getText());
    
    instoreJan.getReceiptHeadAccessor().setHead(receiptText.getText());
    instoreJan.getLendingHeadAccessor().setHead(lendingText.getText());
    
    instoreJan.setShowCustomerInfo(showCustomerCheck.getSelection());
    
    // Validation runs only after every setter, so it sees the combined settings; a non-null
    // message is shown and null is returned so the dialog gets no true.
    String error = instoreJan.getError();
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return null;
    }
    
    // The record is written through the session only when getError found nothing.
    DbUtil.setInstance(session, instoreJan);
    return true;
  }

  public static boolean show(Control control, Session session) {
    // If the preference lock cannot be taken, false is returned and no dialog opens.
    if (!AccessChecker.lockPreference(control, session, InstoreJan.class)) return false;
    Boolean result = new JanSettingDialog(control).open(session);
    // A null output, as save gives on a validation error, is reported as false.
    if (result == null) result = false;
    return result;
  }
}
