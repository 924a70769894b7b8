/*
 * Runs the customer label editor: a design store and a customer test-data picker on the left, with
 * a live preview on the right. Design and customer events each update one remembered value, and
 * reset renders a preview from both or shows a message. The editor is opened in a dialog only when
 * a preference lock on CustomerLabelDesigns is taken, and the designs are saved when it closes.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.label.CustomerLabelDesigns;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * \u9867客ラベルを編集する。<br>
 * パネルの左上は、ラベル指定、左下はテストデータ指定、
 * 右は実際にテストデータを利用して作成されたプレビューを表示している。<br>
 *
 */
public class CustomerLabelEditor extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CustomerLabelEditor.class);
  
  private DesignStore<CustomerLabelDesigns> labelDesigns;
  
  private CustomerSelectionPanel customerSelectionPanel;
  
  private LabelPreviewPanel previewPanel;
  
  public CustomerLabelEditor() {
   
    // Children are held in fields so initialize can listen to them and reset can write into the
    // preview.
    addChildren(labelDesigns = new DesignStore<>(CustomerLabelDesigns.class));
    addChildren(customerSelectionPanel = new CustomerSelectionPanel());
    addChildren(previewPanel = new LabelPreviewPanel());
    
    Item editorItem = new LabeledItem(null, "ラベル設計", labelDesigns.getPanelItem());
    Item selectionItem = new LabeledItem(null, "テストデータ", customerSelectionPanel.getPanelItem());
    Item previewItem = new LabeledItem(null, "プレビュー", new Layouts.ColumnLayout(null, previewPanel.getPanelItem(), null));
    // Left and right halves split 50/50; the left half stacks the design editor over the customer
    // list, also 50/50.
    panelItem = new FormItem(this, new HorizontalLayout(
      new Item[] { new GridItem(new Item[] { editorItem, selectionItem}, new int[] { 50, 50 }), previewItem },
      new int[] { 50, 50 }
    ));
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/CustomerLabelList.html");
  }

  @Override
  protected void initialize() {
    labelDesigns.addListener(DesignStore.DesignChangedEvent.class, this, "testEvent");
    // Both handlers are found by name, so these strings must track the method names testEvent and
    // CustomerSelection.
    customerSelectionPanel.addListener(CustomerSelectionPanel.CustomerSelection.class, this, "CustomerSelection");
  }

  private LabelDesign labelDesign;
  
  @EventHandler
  public void testEvent(DesignStore.DesignChangedEvent e) {
    if (log.isTraceEnabled()) log.trace("test");
    // Stored even when null; reset then refuses to render.
    labelDesign = e.design;
    reset();
  }

  private Customer selectedCustomer;
  
  @EventHandler
  public void CustomerSelection(CustomerSelectionPanel.CustomerSelection e) {
    // A null customer, sent on deselection, is stored and blocks rendering in reset.
    selectedCustomer = e.customer;
    reset();
  }
  
  /** リセット */
  private void reset() {
    
    // Rendering needs both a design and a customer; if either is missing, only the message is
    // shown.
    if (labelDesign==null || selectedCustomer==null) {
      previewPanel.setErrorMessage("ラベル設計が存在しないか、あるいはテストデータ指定がありません。\n"+
          "ラベル設計編集中の場合は「検証」ボタンをクリックしてください。");
      return;
    }
    
    LabelRenderer renderer = labelDesign.getPrintContext();
    CustomerLabelModelSource modelGetter = new CustomerLabelModelSource(session);
    // The model source receives the customer id and a null extra argument, and the generated
    // status goes straight to the preview.
    previewPanel.setStatus(renderer.render(modelGetter.buildModel(selectedCustomer.f_id, null)));
  }

  /** 記録 */
  private void reload() {
    // Persists the design store only; the chosen customers are not saved.
    labelDesigns.save();
  }

  /** ダイアログ  */
  private static class CustomerLabelDialog extends AbstractPanelDialog<CustomerLabelEditor> {
    public CustomerLabelDialog(Control parent) {
      super(parent, "\u9867客ラベル編集", new CustomerLabelEditor());
    }
    @Override
    protected void saveInput() {
      // The base handling runs before the designs are saved.
      super.saveInput();
      // 設計を記録
      panel.reload();
    }
  }
  
  /** \u9867客ラベルを編集する  */
  public static void open(Control parent, Session session) {
    // A failed lock returns without opening anything.
    if (!AccessChecker.lockPreference(parent, session, CustomerLabelDesigns.class)) return;
    new CustomerLabelDialog(parent).loadContent(session);
  }
}
