/*
 * Combines a group panel and a MakerTabPanel into one maker form, with a read-only viewer variant
 * and an editable variant. setTarget passes the maker's group id to the group panel and its f_id
 * to the tab panel, which in turn loads the barcode and supplier panels. The editor's
 * finishEditing finishes both children and returns a result carrying only the maker id.
 * MakerEditorDialog wraps a new editor under a dialog title.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.group.GroupEditorBase;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * Panel for dialog which contains Makers.
 *
 */
public abstract class MakerEditor extends AbstractEditor<Maker> {
  static private final Logger log = LoggerFactory.getLogger(MakerEditor.class);
  protected MakerTabPanel tabPanel;
  protected GroupEditorBase groupPanel;
  
  public MakerEditor(boolean editMode) {
    super(Maker.class, editMode);
  }
  
  /**
   * The subclass constructor must already have set groupPanel and tabPanel, and maker must not be
   * null, since its fields are read right away.
   */
  @Override public boolean setTarget(Maker maker) {
    if (log.isTraceEnabled()) log.trace("setTarget " + maker + " ... group_id" + maker.mkr_group_id);
    record = maker;
    showRecord();
    groupPanel.setTargetId(record.mkr_group_id);
    tabPanel.setTargetId(record.f_id);
    return true;
  }
  
  /**
   * Empty: the child panels load their own data.
   */
  @Override protected void showRecord() {
  }

  
  /** A viewer panel for maker */
  public static class MakerPanelViewer extends MakerEditor {
    public MakerPanelViewer() {
      super(false);
      // The child is assigned inside addChildren here because the layout below reads both panels'
      // items.
      addChildren(groupPanel = new GroupEditorBase.ReadOnlyGroupEditor());
      addChildren(tabPanel = new MakerTabPanel.MakerTabPanelViewer());
      
      panelItem = new FormItem(this, new GroupSpec(null, null,
        new GroupSpec.ItemDefinition("グループ情報", groupPanel.getPanelItem()),
        new GroupSpec.ItemDefinition("メーカー情報", tabPanel.getPanelItem())
      ));
    }
  }
  

  /** An editor panel for maker */
  public static class MakerPanelEditor extends MakerEditor {
    public MakerPanelEditor() {
      super(true);
      addChildren(groupPanel = new GroupEditorBase.GroupEditor());
      addChildren(tabPanel = new MakerTabPanel.MakerTabPanelEditor());

      panelItem = new FormItem(this, new GroupSpec(null, null,
        new GroupSpec.ItemDefinition("グループ情報", groupPanel.getPanelItem()),
        new GroupSpec.ItemDefinition("メーカー情報", tabPanel.getPanelItem())      
      ));
    }
    @Override public EditorResult save() {
      // Each child's result is closed at once; the caller receives only the maker id.
      groupPanel.save().close();
      tabPanel.save().close();
      return new EditorResult(record.f_id);
    }
  }
  
  public static class MakerEditorDialog extends EditorFactory<MakerPanelEditor> {
    public MakerEditorDialog(Control parentControl) {
      super(parentControl, "メーカー編集", new MakerPanelEditor());
    }
  }
}
