/*
 * A panel that lets the user pick, create, edit or delete an import template from a list, and
 * shows the chosen template's name in a label. setTemplateList resets the panel and selects the
 * first template. Every change of selection goes through selectTemplate, which updates the label,
 * dispatches TemplateSelectedEvent, moves the name-change listener, refreshes an open editor and
 * recomputes which buttons are enabled. The editor is created lazily on edit or new and forgotten
 * when it closes, so at most one exists at a time.
 */
package com.cm55.gs.swt.imp;

import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.swt.imp.ImportTemplatePanel.TemplateEditorFactory;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class TemplateSelectPanel extends BasePanel {

  @Bound public Button selectButton;
  @Bound public Label2 selectionLabel;
  @Bound public Button editButton;
  @Bound public Button deleteButton;
  @Bound public Button newButton;

  /**
   * Null while no data source is loaded; the new button stays disabled and selectByMenu is
   * unreachable in that state.
   */
  private ImportTemplate.AList templateList;

  /**
   * 選択されたテンプレート。
   */
  private ImportTemplate selectedTemplate;

  /**
   * Non-null only while an editor window is open, because the editor's onBeforeClose sets it back
   * to null.
   */
  private TemplateEditorFactory templateEditor;

  public TemplateSelectPanel() {
    panelItem = new FormItem(this,
        new Layouts.CompositeItemBuilder(
            new ButtonItem("selectButton", "選択", "selectByMenu"),
            new LabelItem("selectionLabel", ""),
          new ItemGroup(
              new ButtonItem("editButton", "編集", "editTemplate"),
              new ButtonItem("deleteButton", "削除", "deleteTemplate"),
              new ButtonItem("newButton", "新規", "newTemplate")
            )));
  }

  @Override
  protected void initialize() {
    // Every button starts disabled until setTemplateList supplies a list, since the handlers
    // dereference templateList.
    selectButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    newButton.setEnabled(false);
  }

  public void setTemplateList(ImportTemplate.AList templateList) {
    if (logger.isTraceEnabled()) logger.trace("setTemplateList " + templateList);

    // テンプレート編集を閉じる
    closeTemplateEditor();

    // テンプレートリストを設定
    this.templateList = templateList;

    // テンプレートリストが無い場合
    if (templateList == null) {
      // With no list, new is disabled and selecting null clears the label, closes any editor and
      // fires the event with a null template.
      newButton.setEnabled(false);
      selectTemplate(null);
    } else {
      // テンプレートリストがある場合
      newButton.setEnabled(true);

      // テンプレートを選択
      selectFirstTemplate();
    }
  }

  public void selectFirstTemplate() {
    // A missing or empty list selects null, so edit and delete become disabled; otherwise the
    // first template, index 0, is chosen.
    if ((templateList == null) || (templateList.getCount() == 0)) {
      selectTemplate(null);
    } else {
      selectTemplate(templateList.getTemplate(0));
    }
  }

  private void selectTemplate(ImportTemplate newTemplate) {
    if (logger.isTraceEnabled()) logger.trace("selectTemplate " + newTemplate);

    // 新しい同じであれば何もしない
    if (selectedTemplate == newTemplate) {
      // Reselecting the same reference returns early, so no duplicate event or listener
      // registration happens; selecting null twice is likewise a no-op.
      return;
    }

    // リスナを外す
    if (selectedTemplate != null) {
      selectedTemplate.unregisterHandler(ImportTemplate.NameChangedEvent.class, this);
    }

    // 新しいテンプレートをセット
    selectedTemplate = newTemplate;
    selectionLabel.setText(selectedTemplate == null ? "" : selectedTemplate.getName());
    // Listeners receive the event after the label is updated but before the editor is refreshed or
    // closed.
    dispatch(new TemplateSelectedEvent(selectedTemplate));

    // 新しいテンプレートを登録
    if (selectedTemplate == null) {
      closeTemplateEditor();
    } else {
      // Renames made in the editor then reach templateNameChanged and keep the label current.
      selectedTemplate.registerHandler(ImportTemplate.NameChangedEvent.class, this, "templateNameChanged");
      // Only an already open editor is refreshed; selecting a template never opens one by itself.
      updateTemplateEditor(selectedTemplate);
    }

    // テンプレートが無い場合、選択ボタン、編集してもボタンを使用不可
    selectButton.setEnabled(templateList != null && templateList.getCount() > 0);
    // Edit and delete need a current template; select needs a non-empty list, so deleting the last
    // template disables all three.
    editButton.setEnabled(selectedTemplate != null);
    deleteButton.setEnabled(selectedTemplate != null);

  }

  /**
   * テンプレートが選択された時に発生するイベント
   */
  public class TemplateSelectedEvent extends TemplateHolder {
    /**
     * The private constructor means only this panel can create the event.
     */
    private TemplateSelectedEvent(ImportTemplate template) {
      super(template);
    }
  }

  /**
   * Carries the affected template, which may be null when the selection was cleared.
   */
  public class TemplateHolder {
    public final ImportTemplate template;
    protected TemplateHolder(ImportTemplate template) {
      this.template = template;
    }
  }



  /**
   * テンプレートの名前が変わった場合
   */
  @EventHandler
  public void templateNameChanged(ImportTemplate.NameChangedEvent e) {
    // Uses the new name from the event rather than rereading the template.
    selectionLabel.setText(e.name);
  }

  @EventHandler
  public void selectByMenu(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("selectByMenu");
    // The callback's index is applied to the same list that supplied the names, so names and
    // templates must share an order.
    new PopupMenu(getShell(), templateList.getNames())
    .show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      @Override
      public void accept(Integer index) {
        selectTemplate(templateList.getTemplate(index));
      }
    });
  }

  @EventHandler
  public void newTemplate(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("newTemplate");
    // A template named "(無題)" is created through the list, then selected and opened for editing at
    // once.
    ImportTemplate newTemplate = templateList.createTemplate("(無題)");
    selectTemplate(newTemplate);
    openTemplateEditor(newTemplate);
  }

  @EventHandler
  public void editTemplate(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("editTemplate");
    if (selectedTemplate != null) {
      openTemplateEditor(selectedTemplate);
    }
  }

  @EventHandler
  public void deleteTemplate(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("deleteTemplate");
    if (selectedTemplate == null) return;

    // Cancelling the confirmation leaves the list and the selection unchanged.
    boolean yes = MessageDialogs.askConfirm(deleteButton.getShell(), "読込設定「" + selectedTemplate.getName() + "」を削除しますか？");
    if (!yes) return;

    // After removal the selection moves to the first remaining template; deleting the only one
    // leaves a count of 0, so null is selected and the editor closes.
    boolean r = templateList.removeTemplate(selectedTemplate);
    assert(r);
    selectFirstTemplate();
  }

  private void openTemplateEditor(ImportTemplate template) {
    // The anonymous subclass clears the field when the editor closes, so the next open builds a
    // fresh editor.
    if (templateEditor == null) {
      templateEditor = new TemplateEditorFactory(editButton) {
        @Override
        protected void onBeforeClose() {
          templateEditor = null;
        }
      };
      // The editor shares this panel's session.
      templateEditor.loadContent(session);
    }
    templateEditor.showTemplate(template);
  }

  private void updateTemplateEditor(ImportTemplate template) {
    if (templateEditor != null) {
      templateEditor.showTemplate(template);
    }
  }

  private void closeTemplateEditor() {
    if (templateEditor != null) {
      // Closing runs onBeforeClose, which nulls the field.
      templateEditor.close();
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(TemplateSelectPanel.class);

}
