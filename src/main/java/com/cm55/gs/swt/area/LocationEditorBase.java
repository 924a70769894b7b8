/*
 * Edits or displays one Location record: zip code, two address lines, URL, and the linked phone,
 * fax and mail records, which are handled by child field panels. LocationViewer shows the values
 * in labels, while LocationEditor uses editable controls plus a zip code lookup that fills the
 * address lines. Each subclass's showRecord fills its own text controls and then calls the base
 * version, which points the child fields at the record's linked ids, or clears them when there is
 * no record. The editor's write saves the child fields first, copies their ids and the control
 * texts into the record, writes the record and returns its id.
 */
package com.cm55.gs.swt.area;

import com.cm55.grid.TextEdit;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.Colors;
import com.cm55.grid.LabelItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.RowItems;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelControl;
import com.cm55.grid.Label2;
import com.cm55.grid.ButtonItem;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.zipcode.ZipCodeLookup;
import com.cm55.gs.swt.panel.MailField;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.panel.PhoneField;
import com.cm55.gs.swt.widget.AddressEdit;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Locationのエディタ
 */
public abstract class LocationEditorBase extends AbstractEditor<Location> {

  private static final Log log = LogFactory.getLog(LocationEditorBase.class);

  /**
   * Each subclass constructor creates these as viewer or editor variants before its layout uses
   * their panel items; the base class only reads them.
   */
  protected PhoneField phoneField;
  protected PhoneField faxField;
  protected MailField mailField;


  /**
   * editorMode goes to AbstractEditor; LocationViewer passes false and LocationEditor passes
   * true.
   */
  protected LocationEditorBase(boolean editorMode) {
    super(Location.class,editorMode);
  }

  @Override
  protected void showRecord() {
    // Child fields load their own records through the ids stored in the location; with no
    // location, each field is given a null record instead.
    if (record != null) {
      phoneField.loadById(record.loc_phone_id);
      faxField.loadById(record.loc_fax_id);
      mailField.loadById(record.loc_mail_id);
    } else {
      phoneField.load(null);
      faxField.load(null);
      mailField.load(null);
    }
  }

  public static class LocationViewer extends LocationEditorBase {
    @Bound
    public LabelControl zipCodeLabel, address1Label, address2Label, urlLabel;
    public LocationViewer() {
      super(false);
      addChildren(phoneField = new PhoneField.Viewer());
      addChildren(faxField = new PhoneField.Viewer());
      addChildren(mailField = new MailField.Viewer());
      // Each FieldItem name, such as "zipCodeLabel", matches the @Bound field it fills.
      panelItem =
        new FormItem(
          this,
          new RowItems(new Item[]{
            new LabelItem(null,"郵便番号："), new FieldItem("zipCodeLabel",LabelControl.class),
            new LabelItem(null,"住所１："), new FieldItem("address1Label",LabelControl.class),
            new LabelItem(null,"住所２："), new FieldItem("address2Label",LabelControl.class),
            new LabelItem(null,"固定電話："), phoneField.getPanelItem(),
            new LabelItem(null, "FAX番号："), faxField.getPanelItem(),
            new LabelItem(null, "代表メール："), mailField.getPanelItem(),
            new LabelItem(null, "代表ＵＲＬ："), new FieldItem("urlLabel",LabelControl.class)
          }));

    }

    @Override
    protected void showRecord() {

      if (log.isTraceEnabled()) log.trace("Viewer.setupControls");
      // Returns early once the viewer is disposed, before any label is touched.
      if (isDisposed()) return;
      zipCodeLabel.setText(record != null ? record.loc_zip_code : "");
      address1Label.setText(record != null ? record.loc_address1 : "");
      address2Label.setText(record != null ? record.loc_address2 : "");
      urlLabel.setText(record != null ? record.loc_url : "");
      super.showRecord();
    }

  }

  public static class LocationEditor extends LocationEditorBase {
    @Bound
    public ZipCodeEdit zipCodeEdit;
    public class ZipCodeEdit extends TextEdit {};
    @Bound
    public Label2 zipErrorLabel;
    @Bound
    public AddressEdit address1Edit, address2Edit;
    @Bound
    public TextEdit urlEdit;
    /**
     * Set in initialize to the predefined ClassTree.regionDef tree taken from the session's
     * ClassTree store.
     */
    protected ClassTree treeStore;


    public LocationEditor() {
      super(true);
      addChildren(phoneField = new PhoneField.Editor());
      addChildren(faxField = new PhoneField.Editor());
      addChildren(mailField = new MailField.Editor());
      // In the zip code row, the edit gets 30 and the search button with its error label gets 70.
      // The button calls zipCodeToAddress by that name.
      panelItem =
        new FormItem(
          this,
          new RowItems(new Item[]{
            new LabelItem(null,"郵便番号："),
              new HorizontalLayout(new Item[] {
                new FieldItem("zipCodeEdit", ZipCodeEdit.class),
                new Layouts.CompositeItemBuilder(
                  new ButtonItem(null,"検索","zipCodeToAddress"),
                  new LabelItem("zipErrorLabel", ""),
                  null)
              }, new int[] {30,70}),
            new LabelItem(null,"住所１："), new FieldItem("address1Edit",AddressEdit.class),
            new LabelItem(null,"住所２："), new FieldItem("address2Edit",AddressEdit.class),
            new LabelItem(null,"固定電話："), phoneField.getPanelItem(),
            new LabelItem(null, "FAX番号："), faxField.getPanelItem(),
            new LabelItem(null, "メール："), mailField.getPanelItem(),
            new LabelItem(null, "ＵＲＬ："), new FieldItem("urlEdit",TextEdit.class)
          }));

    }

    @Override
    protected void initialize() {
      // The base initialization runs before the session store lookup and the label colouring
      // below.
      super.initialize();
      ClassTree.ClassTreeStore cts = (ClassTree.ClassTreeStore)session.getStore(ClassTree.class);
      treeStore = cts.getPredefinedTree(ClassTree.regionDef);
      zipErrorLabel.setForeground(Colors.COLOR_RED);
    }

    @Override
    protected void showRecord() {
      if (log.isTraceEnabled()) log.trace("Editor.setupControls");
      zipCodeEdit.setText(record != null ? record.loc_zip_code : "");
      address1Edit.setText(record != null ? record.loc_address1 : "");
      address2Edit.setText(record != null ? record.loc_address2 : "");
      urlEdit.setText(record != null ? record.loc_url : "");
      super.showRecord();
    }

    @Override
    protected void applyEnabled() {
      zipCodeEdit.setEnabled(enabled);
      address1Edit.setEnabled(enabled);
      address2Edit.setEnabled(enabled);
      urlEdit.setEnabled(enabled);
      phoneField.setEnabled(enabled);
      faxField.setEnabled(enabled);
      mailField.setEnabled(enabled);
    }

    @EventHandler
    public void zipCodeToAddress(SelectionEvent e) {
      // The old error is cleared first, so a later successful lookup leaves no stale message.
      zipErrorLabel.setText("");

      String[] addresses = null;
      try {
        addresses = ZipCodeLookup.lookupAddress(getShell(), session, zipCodeEdit.getText());
      } catch (ZipCodeLookup.LookupException ex) {
        zipErrorLabel.setText(ex.getMessage());
      }
      if (addresses == null) return;
      address1Edit.setText(addresses[0]);
      address2Edit.setText(addresses[1]);
    }

    @Override
    public AbstractEditor.EditorResult save() {
      if (log.isTraceEnabled()) log.trace("Editor.write");
      // The child records are written before the location so that their ids are ready to store in
      // loc_phone_id, loc_fax_id and loc_mail_id.
      final AbstractEditor.EditorResult phoneResult = phoneField.save();
      final AbstractEditor.EditorResult faxResult = faxField.save();
      final AbstractEditor.EditorResult mailResult = mailField.save();
      record.loc_zip_code = zipCodeEdit.getText();
      record.loc_address1 = address1Edit.getText();
      record.loc_address2 = address2Edit.getText();
      record.loc_phone_id = phoneResult.id;
      record.loc_fax_id = faxResult.id;
      record.loc_mail_id = mailResult.id;
      record.loc_url = urlEdit.getText();
      record.write(this);
      // The three results are closed only after record.write has run.
      phoneResult.close();
      faxResult.close();
      mailResult.close();
      // The id is read from the record after the write, so a newly written location returns the id
      // it was given.
      return new AbstractEditor.SaveResult(record.getId());
    }

  }

}
