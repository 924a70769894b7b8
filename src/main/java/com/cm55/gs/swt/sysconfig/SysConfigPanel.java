/*
 * Lets the user switch system functions on and off. A check tree shows the FunctionNode tree
 * loaded from SysConfig, and a text area shows the description of the one selected node. The
 * edited configuration is written back when the save dialog asks for its output. Check events
 * write straight into the nodes, while the all-on and all-off buttons change the root and then
 * push every node's state back to the tree through reset. initialize must run before any handler,
 * because it loads sysConfig and registers the listeners.
 */
package com.cm55.gs.swt.sysconfig;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.TextItem;
import com.cm55.gs.SysConfig;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.widget.CheckTree;
import com.cm55.gs.swt.widget.CheckTree.CheckEvent;
import com.cm55.gs.swt.viewer.TreeViewerPanel.TreeSelectionChanged;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * システム構成の編集パネル
 */
public class SysConfigPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(SysConfigPanel.class);
 
  /** システム構成 */
  private SysConfig sysConfig;
  
  /** チェック・ツリー */
  @Bound public CheckTree customCheckTree;
  
  /** 詳細表示領域 */
  @Bound public TextItem descArea;
  
  @Override protected HelpLauncher getHelp() { return new HelpLauncher("window/setting/SysConfig.html"); };

  public SysConfigPanel() {
    Item checkItem = new LabeledItem(null, "有効・無効設定", new ColumnLayout(null, 
      new FieldItem("customCheckTree", CheckTree.class),
      new CompositeItemBuilder(null, null, new ItemGroup(new Item[] {
        new ButtonItem(null, "全てON", "allOn"),
        new ButtonItem(null, "全てOFF", "allOff")
      }))
    )); 
    Item descItem = new LabeledItem(null, "詳細", new FieldItem("descArea", TextItem.class));
    panelItem = new FormItem(this, new HorizontalLayout(new Item[] {checkItem, descItem}, new int [] {50, 50}));
  }
  
  @Override protected void initialize() {
    // FunctionNodeをコンテンツとするContentProviderを設定
    customCheckTree.setContentProvider(new NodeContentProvider());
    customCheckTree.setLabelProvider(new NodeLabelProvider());
    // Tree にリスナを追加
    customCheckTree.addListener(CheckEvent.class,                  this, "checkChanged");
    customCheckTree.addListener(TreeSelectionChanged.class, this, "selectionChanged");
    // SysConfigをロード
    sysConfig = DbUtil.getInstance(session, SysConfig.class, true);
    
    // The root is the tree input, and getElements returns its children, so the root node itself
    // never appears as a row.
    customCheckTree.setInput(sysConfig.getRoot());
    // The initial checks come only from getEnabledLeaves; reset later sets the check on every
    // node, inner ones included.
    customCheckTree.setChecked(sysConfig.getRoot().getEnabledLeaves(), true);
    customCheckTree.expandAll();
    // The area is used only to display descriptions.
    descArea.setEnabled(false);
    descArea.setEditable(false);
    
    if (logger.isTraceEnabled()) sysConfig.dumpTree(logger);
  }

  /** チェック状態が変化した場合 */
  @EventHandler public void checkChanged(CheckEvent e) {
    if (logger.isTraceEnabled()) logger.trace("checkChanged "  + e);
    SysConfig.FunctionNode node = (SysConfig.FunctionNode)e.element;
    // Only the clicked node's enabled flag changes; the other checks in the tree are not refreshed
    // here.
    node.setEnabled(e.checked);
  }

  /** 選択状態が変化した場合 */
  @EventHandler public void selectionChanged(TreeSelectionChanged e) {
    if (logger.isTraceEnabled()) {
      logger.trace("selectionChanged " + e + ", " + customCheckTree.getSelectedElements());
    }
    Object [] selections = customCheckTree.getSelectedElements();
    // With zero or several nodes selected, the description is blanked.
    if (selections.length == 1) {
      SysConfig.FunctionNode node = (SysConfig.FunctionNode)selections[0];
      descArea.setText(node.function.desc);
    } else {
      descArea.setText("");
    }
  }
  
  /** ラベルプロバイダ */
  public class NodeLabelProvider extends LabelProvider {
    @Override public String getText(Object element) {
      // A null element gives an empty label instead of failing the cast.
      if (element == null) return "";
      SysConfig.FunctionNode node = (SysConfig.FunctionNode)element;
      return node.getTitle();
    }
  }
  
  /** コンテントプロバイダ */
  public class NodeContentProvider implements ITreeContentProvider {
  
    @Override public Object[] getChildren(Object parentElement) {
      SysConfig.FunctionNode parent = (SysConfig.FunctionNode)parentElement;
      return parent.getChildren();
    }

    @Override public Object getParent(Object element) {
      SysConfig.FunctionNode node = (SysConfig.FunctionNode)element;
      return node.getParent();
    }

    @Override public boolean hasChildren(Object element) {
      SysConfig.FunctionNode node = (SysConfig.FunctionNode)element;
      if (node.getChildren().length > 0) return true;
      return false;
    }

    @Override public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    @Override public void dispose() {
    }

    @Override public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
    
  }

  /**
   * 全てONする場合
   */
  @EventHandler public void allOn(SelectionEvent e) {
    // Only the root is set here; reset then reads getEnabled from every node, so the tree reflects
    // whatever this call changed below the root.
    sysConfig.getRoot().setEnabled(true);
    reset();
  }
  
  /**
   * 全てOFFする場合
   */
  @EventHandler public void allOff(SelectionEvent e) {
    sysConfig.getRoot().setEnabled(false);
    reset();
  }
  
  /**
   * 全ての要素の設定値を、画面を整合する
   */
  private void reset() {
    // The anonymous object exists only to hold a recursive helper, which walks the tree
    // depth-first from the root and sets each node's check from getEnabled.
    new Object() {
      private void applyCheckState(SysConfig.FunctionNode node) {
        customCheckTree.setNodeChecked(node, node.getEnabled());
        for (SysConfig.FunctionNode child: node.getChildren()) {
          applyCheckState(child);
        }
      }
    }.applyCheckState(sysConfig.getRoot());
  }
  
  /**
   * 入力完了時に、入力されたシステム構成をセーブする
   */
  public Boolean saveSysConfig() {
    // Returns true once setInstance succeeds, and returns null after printing the stack trace when
    // anything in this block throws.
    try {
      if (logger.isTraceEnabled()) {
        logger.trace("writing ...");
        sysConfig.dumpTree(logger);
      }
      DbUtil.setInstance(session, sysConfig);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
  
  /**
   * セーブ用の入力ダイアログ
   */
  public static class SysConfigSaveTask extends AbstractOutputDialog<SysConfigPanel, Boolean> {
    public SysConfigSaveTask(Control control) {
      super(control, "システム構成", new SysConfigPanel());
    }
    @Override protected Boolean getOutput() { return panel.saveSysConfig(); }
  }

}
