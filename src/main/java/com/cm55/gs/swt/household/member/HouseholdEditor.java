/*
 * Edits or displays one household as an address panel, together with a member panel when
 * withMember is set, all inside a single "世帯情報" frame. Subclasses create locationPanel, and
 * memberPanel when withMember is set, before calling layout, because layout and setupControls use
 * them. setupControls points the sub-panels at the target's location id and household id, or at
 * null when there is no target. Editor.write saves the sub-panels first, then the household with
 * the new location id, and closes the panel results only afterwards. edit and create open the
 * editor in a dialog and return that dialog's result.
 */
package com.cm55.gs.swt.household.member;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.area.LocationEditorBase;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public abstract class HouseholdEditor extends AbstractEditor<Household> {

  private static final Logger log = LoggerFactory.getLogger(HouseholdEditor.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/HouseholdEdit.html");
  }

  /**
   * Fixed at construction; every use of memberPanel checks it, because memberPanel is never
   * created when this is false.
   */
  protected boolean withMember;

  // 住所パネル
  protected LocationEditorBase locationPanel;

  // 構成員編集パネル
  public HouseholdMemberPanel memberPanel;

  protected HouseholdEditor(boolean editorMode, boolean withMember) {
    super(Household.class, editorMode);
    this.withMember = withMember;
  }

  protected void layout() {
    Item contentItem;
    // With members, the address and member panels share the width half and half; without, the
    // address panel fills the frame.
    if (withMember) {
      memberPanel.setEditable(true);
      // 住所と構成員を左右に分割して並べる
      contentItem =
          new HorizontalLayout(new Item [] {locationPanel.getPanelItem(),
              new LabeledItem(null, "構成員", memberPanel.getPanelItem()),
            }, new int[]{50, 50});
    } else {
      contentItem = locationPanel.getPanelItem();
    }
    // 住所・構成員全体を「世帯情報」の枠に配置する
    panelItem = new FormItem(this, new LabeledItem(null, "世帯情報", contentItem));
  }

  @Override
  protected void showRecord() {
    if (log.isTraceEnabled()) log.trace("setupControls " + record);
    // A null target clears both panels.
    if (record == null) {
      locationPanel.loadById(null);
      if (withMember) {
        memberPanel.load(null);
      }
    } else {
      locationPanel.loadById(record.hsh_location_id);
      if (withMember) {
        memberPanel.load(record);
      }
    }
  }

  // 情報表示のみ
  public static class HouseholdViewer extends HouseholdEditor {
    public HouseholdViewer(boolean withMember) {
      super(false, withMember);
      addChildren(locationPanel = new LocationEditorBase.LocationViewer());
      if (withMember) addChildren(memberPanel = new HouseholdMemberPanel.ReadOnlyMemberPanel());
      layout();
    }
  }

  public static class Editor extends HouseholdEditor {

    /**
     * When true, write refuses to save a household that has no members.
     */
    private boolean newlyCreated;

    public Editor(boolean withMember) {
      this(withMember, false);
    }

    public Editor(boolean withMember, boolean newly) {
      super(true, withMember);
      this.newlyCreated = newly;
      addChildren(locationPanel = new LocationEditorBase.LocationEditor());
      if (withMember)  addChildren(memberPanel = new HouseholdMemberPanel.EditableMemberPanel());
      layout();
    }

    @Override
    protected void applyEnabled() {
      locationPanel.setEnabled(enabled);
      if (withMember) memberPanel.setEnabled(enabled);
    }

    @Override
    public EditorResult save() {
      if (log.isTraceEnabled()) log.trace("Editor.write");

      // 新規で編集の場合、構成員がいるかチェックする
      if (newlyCreated && withMember && memberPanel.getMemberCount() == 0) {
        // Returning null cancels the save; nothing has been written at this point.
        MessageDialogs.showWarning(getShell(), "世帯構成員がありません");
        return null;
      }

      // パネル類を一括して書き込み
      EditorResult locationResult = locationPanel.save();
      EditorResult householdMemberResult = null;
      if (withMember) {
        householdMemberResult = memberPanel.save();
      }

      // 世帯情報の書込
      record.hsh_location_id = locationResult.id;
      record.write(this);

      // 保存後処理
      locationResult.close();
      // The panel results are closed only after the household write has completed.
      if (withMember) householdMemberResult.close();

      // Reports the saved household's id.
      return new SaveResult(record.f_id);
    }
  }


  private static class EditorDialog extends EditorFactory<Editor> {
    public EditorDialog(Control control, boolean newly) {
      // The dialog editor always includes the member panel.
      super(control, "世帯の編集", new Editor(true, newly));
    }
  }

  public static Long edit(Control parentControl, Session session, Long targetId) {
    // Opens an existing household; the empty-member check is off.
    return new EditorDialog(parentControl, false).executeWith(session, targetId);
  }

  public static Long create(Control parentControl, Session session, Long targetId) {
    // Same as edit except that the empty-member check is on, so saving needs at least one member.
    return new EditorDialog(parentControl, true).executeWith(session, targetId);
  }
}
