/*
 * Provides a tree of panels with shared setup, enabling and disposal, plus dialog shells that each
 * host one panel. A parent attaches children with addChildren, and init then walks the tree depth
 * first: prepare on a panel, full init of its children, then its own initialize. setEnabled and
 * dispose2 push state down the same tree. Each dialog lays out the panel's item above a button
 * bar, adds a help button only when a HelpLauncher is supplied, runs init when content is loaded
 * and dispose2 when the dialog is disposed. The output and input dialogs keep a result that ok,
 * cancel or finish set before closing.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.Layouts;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * ダイアログおよびgrid用の各種パネル用の基本クラスである。
 */
public abstract class BasePanel extends EventBus {

  private static final Logger log = LoggerFactory.getLogger(BasePanel.class);
  
  /**
   * Set only by dispose2 and never cleared.
   */
  protected boolean disposed;
  
  /**
   * Set once by the parent's addChildren; stays null for a root panel.
   */
  protected BasePanel parentPanel;
  protected ArrayList<BasePanel> childPanels = new ArrayList<>();
  
  /** 親コンポーネントによるenable/disable制御 */
  protected boolean enabled = true;
  
  /** ヘルプ */
  protected HelpLauncher getHelp() {
    // Returning null leaves every hosting dialog without a help button; subclasses override this
    // to supply one.
    return null;
  }
  
  /** このデータ表示にセッションが必要な時に使う */
  public Session session;
  
  private Shell shell;

  protected Shell getShell() {
    return shell;
  }

  /**
   * 子パネルをアタッチする
   */
  protected void addChildren(BasePanel... childPanelArray) {
    for (BasePanel childPanel :childPanelArray) {
      // A panel can belong to only one parent. Attaching the same child twice trips this assertion
      // when assertions are enabled.
      assert childPanel.parentPanel == null;
      childPanel.parentPanel = this;
      childPanels.add(childPanel);
    }
  }
  
  /**
   * このオブジェクトもしくは子以下にpanelが存在するなら
   */
  protected boolean containsPanel(Object panel) {
    // Compares by identity and searches depth first through all descendants.
    if (this == panel) return true;
    for (BasePanel childPanel: childPanels) {
      if (childPanel.containsPanel(panel)) return true;
    }
    return false;
  }
  
  /** 
   * 初期化するには二種類のメソッドがある。まず最初に呼び出されるのがprepareである。
   * その次に子供の初期化が呼び出される。これはUIの作成は行わなくてもよい程度の初期化であり、
   * UIの作成は行わなくてもよい。
   * 
   * 次にinitialize()が呼び出される。これが、自分のUI初期化やイベントハンドラの設定などを行なう
   * メソッドである。
   * 
   * @param session
   */
  public void init(Session session, Shell shell) {
    // init may run only once per panel, because session is set here and never reset.
    assert this.session == null;
    this.session = session;
    // The shell is stored before prepare, so prepare and initialize can already read getShell().
    this.shell = shell;
    prepare();
    for (BasePanel childPanel: childPanels) {
      childPanel.init(session, shell);
    }
    initialize();
  }
  
  /**
   * 子供のパネルの初期化の前に呼び出される。
   * UI初期化やイベントハンドラの指定などは行なってはならない。
   */
  protected void prepare() {
    
  }
  
  /**
   * 初期化を行なう。
   * 子供のパネルはすでに初期化済みである。
   */
  protected void initialize() {
    
  }
  
  /**
   * セッションを返す
   */
  public Session getSession() {
    return session;
  }  
  
  protected Item panelItem;
  
  /**
   * エディタパネルを構成しているアイテムを返す。
   * @return
   */
  public final Item getPanelItem() {
    if (log.isTraceEnabled()) log.trace("getPanelItem of " + getClass().getSimpleName());
    // Subclasses must assign panelItem, as the editors here do in their constructors, before any
    // dialog asks for it.
    assert panelItem != null;
    return panelItem;
  }
  
  /** enable/disable制御 */
  public final void setEnabled(boolean value) {
    // The XOR is true only when the value flips. With enabled=true and value=false, applyEnabled
    // runs. A second setEnabled(false) skips applyEnabled on this panel but still passes the value
    // to every child.
    boolean changed = enabled ^ value;
    enabled = value;
    if (changed) applyEnabled();
    for (BasePanel childPanel: childPanels) {
      childPanel.setEnabled(value);
    }
  }
  
  public final boolean isEnabled() {
    return enabled;
  }

  /** enabled変更時適用処理 */
  protected void applyEnabled() {
    
  }
  
  public boolean isDisposed() {
    return disposed;
  }
  
  /**
   * ダイアログが閉じられるときの、子供の処理
   */
  public void dispose2() {
    // Marks this panel before its children, and reaches every descendant.
    disposed=true;
    for (BasePanel childPanel: childPanels) {
      childPanel.dispose2();
    }
  }

  public static class AbstractPanelDialog<P extends BasePanel> extends BaseDialog {

    protected P panel;

    public AbstractPanelDialog(Control parentControl, String title, P panel) {
      this(parentControl, DialogMode.PRIMARY_MODAL, title, panel);
    }
    
    public AbstractPanelDialog(Control parentControl, DialogMode modalFlag, String title, P panel) {
      this(parentControl, modalFlag, title, panel, true);
    }
    
    private HelpLauncher helpLauncher;
    
    public AbstractPanelDialog(Control parentControl, DialogMode modalFlag, String title, P panel, boolean resizable) {
      super(parentControl, title, modalFlag, resizable);
      this.panel = panel;
      // getHelp is overridable and its default reads panel, which is why panel is
      // assigned on the line before.
      helpLauncher = getHelp();
      Item leftItem;
      // With a launcher, the help button is joined with the left item. Without one, the left item
      // stands alone and may be null.
      if (helpLauncher != null) {
        leftItem = new Layouts.CompositeItemBuilder(
          new ButtonItem(null, "ヘルプ", "help"), getLeftItem(), null
        );
      } else {
        leftItem = getLeftItem();
      }
      // getLeftItem and getRightItem are called from this constructor, so a subclass override runs
      // before that subclass's own fields are initialized.
      new DialogBuilder().applyMarginLayout(
        contentArea, this, new MenuBarLayout(new Layouts.ColumnLayout(null, panel.getPanelItem(),
        new Layouts.CompositeItemBuilder(leftItem, getRightItem(), new ActionItem(new ButtonItem(null, "閉じる", "close")))
      )));
    }

    protected HelpLauncher getHelp() {
      return panel.getHelp();
    }
    
    public P getPanel() { return panel;}
    
    protected Item getLeftItem() { return null; };
    protected Item getRightItem() { return null; };
    
    public void loadContent(Session session) {
      // The panel tree is initialized against this dialog's shell, so panel code using getShell()
      // has a shell only after loadContent.
      panel.init(session, getShell());
      restoreBounds(session);
    }

    @Override
    public Object open(Session session) {
      loadContent(session);
      return null;
    }

    /** 閉じる直前に、パネルの入力を保存する */
    protected void saveInput() {
    }

    @Override
    protected void onBeforeClose() {
      saveInput();
      super.onBeforeClose();
    }
    
    @EventHandler
    public void close(SelectionEvent e) {
      close();
    }

    @EventHandler
    public void help(SelectionEvent e) {
      if (helpLauncher != null) helpLauncher.show();
    }
    
    @Override
    protected void onDisposed() {
      // Disposing the dialog is what marks the hosted panel tree as disposed, before the base
      // class finishes its own disposal.
      panel.dispose2();
      super.onDisposed();
    }
  }

  public static class PrimaryModalDialog<P extends BasePanel> extends AbstractPanelDialog<P> {

    public PrimaryModalDialog(Control parentControl, String title, P panel) {
      super(parentControl, DialogMode.PRIMARY_MODAL, title, panel);
    }
    
  }
  
  public static class PopupPanel<P extends BasePanel> extends AbstractPanelDialog<P> {

    public PopupPanel(Control parentControl, String title, P panel) {
      // Passes null as the DialogMode, while the other single-mode constructors default to
      // PRIMARY_MODAL.
      super(parentControl, null, title, panel);
    }
    
  }
  
  public static abstract class BaseErrorDialog<P extends BasePanel, I> extends BaseDialog {

    protected P panel;
    
    public BaseErrorDialog(Control parentControl, String title, P panel) {
      this(parentControl, DialogMode.PRIMARY_MODAL, title, panel);
    }
    
    public BaseErrorDialog(Control parentControl, DialogMode modalFlag, String title, P panel) {
      this(parentControl, modalFlag, title, panel, true);
    }
    
    private HelpLauncher helpLauncher;

    public BaseErrorDialog(Control parentControl, DialogMode modalFlag, String title, P panel, boolean resizable) {
      super(parentControl, title, modalFlag, resizable);
      this.panel = panel;
      // Unlike AbstractPanelDialog, help comes straight from the panel, with no overridable hook.
      helpLauncher = panel.getHelp();
      Item helpItem = null;
      if (helpLauncher != null) {
        helpItem = new ButtonItem(null, "ヘルプ", "help");
      }
      new DialogBuilder().applyMarginLayout(
        contentArea, this, new MenuBarLayout(new Layouts.ColumnLayout(null, panel.getPanelItem(),
        new Layouts.CompositeItemBuilder(helpItem, null, new ButtonItem(null, "閉じる", "close"))
      )));
    }
    
    @EventHandler
    public void help(SelectionEvent e) {
      if (helpLauncher == null) return;
      helpLauncher.show();
    }
    
    public void loadContent(Session session, I input) {
      panel.init(session, getShell());
      // Input is applied after init, so setInput can fill controls the panels have already set up.
      setInput(input);
      restoreBounds(session);
    }
    
    protected abstract void setInput(I input);
    
    @EventHandler
    public void close(SelectionEvent e) {
      close();
    }
    
    @Override
    protected void onDisposed() {
      panel.dispose2();
      super.onDisposed();
    }
  }
  
  /**
   * 結果出力ダイアログ用の抽象基本クラス
   * @param <O>
   */
  public static abstract class AbstractOutputDialog<P extends BasePanel, O> extends BaseDialog {

    protected P panel;

    public AbstractOutputDialog(Control parentControl, String title, P panel) {
      this(parentControl, DialogMode.PRIMARY_MODAL, title, panel);
    }
    
    private HelpLauncher helpLauncher;
    
    @Bound public Button okButton;
    
    public AbstractOutputDialog(Control parentControl, DialogMode modalFlag, String title, P panel) {
      this(parentControl, modalFlag, title, panel, true);
    }
    
    public AbstractOutputDialog(Control parentControl, DialogMode modalFlag, String title, P panel, boolean resizable) {
      super(parentControl, title, modalFlag, resizable);
      this.panel = panel;
      Item helpItem = null;
      helpLauncher = panel.getHelp();
      if (helpLauncher != null) {
        helpItem = new ButtonItem(null, "ヘルプ", "help");
      }
      new DialogBuilder().applyMarginLayout(
        contentArea, this, new MenuBarLayout(new Layouts.ColumnLayout(
          null, panel.getPanelItem(),
          new Layouts.CompositeItemBuilder(helpItem, null, 
            new ItemGroup(
              new ButtonItem("okButton", "ＯＫ", "ok"),
              new ButtonItem(null, "ｷｬﾝｾﾙ", "cancel")
            )
          )
        )
      ));
    }
    
    public P getPanel() {
      return panel;
    }
    
    @EventHandler
    public void help(SelectionEvent e) {
      if (helpLauncher == null) return;
      helpLauncher.show();
    }
    
    public O execute(Session session) {
      panel.init(session, getShell());
      restoreBounds(session);
      // Returns whatever output holds at this point: null after cancel or when nothing was chosen,
      // otherwise the value set by ok or finish.
      return output;
    }

    @Override
    public O open(Session session) {
      return execute(session);
    }

    protected O output;
    
    protected abstract O getOutput();
    
    @EventHandler
    public void ok(SelectionEvent e) {
      // A null from getOutput keeps the dialog open, so getOutput can refuse an incomplete entry
      // simply by returning null.
      output = getOutput();
      if (output == null) return;
      close();
    }
    
    @EventHandler
    public void cancel(SelectionEvent e) {
      // Cancel clears any earlier result, so the caller sees null.
      output = null;
      close();
    }
    
    /**
     * 結果を設定して終了する。
     */
    protected void finish(O result) {
      // Lets subclass code end the dialog with a result directly, without calling getOutput and
      // without its null check.
      output = result;
      close();
    }
    
    @Override
    protected void onDisposed() {
      panel.dispose2();
      super.onDisposed();
    }
  }
  
  /**
   * 入力を受け取り、出力を返す抽象ダイアログ
   *
   * @param <P>
   * @param <I>
   * @param <O>
   */  
  public static abstract class AbstractInputDialog<P extends BasePanel, I, O> extends BaseDialog {

    protected P panel;

    public AbstractInputDialog(Control parentControl, String title, P panel) {
      this(parentControl, DialogMode.PRIMARY_MODAL, title, panel);
    }
    
    private HelpLauncher helpLauncher;
    
    public AbstractInputDialog(Control parentControl, DialogMode modalFlag, String title, P panel) {
      this(parentControl, modalFlag, title, panel, true);
    }
    
    public AbstractInputDialog(Control parentControl, DialogMode modalFlag, String title, P panel, boolean resizable) {
      super(parentControl, title, modalFlag, resizable);
      this.panel = panel;
      Item helpItem = null;
      helpLauncher = panel.getHelp();
      if (helpLauncher != null) {
        helpItem = new ButtonItem(null, "ヘルプ", "help");
      }
      new DialogBuilder().applyMarginLayout(
        contentArea, this, new MenuBarLayout(new Layouts.ColumnLayout(
          null, panel.getPanelItem(),
          new Layouts.CompositeItemBuilder(helpItem, null, 
            new ItemGroup(
              new ButtonItem(null, "ＯＫ", "ok"),
              new ButtonItem(null, "ｷｬﾝｾﾙ", "cancel")
            )
          )
        )
      ));
    }
    
    @EventHandler
    public void help(SelectionEvent e) {
      if (helpLauncher != null)
        helpLauncher.show();
    }
    
    @Override
    public O open(Session session) {
      return execute(session);
    }

    public O execute(Session session) {
      // Same as executeWith with a null input, which is still passed to setInput.
      return executeWith(session, null);
    }
    
    /**
     * @param session セッション
     * @param input   入力
     */
    public O executeWith(Session session, I input) {
      panel.init(session, getShell());
      // setInput runs after the panel tree is initialized, so it can load the input into existing
      // controls.
      setInput(input);
      restoreBounds(session);
      return output;
    }
    
    /** 入力を設定する。 */
    protected void setInput(I value) {
      
    }
    
    protected O output;
    
    protected abstract O getOutput();
    
    @EventHandler
    public void ok(SelectionEvent e) {
      // As in the output dialog, returning null from getOutput turns OK into a no-op and the
      // dialog stays open.
      output = getOutput();
      if (output == null) return;
      close();
    }
    
    @EventHandler
    public void cancel(SelectionEvent e) {
      output = null;
      close();
    }
    
    @Override
    protected void onDisposed() {
      panel.dispose2();
      super.onDisposed();
    }
  }

  /**
   * 編集結果を出力として持つダイアログの抽象基本クラス
   */
  public static abstract class BaseEditorDialog<P extends BasePanel, T> extends AbstractInputDialog<P, T, T> {

    /**
     * Input and output share the type T, so an editor receives a T through executeWith and returns
     * a T from getOutput.
     */
    public BaseEditorDialog(Control parentControl, String title, P panel) {
      this(parentControl, DialogMode.PRIMARY_MODAL, title, panel);
    }

    public BaseEditorDialog(Control parentControl, DialogMode modalFlag, String title, P panel) {
      this(parentControl, modalFlag, title, panel, true);
    }

    public BaseEditorDialog(Control parentControl, DialogMode modalFlag, String title, P panel, boolean resizable) {
      super(parentControl, modalFlag, title, panel, resizable);
    }

    /** 入力を編集し、結果を返す。キャンセル時はnull */
    public T edit(Session session, T input) {
      return executeWith(session, input);
    }
  }
}
