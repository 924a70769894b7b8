/*
 * Edits a Log4jSetting, which holds basic setting lines, the classes to trace and whether terminal
 * logs are sent to the server. loadInput takes a TraceClassInput, shows the JavaClassTree as a
 * check tree, fills the basic text and builds trace-class entries from the setting. Checking tree
 * nodes, the class search dialog and the remove button then edit traceClassSet and its sorted copy
 * traceClassList, keeping the grid and the tree checks in step. saveSettings writes the text, the
 * list and the checkbox back into the same setting object. loadInput must run before the event
 * handlers, since they read the tree and the entry collections.
 */
package com.cm55.gs.swt.stockcheck;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.TextItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.SingleItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.log.Log4jSetting;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.TreeMenuBuilder;
import com.cm55.gs.swt.widget.CheckTree;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.JavaClassTree;
import com.cm55.util.JavaClassTree.ClassNode;
import com.cm55.util.JavaClassTree.Node;
import com.cm55.util.JavaClassTree.PackageNode;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TraceClassPanel extends BasePanel {

  /**
   * Pairs the class tree with the setting that TraceClassDialog passes to loadInput.
   */
  public static class TraceClassInput {

    private JavaClassTree classTree;

    private Log4jSetting setting;

    public TraceClassInput(JavaClassTree classTree, Log4jSetting setting) {
      this.classTree = classTree;
      this.setting = setting;
    }

  }

  public static class TraceClassDialog
      extends AbstractInputDialog<TraceClassPanel, TraceClassInput, Boolean> {

    public TraceClassDialog(Control c, String headline, TraceClassPanel panel) {
      super(c, headline, panel);
    }

    @Override
    protected void setInput(TraceClassInput input) {
      panel.loadInput(input);
    }

    @Override
    protected Boolean getOutput() {
      // Output is produced by writing the panel state into the setting that was given as input, so
      // reading the output also stores the edits.
      return panel.saveSettings();
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(TraceClassPanel.class);

  private JavaClassTree classTree;

  private Log4jSetting setting;

  /**
   * The display root of the check tree. After loadInput skips single-child package levels it may
   * sit below the class tree's real root, and the quick-select menu is built from it.
   */
  private JavaClassTree.Node treeRoot;

  /** サーバへのログ送信を選択可能とするか */
  private boolean serverSendable;

  @Bound
  public Button quickButton;

  /**
   * Built on the first use of the quick-select button and reused after that.
   */
  private TreeMenuBuilder<Node> quickSelector;

  @Bound
  public CheckTree customCheckTree;

  @Bound
  public TextItem basicText;

  @Bound
  public GridEvents traceGrid;

  @Bound
  public Label2 warnLabel;

  @Bound
  public Button searchButton;

  @Bound
  public Button removeButton;

  @Bound
  public Button sendServerCheck;

  /** 対象クラス設定 */
  private Set<TraceClassEntry> traceClassSet;

  /**
   * A sorted copy of traceClassSet in grid row order. Handlers that change the set also rebuild or
   * edit this list and reset the grid row count, so row indexes stay valid.
   */
  private List<TraceClassEntry> traceClassList;

  public TraceClassPanel(String message, boolean serverSendable) {
    this.serverSendable = serverSendable;

    // パッケージ、クラスのリスト
    Item navItem = new LabeledItem(null, "パッケージ・クラス",
        new Layouts.ColumnLayout(
            new SingleItem(
                new ButtonItem("quickButton", "選択", "menuSelection")
            ),
            new FieldItem("customCheckTree", CheckTree.class),
            null)
        );

    // 基本設定
    Item basicItem = new LabeledItem(null, "基本設定",
        new Layouts.ColumnLayout(null,
            new FieldItem("basicText", TextItem.class),
            new ActionItem( new ButtonItem(null, "デフォルトに戻す", "basicDefault") )
        ));

    // トレースクラス
    Item traceClassItem = new LabeledItem(null, "トレースクラス選択",
        new Layouts.ColumnLayout(null,
            new FieldItem("traceGrid", GridEvents.class),
            new Layouts.CompositeItemBuilder(null,
                new LabelItem("warnLabel", message),
                new ItemGroup(new Item[] {
                    new ButtonItem("searchButton", "クラス検索(&S)", "searchClass"),
                    new ButtonItem("removeButton", "クラス除去(&R)", "removeClass")})
            )));

    // サーバ送信
    Item serverItem = new LabeledItem(null, "サーバ送信",
        new ButtonItem2("sendServerCheck",
            "端末ログをサーバに送信する　（※注意※サーバログ表示を行うとサーバ機能不全に陥ることがあります）", null));

    Item servicesLayout = new Layouts.ColumnLayout(null,
        new GridItem(new Item[] {basicItem, traceClassItem}, new int[] {30, 70}),
        serverItem);

    // The navigation tree takes 30 percent of the width and the settings column 70. Inside that
    // column, basic settings and the trace-class grid split 30/70 above the server-send checkbox.
    panelItem = new FormItem(this, new HorizontalLayout(new Item[] {navItem, servicesLayout}, new int[] {30, 70}));
  }

  @Override
  protected void initialize() {
    customCheckTree.setContentProvider(new TraceClassContentProvider());
    customCheckTree.setLabelProvider(new TraceClassLabelProvider());
    customCheckTree.addListener(CheckTree.CheckEvent.class, this, "checkChanged");

    traceGrid.setRowSelect(true);
    traceGrid.setColumns(new Column[] {
        new TextColumn("クラス", null) {
          @Override
          protected String getText(int row) {
            return traceClassList.get(row).fqName;
          }
        },
        new TextColumn("状態", "状態状態") {
          @Override
          protected String getText(int row) {
            // A null node marks a saved class name that was not found in the current tree. Such
            // rows show the unknown status and cannot be located in the tree.
            if (traceClassList.get(row).node == null) {
              return "不明";
            }
            return "";
          }
        }});
    traceGrid.addListener(GridEvents.GridSelectionEvent.class, this, "traceSelection");

    warnLabel.setForeground(Colors.WARNING);

    removeButton.setEnabled(false);
  }

  // API ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final void reset() {

  }


  public void loadInput(TraceClassInput input) {

    classTree = input.classTree;
    setting = input.setting;

    treeRoot = classTree.getRoot();

    // 子が一つだけでクラスではない階層を読み飛ばす
    while ( treeRoot.getChildCount() == 1 && !(treeRoot.getChild(0) instanceof ClassNode) ) {
      treeRoot = treeRoot.getChild(0);
    }
    customCheckTree.setInput(treeRoot);

    StringBuilder sb = new StringBuilder();
    // Each basic line gets its own trailing newline, so the text area shows one setting per line;
    // saveSettings splits the text back into lines.
    for (String s : setting.basicStrings) {
      sb.append(s + "\n");
    }
    basicText.setText(sb.toString());

    // The loop below pairs nodes[i] with traceClasses[i], so it depends on nodes having the same
    // length and order as traceClasses. An entry whose node is null keeps only its saved name.
    Node[] nodes = classTree.findNodes(setting.traceClasses);
    traceClassSet = new HashSet<TraceClassEntry>();
    // Entries are equal by name only, so a name listed twice in the setting yields one entry. The
    // first one added is kept, because HashSet.add leaves an existing equal element in place.
    for (int i = 0; i < nodes.length; i++) {
      traceClassSet.add(new TraceClassEntry((ClassNode) nodes[i], setting.traceClasses[i]));
    }
    traceClassList = new ArrayList<>(traceClassSet);
    Collections.sort(traceClassList);
    traceGrid.setRowCount(traceClassList.size());

    // Only resolved nodes get a check mark in the tree; names missing from the tree still appear
    // in the grid.
    List<Node> checkedNodes = new ArrayList<>();
    for (Node node : nodes) {
      if (node != null) {
        checkedNodes.add(node);
      }
    }
    customCheckTree.setChecked(checkedNodes.toArray(new Node[0]), true);

    // When server sending is not allowed, the checkbox is disabled but still shows the saved
    // value.
    sendServerCheck.setEnabled(serverSendable);
    sendServerCheck.setSelection(setting.sendLogToServer);
  }

  // 設定変更 ///////////////////////////////////////////////////////////

  /**
   * TREEの設定が変更されたときに発生する
   *
   * @param event チェック
   */
  @EventHandler
  public void checkChanged(CheckTree.CheckEvent event) {
    Node node = (Node) event.element;

    // The recursion walks a package down to its classes, so checking a package adds or removes
    // every class beneath it, each under its dotted name.
    new Object() {
      void collect(Node node) {
        if (node instanceof JavaClassTree.PackageNode) {
          for (Node child : node.getChildren()) {
            collect(child);
          }
          return;
        }
        // Non-package nodes are cast to ClassNode. The new entry equals any existing entry with
        // the same dotted name, so unchecking also removes entries that were loaded from the
        // setting.
        TraceClassEntry traceClass = new TraceClassEntry((ClassNode) node);
        if (event.checked) {
          traceClassSet.add(traceClass);
        } else {
          traceClassSet.remove(traceClass);
        }
      }
    }.collect(node);
    traceClassList = new ArrayList<>(traceClassSet);
    Collections.sort(traceClassList);

    traceGrid.setRowCount(traceClassList.size());
    // The selection is cleared because row positions change after the list is rebuilt.
    traceGrid.setSelection(-1, -1);
  }

  /** クイック選択 */
  @EventHandler
  public void menuSelection(SelectionEvent event) {

    if (quickSelector == null) {
      // Mirrors the display tree into TreeNodeWrapper nodes recursively so the menu builder can
      // walk it.
      TreeNodeWrapper rootWrapper = new Object() {
        TreeNodeWrapper wrap(Node node) {
          TreeNodeWrapper result = new TreeNodeWrapper(node);
          for (Node child : node.getChildren()) {
            result.addChild(wrap(child));
          }
          return result;
        }
      }.wrap(treeRoot);

      // Only class nodes are accepted as menu picks, and every node is labelled with its short
      // name.
      ColumnSet handler = new ColumnSet(rootWrapper) {
        @Override
        public boolean accept(Object data) {
          return data instanceof ClassNode;
        }

        @Override
        public String label(Object data) {
          return ((Node) data).getName();
        }
      };

      quickSelector = new TreeMenuBuilder<>(getShell(), handler, true);
    }

    quickSelector.show(quickButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Node>() {

      @Override
      public void accept(Node selection) {
        // Picking a class only selects it in the check tree; it neither checks it nor changes the
        // trace list.
        customCheckTree.selectNodes(new Object[] {selection});
      }
    });
  }

  /** 基本設定をデフォルトに戻す */
  @EventHandler
  public void basicDefault(SelectionEvent event) {
    StringBuilder sb = new StringBuilder();
    // Only the text area is replaced with the defaults; the setting itself changes only in
    // saveSettings.
    for (String s : setting.getDefaultStrings()) {
      sb.append(s + "\n");
    }
    basicText.setText(sb.toString());
  }

  /** TRACEクラスの選択 */
  @EventHandler
  public void traceSelection(GridEvents.GridSelectionEvent event) {
    // 削除ボタンの有効化
    removeButton.setEnabled(event.row >= 0);
    if (event.row < 0) {
      return;
    }

    TraceClassEntry traceClass = traceClassList.get(event.row);
    // An entry without a resolved node has nothing to select in the tree, so the handler stops
    // after enabling the remove button.
    if (traceClass.node == null) {
      return;
    }

    customCheckTree.selectNode(traceClass.node);

  }

  /** TRACEクラスの検索/追加 */
  @EventHandler
  public void searchClass(SelectionEvent e) {
    // Opens the class search dialog over the same class tree; null means the search was cancelled.
    ClassNode classNode = new ClassSearchPanel.ClassSearchDialog(getShell()).show(session, classTree);
    if (classNode == null) {
      return;
    }

    TraceClassEntry traceClass = new TraceClassEntry(classNode);
    // A class that is already listed is not added again. In both cases the grid ends up selecting
    // its row, which indexOf finds by name.
    if (!traceClassSet.contains(traceClass)) {
      traceClassSet.add(traceClass);
      traceClassList.add(traceClass);
      Collections.sort(traceClassList);
      traceGrid.setRowCount(traceClassList.size());
      customCheckTree.setNodeChecked(traceClass.node, true);
    }

    traceGrid.setSelection(traceClassList.indexOf(traceClass), 0);
  }

  /** TRACEクラスの除去 */
  @EventHandler
  public void removeClass(SelectionEvent e) {
    // 選択行を得る
    int row = traceGrid.getSelectedRow();
    if (row < 0) {
      return;
    }

    TraceClassEntry traceClass = traceClassList.remove(row);
    traceClassSet.remove(traceClass);
    if (traceClass.node != null) {
      customCheckTree.setNodeChecked(traceClass.node, false);
    }
    traceGrid.setRowCount(traceClassList.size());
    // After a removal the same index points to the next entry; it steps back one only when the
    // last row was removed. For example, removing row 2 of 3 leaves size 2, so the row becomes 1.
    // Removing the only row gives -1, which also disables the remove button.
    row = row >= traceClassList.size() ? row - 1 : row;
    traceGrid.setSelection(row, 0);
    removeButton.setEnabled(row >= 0);
  }

  public Boolean saveSettings() {
    setting.basicStrings = StringUtil.splitLines( basicText.getText(), true );

    // Listのクラスを文字列にする
    setting.traceClasses = new Converter<TraceClassEntry, String>(String.class) {
      @Override
      public String convert(TraceClassEntry tc) {
        return tc.fqName;
      }
    }.convertArray(traceClassList);

    setting.sendLogToServer = sendServerCheck.getSelection();
    return true;
  }

  /** ツリーのコンテントプロバイダ */
  public class TraceClassContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getChildren(Object parentElement) {
      Node parent = (Node) parentElement;
      // Only package nodes supply children; any other node is a leaf, matching hasChildren.
      if (parent instanceof PackageNode) {
        return ((PackageNode) parent).getChildren().toArray();
      }
      return new Node[0];
    }

    @Override
    public Object getParent(Object element) {
      Node node = (Node) element;
      return node.getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
      Node node = (Node) element;
      if (node instanceof PackageNode) {
        if (((PackageNode) node).getChildCount() > 0) {
          return true;
        }
        return false;
      }
      return false; // ClassNode
    }

    @Override
    public Object[] getElements(Object inputElement) {
      // The top-level elements are the input's children, so treeRoot itself is not shown as a row.
      return getChildren(inputElement);
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public void dispose() {}

  }


  /**
   * Package nodes get the package icon and every other element gets the class icon. The text is
   * the node's short name, or an empty string for null.
   */
  public class TraceClassLabelProvider extends LabelProvider {

    @Override
    public Image getImage(Object element) {
      if (element instanceof PackageNode) {
        return Icons.packageIcon;
      }
      return Icons.classIcon;
    }

    @Override
    public String getText(Object element) {
      if (element == null) {
        return "";
      }
      Node node = (Node) element;
      return node.getName();
    }
  }

  /**
   * Equality, hash and ordering use only fqName, so entries with the same dotted name are
   * interchangeable in the set, and sorting orders them by String.compareTo. node may be null when
   * the name came from the setting and was not found in the tree.
   */
  private class TraceClassEntry implements Comparable<TraceClassEntry> {

    private TraceClassEntry(ClassNode node) {
      this.node = node;
      fqName = node.getDottedName();
    }

    /**
     * Keeps the name given in the setting, which allows a null node to be stored for classes that
     * are not in the tree.
     */
    private TraceClassEntry(ClassNode node, String fq) {
      fqName = fq;
      this.node = node;
    }

    private String fqName;

    private JavaClassTree.ClassNode node;

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof TraceClassEntry)) {
        return false;
      }
      TraceClassEntry that = (TraceClassEntry) o;
      return fqName.equals(that.fqName);
    }

    @Override
    public int hashCode() {
      return fqName.hashCode();
    }

    @Override
    public int compareTo(TraceClassEntry that) {
      return fqName.compareTo(that.fqName);
    }

    @Override
    public String toString() {
      return fqName;
    }
  }


}
