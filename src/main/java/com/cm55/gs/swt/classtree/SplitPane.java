/*
 * Two class-tree list views one above the other in a sash: the upper one for looking up, the
 * lower one (the editor) for working on the trees. Each view has a combo with the trees its
 * TreeDefProvider gives and shows the first at start. A check box hides or shows the lower view
 * (isLowerTreeVisible). selectItem shows a record in the upper view; a selection that this causes
 * while it runs does not lead back into it. Window is the dialog that holds a split pane above
 * the controls its subclass builds in buildLayout; load initializes both and shows it.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.ComboWrapper.ComboSelectionEvent;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.DialogMode;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.ObjectCombo;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 上下二段の分類ツリー・アイテム一覧
 */
public class SplitPane extends BasePanel {

  protected final ListView upperView;
  protected final ListView lowerView;
  protected final ClassTree.TreeDefProvider upperTrees;
  protected final ClassTree.TreeDefProvider lowerTrees;

  @Bound public SashForm sash;
  @Bound public ObjectCombo<ClassTree> upperCombo;
  @Bound public ObjectCombo<ClassTree> lowerCombo;
  @Bound public Button lowerButton;

  /** selectItemの実行中 */
  private boolean selecting;

  public SplitPane(ListView upperView, ClassTree.TreeDefProvider upperTrees,
      ListView lowerView, ClassTree.TreeDefProvider lowerTrees) {
    this.upperView = upperView;
    this.upperTrees = upperTrees;
    this.lowerView = lowerView;
    this.lowerTrees = lowerTrees;
    addChildren(upperView, lowerView);
    panelItem = new FormItem(this, new GridItem("sash", new Item[] {
      new Layouts.ColumnLayout(
        new Layouts.CompositeItemBuilder(
          new FieldItem("upperCombo", ObjectCombo.class), null,
          new ButtonItem2("lowerButton", "編集欄", "lowerToggle")),
        upperView.getPanelItem(), null),
      new Layouts.ColumnLayout(
        new FieldItem("lowerCombo", ObjectCombo.class), lowerView.getPanelItem(), null)
    }, new int[] { 50, 50 }));
  }

  @Override
  protected void initialize() {
    lowerButton.setSelection(true);
    upperCombo.addListener(ComboSelectionEvent.class, this, "upperSelection");
    lowerCombo.addListener(ComboSelectionEvent.class, this, "lowerSelection");
    setTrees(upperCombo, upperView, upperTrees);
    setTrees(lowerCombo, lowerView, lowerTrees);
  }

  private void setTrees(ObjectCombo<ClassTree> combo, ListView view, ClassTree.TreeDefProvider trees) {
    combo.setItems(trees.getTrees(session));
    if (combo.getItemCount() == 0) return;
    combo.select(0);
    view.setClassTree(combo.getSelectedItem());
  }

  @EventHandler
  public void upperSelection(ComboSelectionEvent e) {
    upperView.setClassTree(upperCombo.getSelectedItem());
  }

  @EventHandler
  public void lowerSelection(ComboSelectionEvent e) {
    lowerView.setClassTree(lowerCombo.getSelectedItem());
  }

  /** 下段の表示・非表示 */
  @EventHandler
  public void lowerToggle(SelectionEvent e) {
    sash.setMaximizedControl(lowerButton.getSelection()? null : sash.getChildren()[0]);
  }

  /** 下段（編集側）が表示されているか */
  public boolean isLowerTreeVisible() {
    return lowerButton.getSelection();
  }

  /** 上段でそのレコードを含むノードを表示し、選択する */
  public void selectItem(Long id) {
    if (selecting) return;
    selecting = true;
    try {
      upperView.selectRecord(id);
    } finally {
      selecting = false;
    }
  }

  /** 両段のツリーを外し、変更されたツリーを書き込む */
  public void flush() {
    upperView.setClassTree(null);
    lowerView.setClassTree(null);
  }

  /**
   * スプリットペインとその下の操作部からなるウインドウ
   */
  public static abstract class Window extends BaseDialog {

    protected SplitPane splitPane;

    public Window(Control control) {
      super(control, "分類ツリー", DialogMode.PRIMARY_MODAL, true);
    }

    protected HelpLauncher getHelp() {
      return null;
    }

    /** スプリットペインの下に置く操作部 */
    protected abstract Item buildLayout();

    /** スプリットペインを設定し、ウインドウを組み立てる */
    protected void setSplitPane(SplitPane splitPane) {
      this.splitPane = splitPane;
      Item bottom = buildLayout();
      if (getHelp() != null) {
        bottom = new Layouts.CompositeItemBuilder(new ButtonItem(null, "ヘルプ", "help"), null, bottom);
      }
      new DialogBuilder().applyMarginLayout(contentArea, this,
        new MenuBarLayout(new Layouts.ColumnLayout(null, splitPane.getPanelItem(), bottom)));
    }

    @EventHandler
    public void help(SelectionEvent e) {
      getHelp().show();
    }

    /** 初期化して表示する */
    public void load(Session session) {
      this.session = session;
      splitPane.init(session, getShell());
      open(session);
    }

    @Override
    protected void onClose() {
      splitPane.flush();
    }

    @Override
    protected void onDisposed() {
      splitPane.dispose2();
      super.onDisposed();
    }
  }
}
