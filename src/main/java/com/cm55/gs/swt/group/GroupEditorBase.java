/*
 * Shows one group record in a form that combines its name row, a location panel, a member panel
 * and a hierarchy panel, in either a read-only or an editable variant. Each subclass creates the
 * three child panels before calling layoutItems, which places basic info and members side by side
 * above the hierarchy. setupControls fills the subclass fields first and then calls the base
 * version, which fills the code, role and location labels and hands the same target to the member
 * and hierarchy panels. The editable variant's write saves the location, then the group, then the
 * hierarchy and members.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabelControl;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.MoveType;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.area.LocationEditorBase;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.viewer.TextField;
import com.cm55.gs.swt.viewer.YomiField;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public abstract class GroupEditorBase extends AbstractEditor<Group2> {
  private static final Logger log = LoggerFactory.getLogger(GroupEditorBase.class);
  @Bound public LabelControl codeLabel;
  @Bound public LabelControl attrLabel;
  /**
   * Assigned by each subclass constructor before layoutItems runs, because layoutItems reads its
   * item.
   */
  protected LocationEditorBase locationPanel;

  protected GroupMemberPanel memberPanel;
  protected GroupHierarchyEditor hierarchyPanel;
  
  public GroupEditorBase(boolean editorMode) {
    super(Group2.class, editorMode);
  }
  
  /**
   * The outer grid splits the height 65/35 between the top row and the hierarchy, and the top row
   * splits its width 50/50 between basic info and members.
   */
  protected void layoutItems(Item nameItem) {
    
    Item basicItem = new LabeledItem(null, "グループ情報",
      new Layouts.ColumnLayout(
        nameItem,
        new Layouts.ColumnLayout(new SpacerItem(null, ""), 
          locationPanel.getPanelItem(), null),
        null
      )
    );     

    Item memberItem = new LabeledItem("グループメンバー", memberPanel.getPanelItem());
    Item hierItem = new LabeledItem("グループ階層", hierarchyPanel.getPanelItem());
    
    panelItem = new FormItem(this, 
        new GridItem(
            new Item[] {
              new HorizontalLayout(
                new Item[] {
                  basicItem,
                  memberItem
                },
                new int[]{50, 50}
              ),
              hierItem
            },
            new int[] {65, 35}
        )
    );
  }
  
  /**
   * Both stores are looked up on every call, even when no target is set.
   */
  @Override
  protected void showRecord() {
    Maker.MakerStore makerStore = (Maker.MakerStore) session.getRelated(Maker.class);
    
    Supplier.SupplierStore supplierStore = (Supplier.SupplierStore) session.getRelated(Supplier.class);
    
    // 属性
    if (log.isTraceEnabled()) log.trace("setupControls " + record);
    if (record == null) {
      attrLabel.setText("");
    } else {
      StringBuilder sb = new StringBuilder();
      // Role tags are checked only for records already in the database. A group found as both
      // maker and supplier shows "[メーカー][仕入先]"; a new record shows an empty label.
      if (record.getEntityState() == Record.EntityStateKind.EXISTING) {
        if (makerStore.findByGroupId(record.f_id) != null) sb.append("[メーカー]");
        if (supplierStore.findFirstByGroupId(record.f_id) != null) sb.append("[仕入先]");
      }
      attrLabel.setText(sb.toString());
    }
    
    // コード
    Customer customer = null;
    if (record != null) customer = record.getCustomer();
    // The code comes from the linked customer; the empty string + forces a text value from
    // cst_code.
    codeLabel.setText(customer == null ? "" : customer.cst_code + ""); 
    
    // 所在地
    if (record == null) locationPanel.load(null); else locationPanel.loadById(record.grp_location_id);
    
    memberPanel.load(record);
    hierarchyPanel.load(record);
  }
 
  /**
   * Turns on editing for this form and for both child panels, which keep their own editable state.
   */
  protected void setEditMode() {
    setEditable(true);
    memberPanel.setEditable(true);
    hierarchyPanel.setEditable(true);
  }


  /**
   * Shows every field as a label; used by GroupInfoDialog.
   */
  public static class ReadOnlyGroupEditor extends GroupEditorBase {
    @Bound  public LabelControl strikedLabel;
    @Bound  public LabelControl nameLabel;
    @Bound  public LabelControl yomiLabel;
    
    public ReadOnlyGroupEditor() {
      super(false);
      
      addChildren(locationPanel = new LocationEditorBase.LocationViewer());
      addChildren(memberPanel = new GroupMemberPanel.ReadOnlyMemberPanel());
      addChildren(hierarchyPanel  = new GroupHierarchyEditor.GroupHierarchyViewMode());
      
      Item nameItem =
        new RowItems(new Item[] {
          new SpacerItem(null, "コード："), new FieldItem("codeLabel", LabelControl.class),
          new SpacerItem(null, "属性："), new FieldItem("attrLabel", LabelControl.class),
          new SpacerItem(null, "抹消："), new FieldItem("strikedLabel", LabelControl.class),
          new SpacerItem(null, "名称："), new FieldItem("nameLabel", LabelControl.class),
          new SpacerItem(null, "よみ："), new FieldItem("yomiLabel", LabelControl.class)
        });
      
      layoutItems(nameItem);
    }
    
    @Override
    protected void showRecord() {
      // With no target, the three labels are cleared so nothing from a previously shown group
      // remains.
      if (record == null) {
        strikedLabel.setText("");
        nameLabel.setText("");
        yomiLabel.setText("");
      } else {
        if (record.grp_striked == 0) {
          strikedLabel.setText("");
        } else {
          // grp_striked indexes MoveType.labels, so a value of 2 shows labels[2] followed by the
          // deletion date.
          strikedLabel.setText(MoveType.labels[record.grp_striked] + " " + record.grp_deleted_date);
        }
        nameLabel.setText(record.grp_name);
        yomiLabel.setText(record.grp_yomi);
      }
      super.showRecord();
    }
  }

  /**
   * Editable variant: strike state is a radio set bound to strikedChange and the deletion date is
   * a button bound to changeDeleteDate.
   */
  public static class GroupEditor extends GroupEditorBase {
    @Bound  public RadioGroup strikedRadios;
    @Bound  public Button deleteDateButton;
    
    @Bound  public TextField nameEdit;
    @Bound  public YomiField yomiEdit;
    
    public GroupEditor() {
      super(true);
      
      addChildren(memberPanel = new GroupMemberPanel.EditableMemberPanel());
      addChildren(locationPanel = new LocationEditorBase.LocationEditor());
      addChildren(hierarchyPanel  = new GroupHierarchyEditor.GroupHierarchyEditMode());
      
      Item deleteItem = 
          new Layouts.CompositeItemBuilder(
              new RadioOptions("strikedRadios", MoveType.labels, "strikedChange"),
              new ButtonItem("deleteDateButton", "", "changeDeleteDate"),
              null
          );
      
      Item nameItem =
        new RowItems(new Item[] {
          new SpacerItem(null, "コード："), new FieldItem("codeLabel", LabelControl.class),
          new SpacerItem(null, "属性："), new FieldItem("attrLabel", LabelControl.class),
          new SpacerItem(null, "抹消："), deleteItem,
          new SpacerItem(null, "名称："), new FieldItem("nameEdit", TextField.class),
          new SpacerItem(null, "よみ："), new FieldItem("yomiEdit", YomiField.class)
        });
       
      layoutItems(nameItem);
    }
    
    @Override
    protected void showRecord() {
      if (record != null) {
        strikedRadios.select(record.grp_striked);
        // Index 0 means not struck, so there is no date to pick and the button is disabled.
        if (record.grp_striked == 0) {
          deleteDateButton.setEnabled(false);
        } else {
          deleteDateButton.setEnabled(true);
          deleteDateButton.setText(record.grp_deleted_date.toString());
        }
        nameEdit.setText(record.grp_name);
        yomiEdit.setText(record.grp_yomi);
      }
      super.showRecord();
    }
    
    @EventHandler
    public void strikedChange(SelectionEvent e) {
      if (strikedRadios.getSelectionIndex() == 0) {
        deleteDateButton.setEnabled(false);
        deleteDateButton.setText("");
      } else {
        // Choosing a struck state with no stored date starts from a new EDate, so the button
        // always has text to show.
        if (record.grp_deleted_date == null) record.grp_deleted_date = new EDate();
        deleteDateButton.setEnabled(true);
        deleteDateButton.setText(record.grp_deleted_date.toString());
      }
    }
    
    @EventHandler
    public void changeDeleteDate(SelectionEvent e) {
      EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
      // When no date comes back from the picker, the stored date and button text are left
      // unchanged.
      if (newDate == null) return;
      record.grp_deleted_date = newDate;
      deleteDateButton.setText(record.grp_deleted_date.toString());
    }
    
    @Override
    public EditorResult save() {
      
      if (log.isTraceEnabled()) log.trace("Editor.write");
      Long location_id = ((SaveResult)locationPanel.save()).id;
      
      record.grp_striked = strikedRadios.getSelectionIndex();
      if (record.grp_striked == 0) record.grp_deleted_date = null;
      record.grp_name = nameEdit.getText();
      record.setYomi(yomiEdit.getText());
      record.grp_location_id = location_id;
      record.write(this);
      record.findCustomer();
      
      hierarchyPanel.save();
      memberPanel.save();
      
      
      if (log.isTraceEnabled()) {
        log.trace("Group written ... ");
        log.trace("  id:" + record.getId());
      }
      return new SaveResult(record.getId());
    }
  }
  
  /**
   * Editable dialog around a GroupEditor.
   */
  public static class GroupEditorDialog extends EditorFactory<GroupEditor> {
    public GroupEditorDialog(Control parentControl) {
      super(parentControl, "グループ編集ダイアログ", new GroupEditor());
    }
  }
  
  /**
   * Read-only info dialog around a ReadOnlyGroupEditor.
   */
  public static class GroupInfoDialog extends EditorDialog<Group2> {
    public GroupInfoDialog(Control parentControl) {
      super(parentControl, "ｸﾞﾙｰﾌﾟ情報", new ReadOnlyGroupEditor());
    }
  }
}
