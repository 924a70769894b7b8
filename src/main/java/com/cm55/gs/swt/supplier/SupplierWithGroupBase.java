/*
 * Combines a group panel and a supplier-detail panel into a two-section layout for one supplier.
 * The viewer and editor differ only in which child variants they create. loadEntity loads both
 * children by id from the supplier record. The editor's save stores the group first, keeps the
 * returned group id on the supplier record, and then saves the detail pane. The dialog classes
 * wrap the viewer for display and the editor for editing by id.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.LabeledItem;
import com.cm55.grid.GroupSpec;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.group.GroupEditorBase;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入先の編集
 */
public abstract class SupplierWithGroupBase extends AbstractEditor<Supplier>  {
  
  protected SupplierWithGroupBase(boolean editMode) {
    super(Supplier.class, editMode);
  }
  
  /** 取引先パネル */
  protected GroupEditorBase groupSelector;

  /** 仕入先パネル */
  protected SupplierDetailBase supplierDetail;
  
  @Override
  protected void loadEntity() {
    // A null record clears both children.
    if (record == null) {
      groupSelector.load(null);
      supplierDetail.load(null);
      return;
    }
    // The children reload their own records by id: the group by sup_group_id and the detail pane
    // by the supplier's own id.
    groupSelector.loadById(record.sup_group_id);
    supplierDetail.loadById(record.f_id);
  }
  
  public static class SupplierWithGroupViewer extends SupplierWithGroupBase {

    public SupplierWithGroupViewer() {
      super(false);
      addChildren(groupSelector = new GroupEditorBase.ReadOnlyGroupEditor());
      addChildren(supplierDetail = new SupplierDetailBase.SupplierDetailViewer());
      panelItem = new GroupSpec(null, null,
        new GroupSpec.ItemDefinition("仕入先情報", new LabeledItem(null,"仕入先情報",supplierDetail.getPanelItem())),
        new GroupSpec.ItemDefinition("グループ情報", groupSelector.getPanelItem())
      );
    }
  }
  
  public static class SupplierWithGroupViewDialog extends EditorDialog<Supplier> {
    public SupplierWithGroupViewDialog(Control parent) {
      super(parent, "仕入先", new SupplierWithGroupViewer());
    }
  }
  
  public static class SupplierWithGroupEditor extends SupplierWithGroupBase {

    @Override
    protected HelpLauncher getHelp() {
      return new HelpLauncher("window/common/SuppWithGroupEdit.html");
    }

    public SupplierWithGroupEditor() {
      super(true);
      
      addChildren(groupSelector = new GroupEditorBase.GroupEditor());
      addChildren(supplierDetail = new SupplierDetailBase.SupplierDetailEditor());
      panelItem = new GroupSpec(null, null,
          new GroupSpec.ItemDefinition("仕入先情報", new LabeledItem(null,"仕入先情報",supplierDetail.getPanelItem())),
          new GroupSpec.ItemDefinition("グループ情報", groupSelector.getPanelItem())
      );

    }
    @Override
    public EditorResult save() {
      // The group is saved first because its result supplies the id stored in sup_group_id. This
      // cast expects the group editor to return a SaveResult.
      Long group_id = ((SaveResult)groupSelector.save()).id;
      record.sup_group_id = group_id;
      supplierDetail.save();
      return new SaveResult(record.getId());
    }
    
  }
  
  /**
   * The list panel calls edit(session, id) on this dialog. A null result means nothing was saved,
   * and a non-null result is the saved supplier's id.
   */
  public static class SupplierWithGroupEditDialog extends EditorFactory<SupplierWithGroupEditor> {
    public SupplierWithGroupEditDialog(Control parent) {
      super(parent, "仕入先編集", new SupplierWithGroupEditor());
    }
  }
  
  
  
}
