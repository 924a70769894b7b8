/*
 * Builds the editor panel for a custom main-tab layout as two trees side by side. The left tree
 * lists the database's functions; the right tree holds groups (FuncGroup) whose children are slots
 * (GroupElement). showMainTab loads a MainTab into the right tree and getMainTab rebuilds one by
 * walking that tree, so the right tree is the only working copy of the edit. Drags from the left
 * copy cloned slots into the right tree, and drags inside the right tree move slots or groups;
 * DropTargetProvider picks one of three DropPolicy objects for each drag. Context-menu actions and
 * the XML dialog change the same tree. showMainTab attaches the menu built in initialize, so it
 * relies on initialize having run first.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.GroupElement;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.drag.DragContext;
import com.cm55.gs.swt.export2.ObjectTreeDropPanel;
import com.cm55.gs.swt.export2.ObjectTreeDropPanel.DropPolicy;
import com.cm55.gs.swt.export2.ObjectTreeDropPanel.TreeItemMouseAdapter;
import com.cm55.gs.swt.export2.ObjectTreePanel;
import com.cm55.gs.swt.menu.ActionContextMenu;
import com.cm55.gs.swt.menu.ControlPlacer;
import com.cm55.gs.term.swt.main.TextInputPanel.EditableTextPanel;
import com.cm55.gs.term.swt.main.TextInputPanel.TextInputValue;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.events.SelectionEvent;

/**
 * メインレイアウトエディタ。
 */
public class CustomLayoutEditor extends BasePanel {

  @Override
  protected HelpLauncher getHelp() {
    // The help page is resolved from this relative path plus anchor.
    return new HelpLauncher("window/custom/index.html#New");
  }

  /** ロガー */
  private static final Logger LOG = LoggerFactory.getLogger(CustomLayoutEditor.class);

  /** コンテキスト */
  private TabContext context;

  /**
   * Its name matches the FieldItem id "titleText" declared in the constructor layout. loadTree
   * writes the loaded title into it, and buildMainTab reads it back.
   */
  @Bound
  public CategoryNameInput titleText;
  /** 元画面 */
  private ObjectTreePanel sourcePanel;

  /** 先画面 */
  private ObjectTreeDropPanel destPanel;

  /**
   * Built once in initialize and attached to the right tree on every showMainTab call.
   */
  private ControlPlacer actionSet;

  /**
   * コンストラクタ
   * @param context コンテキスト
   */
  public CustomLayoutEditor(TabContext context) {
    this.context = context;    
    addChildren(sourcePanel = new ObjectTreePanel());
    // The right pane is a DropTargetProvider, so every drop on it is routed through getDropPolicy.
    addChildren(destPanel = new DropTargetProvider());

    Item sourceItem = new LabeledItem(null, "ソース", sourcePanel.getPanelItem());

    // The right pane is a column of three parts: the name row, the right tree, and a button whose
    // "editXML" argument matches the handler method editXML.
    Item destItem = new LabeledItem(
      null, "設定",
      new Layouts.ColumnLayout(
        new Layouts.CompositeItemBuilder(
          new LabelItem(null, "名称："),
          new FieldItem("titleText", CategoryNameInput.class),
          null
        ),
        destPanel.getPanelItem(),
        new ItemContainer.ActionItem(new ButtonItem(null, "XML編集", "editXML"))
      ));

    // The two panes share the width equally, 50 to 50.
    panelItem = new FormItem(
      this, new HorizontalLayout(new Item[] {sourceItem, destItem}, new int[] {50, 50}));
  }

  @Override
  protected void initialize() {

    // 元画面のTreeData
    ColumnSet objectTree = new ColumnSet(context.database) {
      // Any String object returns false and every other object returns true.
      public boolean accept(Object object) {
        return !(object instanceof String);
      }

      public String label(Object object) {
        if (object instanceof String) return (String)object;
        // Every non-String node in this tree is cast to GroupElement, so the database tree must
        // hold only Strings and GroupElements.
        GroupElement slot = (GroupElement)object;
        return slot.getDetailedTitle();
      }
    };

    sourcePanel.setObjectTree(objectTree);
    // Trace-only dump to standard output, one extra space of indent per depth. It prints only
    // String and FuncHolder nodes; other nodes are skipped but their children are still walked.
    if (LOG.isTraceEnabled()) {
      TreeNodeWrapper node = objectTree.getRoot();
      new Object() {
        void dump(String indent, TreeNodeWrapper node) {
          Object o = node.getObject();
          String s = null;
          if (o instanceof String) s = o.toString();
          else if (o instanceof FuncHolder) s = ((FuncHolder)o).getTitle();
          if (s != null) System.out.println(indent + s);
          for (TreeNodeWrapper child : node.children()) {
            dump(indent + " ", child);
          }
        }
      }.dump("", node);
    }

    
    // The slot actions come first, then a separator, then the group actions.
    actionSet = new ActionContextMenu(new Object[] {
        /* 機能操作 */
        new RenameSlotAction(),
        new DeleteSlotAction(), new Separator(),
        /* グループ操作 */
        new NewGroupAction(),
        new RenameGroupAction(),
        new DeleteGroupAction() 
      }
    );

  }

  /**
   * メインエディタを表示する
   */
  public void showMainTab(MainTab mainTab) {
    if (LOG.isTraceEnabled()) LOG.trace("setInput ...\n" + mainTab);

    // Attaches the menu before the tree is filled, so right-clicks work as soon as the tree
    // appears.
    destPanel.attachMenu(actionSet);

    loadTree(mainTab);
  }

  /**
   * Replaces the right tree with a fresh one, which discards any unsaved edits. A null mainTab
   * gives an empty root and leaves the title field as it was.
   */
  private void loadTree(MainTab mainTab) {
    // 先画面のTreeData
    TreeNodeWrapper root = new TreeNodeWrapper("ルート");
    if (mainTab != null) {
      // 与えられたMainTabからツリーを構築
      titleText.setText(mainTab.getTitle());
      // The root gets one node per group, and each group node gets one node per slot. That
      // two-level shape is what buildMainTab later expects.
      for (FuncGroup tabGroup : mainTab.getGroups()) {
        // 大分類ノード
        TreeNodeWrapper groupNode = new TreeNodeWrapper(tabGroup);
        root.addChild(groupNode);
        for (GroupElement groupElement : tabGroup.getSlots()) {
          TreeNodeWrapper slotNode = new TreeNodeWrapper(groupElement);
          groupNode.addChild(slotNode);
        }
      }
    }

    // 先画面のTree列モデル
    ColumnSet handler = new ColumnSet(root) {
      @Override
      public boolean accept(Object object) {
        return !(object instanceof String);
      }

      @Override
      public String label(Object object) {
        if (object instanceof String) return (String)object;

        if (object instanceof FuncGroup) return ((FuncGroup)object).getTitle();

        GroupElement slot = (GroupElement)object;
        return slot.getDetailedTitle();
      }
    };
    // Trace-only dump that prints every node's label, including the String root, indented by
    // depth.
    if (LOG.isTraceEnabled()) {
      new Object() {
        void dump(String indent, TreeNodeWrapper node) {
          System.out.println(indent + handler.label(node.getObject()));
          for (int i = 0; i < node.getChildCount(); i++) {
            dump(indent + " ", node.getChild(i));
          }
        }
      }.dump("", root);
    }
    destPanel.setObjectTree(handler);
  }


  /** XML編集 */
  @EventHandler
  public void editXML(SelectionEvent e) {
    // checkText runs on the typed text and parses it as a MainTab only to validate it. On a parse
    // failure it sets errorMessage, and the parse result is thrown away.
    String text =
      new EditableTextPanel(getShell(), "XML編集") {

        @Override
        @EventHandler
        public void checkText(TextInputValue e) {
          try {
            MainTab.parse(e.text);
          }
          catch (Exception ex) {
            e.errorMessage = "XMLエラー：" + ex.getMessage();
          }
        }

      }.edit(session, dumpXml());

    // A null result is taken as "no change", and the tree stays untouched.
    if (text == null) return;

    try {
      // The text is parsed a second time to get the object. A failure here is ignored, and the
      // current tree is kept.
      MainTab mainTab = MainTab.parse(text);
      loadTree(mainTab);
    }
    catch (Exception e1) {
      return;
    }
  }
  
  /**
   * Builds the result from the right tree as it stands now, including every drag and rename made
   * since loading.
   */
  public MainTab getMainTab() {
    MainTab mainTab = buildMainTab();
    if (LOG.isTraceEnabled()) LOG.trace("getOutput ... \n" + mainTab.toString());
    return mainTab;
  }

  /** メインタブをXML出力する */
  private String dumpXml() {
    // The XML shown in the dialog comes from the live tree, not from the MainTab passed to
    // showMainTab.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    buildMainTab().output(pw, 0);
    pw.close();
    return sw.toString();
  }
  
  /** メインタブをビルドする */
  private MainTab buildMainTab() {
    // Walks exactly two levels: root children are cast to FuncGroup and their children to
    // GroupElement, and deeper nodes are ignored. For example, groups A with two slots and B with
    // none give a MainTab with two groups, B empty.
    ColumnSet handler = destPanel.getObjectTree();
    TreeNodeWrapper root = handler.getRoot();
    List<FuncGroup> tabGroups = new ArrayList<>();
    for (TreeNodeWrapper groupNode: root.children()) {
      List<GroupElement> groupSlots = new ArrayList<>();
      for (TreeNodeWrapper slotNode : groupNode.children()) {
        groupSlots.add((GroupElement)slotNode.getObject());
      }
      String title = ((FuncGroup)groupNode.getObject()).getTitle();
      tabGroups.add(new FuncGroup(title, groupSlots.toArray(new GroupElement[0])));
    }

    // The empty string passed to the constructor is replaced at once by setTitle with the name
    // field's text.
    MainTab mainTab = new MainTab("", tabGroups.toArray(new FuncGroup[0]));
    mainTab.setTitle(titleText.getText());
    return mainTab;
  }
  

  /**
   * Connects the dialog to this panel: setInput loads the tree and getOutput reads it back.
   */
  public static class EditorFactory extends BasePanel.BaseEditorDialog<CustomLayoutEditor, MainTab> {
    public EditorFactory(TabContext context) {
      super(context.shell, "カスタムレイアウト編集", new CustomLayoutEditor(context));
    }
    @Override protected void setInput(MainTab mainTab) {
      panel.showMainTab(mainTab);
    }
    @Override protected MainTab getOutput() {
      return panel.getMainTab();
    }
  }


  private class DropTargetProvider extends ObjectTreeDropPanel {

    @Override
    protected DropPolicy getDropPolicy() {

      // The drag source and data come from DragContext, which holds them for the drag in progress.
      ObjectTreePanel dragSource = (ObjectTreePanel)DragContext.source();
      TreeNodeWrapper[] dragData = (TreeNodeWrapper[])DragContext.getData();

      if (LOG.isTraceEnabled())
        LOG.trace("getSubDropTarget " + dragSource + ", " + dragData.length);

      // Returning null gives no policy, so nothing can be dropped.
      if (dragData.length == 0) { return null; }

      // Only the first dragged node is inspected, so a mixed selection is judged by its first
      // item. From the left tree, only slots may be dropped, and they are copied.
      if (dragSource == sourcePanel) {
        if (LOG.isTraceEnabled())
          LOG.trace("from sourcePanel " + dragData[0].getObject().getClass());
        if (!(dragData[0].getObject() instanceof GroupElement)) { return null; }
        return copyToGroupTarget;
      }
      else if (dragSource == destPanel) {
        if (LOG.isTraceEnabled())
          LOG.trace("from destPanel " + dragData[0].getObject().getClass());
        // Within the right tree, a slot drag uses the slot-move rules and a group drag uses the
        // group-move rules. Any other first object gets no policy.
        if (dragData[0].getObject() instanceof GroupElement) {
          return moveSlotTarget;
        }
        else if (dragData[0].getObject() instanceof FuncGroup) {
          return moveGroupTarget;
        }
      }
      return null;
    }

  }

  // 位置コード 1:前に挿入、2:後に挿入、3:子として追加、4:ドロップ不可
  private DropPolicy copyToGroupTarget = new DropPolicy() {
    // canDrop stores the target object and getLocation stores the chosen code, and acceptDrop
    // reads that code. The three calls must come in that order for the same drag.
    private TreeNodeWrapper lastTarget;
    private Object targetObject;
    private int location;

    @Override
    public int mapOperation(int detail) {
      // Returns operation code 2 whatever detail is passed.
      return 2;
    }

    @Override
    public boolean canDrop(TreeNodeWrapper targetNode) {
      if (LOG.isTraceEnabled()) LOG.trace("copyGroupSlotTarget.canDrop " + targetNode);

      lastTarget = targetNode;
      targetObject = null;
      // A null node, or a node without an object, refuses the drop.
      if (targetNode == null || targetNode.getObject() == null) { return false; }
      targetObject = targetNode.getObject();
      if (targetObject instanceof FuncGroup) { return true; }
      if (targetObject instanceof GroupElement) { return true; }
      return false;
    }

    @Override
    public int getLocation(TreeNodeWrapper targetNode, int position) {
      if (LOG.isTraceEnabled())
        LOG.trace("copyGroupSlotTarget.determineLocation " + targetNode + ", " + position);
      // On a group, any non-zero position gives code 3, which adds the nodes as its children. On a
      // slot, position 1 gives 1 (before) and position 2 gives 2 (after), and everything else
      // gives 4 (no drop).
      if (targetObject instanceof FuncGroup && position != 0) {
        location = 3;
        return 3;
      }
      if (targetObject instanceof GroupElement) {
        switch (position) {
        case 0:
          location = 4;
          return 4;
        case 1:
          location = 1;
          return 1;
        case 2:
          location = 2;
          return 2;
        }
      }
      location = 4;
      return 4;
    }

    @Override
    public boolean acceptDrop(TreeNodeWrapper targetNode) {
      if (LOG.isTraceEnabled()) LOG.trace("performDrop");
      switch (location) {
      case 1:
      case 2:
      case 3: {
        TreeNodeWrapper[] dragData = (TreeNodeWrapper[])DragContext.getData();
        // Each dragged slot is cloned into a new node, so the right tree never shares objects with
        // the left tree. Renaming a copy therefore leaves the source untouched.
        TreeNodeWrapper[] newNodes = new Converter<TreeNodeWrapper, TreeNodeWrapper>(
            TreeNodeWrapper.class) {
          @Override
          public TreeNodeWrapper convert(TreeNodeWrapper sourceNode) {
            GroupElement groupSlot = (GroupElement)sourceNode.getObject();
            return new TreeNodeWrapper((GroupElement)groupSlot.clone());
          }
        }.toTypedArray(dragData);

        // A drop on a group appends the copies at the end of its children.
        if (location == 3) {
          for (TreeNodeWrapper newNode : newNodes) {
            targetNode.addChild(newNode);
          }
          destPanel.refreshNode(targetNode);
          destPanel.setSelectedNodes(newNodes);
          return true;
        }

        TreeNodeWrapper parentNode = targetNode.getParent();
        int index = parentNode.indexOfChild(targetNode);
        assert (index >= 0);

        // "After" moves the insertion point one step. For example, a target at index 3 with code 2
        // inserts the copies at 4, 5 and so on, which keeps them in drag order.
        if (location == 2) index++;

        for (TreeNodeWrapper newNode : newNodes) {
          parentNode.insertChild(index++, newNode);
        }

        destPanel.refreshNode(parentNode);
        destPanel.setSelectedNodes(newNodes);
        return true;
      }
      }
      return false;
    }
  };

  /**
   * Moves slots already in the right tree. It uses the same location codes as the copy policy, but
   * it moves the dragged nodes instead of cloning them.
   */
  private DropPolicy moveSlotTarget = new DropPolicy() {
    private TreeNodeWrapper lastTarget;
    private Object targetObject;
    private int location;

    @Override
    public int mapOperation(int detail) {
      return 2;
    }

    @Override
    public boolean canDrop(TreeNodeWrapper targetNode) {
      if (LOG.isTraceEnabled()) LOG.trace("canDrop " + targetNode);

      lastTarget = targetNode;
      targetObject = null;
      // A node whose object is null also ends up refused, because instanceof fails on null.
      if (targetNode == null) { return false; }
      targetObject = targetNode.getObject();
      if (targetObject instanceof FuncGroup) { return true; }
      if (targetObject instanceof GroupElement) { return true; }
      return false;
    }

    @Override
    public int getLocation(TreeNodeWrapper targetNode, int position) {
      if (LOG.isTraceEnabled()) LOG.trace("determineLocation " + targetNode + ", " + position);
      if (targetObject instanceof FuncGroup && position != 0) {
        location = 3;
        return 3;
      }
      if (targetObject instanceof GroupElement) {
        switch (position) {
        case 0:
          location = 4;
          return 4;
        case 1:
          location = 1;
          return 1;
        case 2:
          location = 2;
          return 2;
        }
      }
      location = 4;
      return 4;
    }

    @Override
    public boolean acceptDrop(TreeNodeWrapper destNode) {
      if (LOG.isTraceEnabled()) LOG.trace("performDrop");
      switch (location) {
      case 1:
      case 2:
      case 3: {
        // 先のノードの位置、場所
        TreeNodeWrapper destParent = destNode.getParent();
        int destIndex = destParent.indexOfChild(destNode);
        assert (destIndex >= 0);
        // 移動元ノード列
        TreeNodeWrapper[] moveNodes = (TreeNodeWrapper[])DragContext.getData();
        // 移動元親ノード集合
        Set<TreeNodeWrapper> removedParentSet = new HashSet<>();
        // 親からノードを削除
        for (TreeNodeWrapper moveNode : moveNodes) {
          TreeNodeWrapper movedFrom = moveNode.getParent();
          removedParentSet.add(movedFrom);
          // Removing an earlier sibling shifts the target left. For example, with the target at
          // index 4 and a moved sibling at index 1, the target index becomes 3.
          if (movedFrom == destParent && destParent.indexOfChild(moveNode) < destIndex) destIndex--;
          moveNode.removeFromParent();
        }

        // A drop on a group moves the slots to the end of that group's children.
        if (location == 3) {
          // 直下域にドロップした場合。先のノードに子として追加
          for (TreeNodeWrapper newNode : moveNodes) {
            destNode.addChild(newNode);
          }
          // リフレッシュ
          for (TreeNodeWrapper parent : removedParentSet) {
            // Each former parent is refreshed once, because the set removes duplicates.
            destPanel.refreshNode(parent);
          }
          destPanel.refreshNode(destNode);
          destPanel.setSelectedNodes(moveNodes);
          return true;
        }

        if (location == 2) destIndex++;
        // The clamp keeps the insert index within the child count after the removals.
        destIndex = Math.min(destIndex, destParent.getChildCount());
        // 移動
        for (TreeNodeWrapper newNode : moveNodes) {
          destParent.insertChild(destIndex++, newNode);
        }
        // リフレッシュ
        for (TreeNodeWrapper parent : removedParentSet) {
          destPanel.refreshNode(parent);
        }
        destPanel.refreshNode(destParent);
        destPanel.setSelectedNodes(moveNodes);
        return true;
      }
      }
      return false;
    }
  };

  /**
   * Moves groups and accepts only group targets. It never yields code 3, so a group cannot become
   * a child of another group and the tree stays two levels deep.
   */
  private DropPolicy moveGroupTarget = new DropPolicy() {
    private TreeNodeWrapper lastTarget;
    private Object targetObject;
    private int location;

    @Override
    public int mapOperation(int detail) {
      return 2;
    }

    @Override
    public boolean canDrop(TreeNodeWrapper targetNode) {
      if (LOG.isTraceEnabled()) LOG.trace("canDrop " + targetNode);

      lastTarget = targetNode;
      targetObject = null;
      if (targetNode == null) { return false; }
      targetObject = targetNode.getObject();
      if (targetObject instanceof FuncGroup) { return true; }
      return false;
    }

    @Override
    public int getLocation(TreeNodeWrapper targetNode, int position) {
      if (LOG.isTraceEnabled()) LOG.trace("determineLocation " + targetNode + ", " + position);
      // Position 1 gives "before", position 2 gives "after", and 0 or any other value refuses the
      // drop.
      if (targetObject instanceof FuncGroup) {
        switch (position) {
        case 0:
          location = 4;
          return 4;
        case 1:
          location = 1;
          return 1;
        case 2:
          location = 2;
          return 2;
        }
      }
      location = 4;
      return 4;
    }


    @Override
    public boolean acceptDrop(TreeNodeWrapper destNode) {
      if (LOG.isTraceEnabled()) LOG.trace("performDrop");
      switch (location) {
      case 1:
      case 2: {
        // 先のノードの位置、場所
        TreeNodeWrapper destParent = destNode.getParent();
        int destIndex = destParent.indexOfChild(destNode);
        assert (destIndex >= 0);
        // 移動元ノード列
        TreeNodeWrapper[] moveNodes = (TreeNodeWrapper[])DragContext.getData();
        // 移動元親ノード集合
        Set<TreeNodeWrapper> removedParentSet = new HashSet<>();
        // 親からノードを削除
        for (TreeNodeWrapper moveNode : moveNodes) {
          TreeNodeWrapper movedFrom = moveNode.getParent();
          removedParentSet.add(movedFrom);
          // Works the same as the slot move: each moved sibling that sat before the target shifts
          // the insertion index down by one.
          if (movedFrom == destParent && destParent.indexOfChild(moveNode) < destIndex) destIndex--;
          moveNode.removeFromParent();
        }
        if (location == 2) destIndex++;
        destIndex = Math.min(destParent.getChildCount(), destIndex);
        // 移動
        for (TreeNodeWrapper newNode : moveNodes) {
          destParent.insertChild(destIndex++, newNode);
        }
        // リフレッシュ
        for (TreeNodeWrapper removedParent : removedParentSet) {
          destPanel.refreshNode(removedParent);
        }
        destPanel.refreshNode(destParent);
        destPanel.setSelectedNodes(moveNodes);
        return true;
      }
      }
      return false;
    }

  };

  /**
   * Base for the group actions. updateEnabled caches the clicked group in selectedGroup, and run
   * in the subclasses relies on that cache.
   */
  private class GroupAction extends TreeItemMouseAdapter {
    protected FuncGroup selectedGroup;

    protected GroupAction(String name) {
      super(name);
    }

    @Override
    protected void updateEnabled() {
      boolean enabled = false;
      // A null clickedNode fails instanceof, so clicking empty space disables the action.
      if (clickedNode instanceof TreeNodeWrapper) {
        if (clickedNode.getObject() instanceof FuncGroup) {
          selectedGroup = (FuncGroup)clickedNode.getObject();
          enabled = true;
        }
      }
      setEnabled(enabled);
    }
  }

  /**
   * Enabled only when the click hits no node. The new group is appended as the last child of the
   * root.
   */
  private class NewGroupAction extends TreeItemMouseAdapter {

    private NewGroupAction() {
      super("新規グループ");
    }

    @Override
    protected void updateEnabled() {
      setEnabled(clickedNode == null);
    }

    @Override
    public void run() {
      if (LOG.isTraceEnabled()) LOG.trace("NewGroupAction run " + clickedNode);
      String name = InputDialogs.showInput(getShell(), "新規グループ", "新規グループタイトル", null);
      // A cancelled input dialog returns null, and no group is created.
      if (name == null) return;

      TreeNodeWrapper newNode = new TreeNodeWrapper(new FuncGroup(name));
      destPanel.getRootNode().addChild(newNode);
      destPanel.refreshNode(destPanel.getRootNode());
      destPanel.setSelectedNodes(newNode);
    }

  }

  private class RenameGroupAction extends GroupAction {

    private RenameGroupAction() {
      super("グループタイトル変更");
    }

    @Override
    public void run() {
      if (LOG.isTraceEnabled()) LOG.trace("RenameGroupAction run " + clickedNode);

      // The dialog is prefilled with the current title. The title is changed on the group object
      // itself, and then the node's display is updated.
      String title =
        InputDialogs.showInput(getShell(), "タイトル変更", "グループタイトル変更", selectedGroup.getTitle());
      if (title == null) return;
      selectedGroup.setTitle(title);

      destPanel.updateNode(clickedNode);
    }
  }

  private class DeleteGroupAction extends GroupAction {


    private DeleteGroupAction() {
      super("グループ削除");
    }

    @Override
    public void run() {
      if (LOG.isTraceEnabled()) LOG.trace("DeleteGroupAction run " + clickedNode);

      // Deletes every selected node, not only the clicked one. The selection may mix groups and
      // slots.
      boolean yes = MessageDialogs.askYesNo(getShell(), "これらのグループを削除しますか？");
      if (!yes) return;
      deleteSelected();
    }

  }

  /**
   * Base for the slot actions. It is enabled only when the clicked node holds a GroupElement.
   */
  private class SlotAction extends TreeItemMouseAdapter {

    protected SlotAction(String name) {
      super(name);
    }

    @Override
    protected void updateEnabled() {
      boolean enabled = false;
      if (clickedNode instanceof TreeNodeWrapper) {
        if (clickedNode.getObject() instanceof GroupElement) {
          enabled = true;
        }
      }
      setEnabled(enabled);
    }
  }

  private class RenameSlotAction extends SlotAction {

    private RenameSlotAction() {
      super("機能タイトル変更");
    }

    @Override
    public void run() {
      if (LOG.isTraceEnabled()) LOG.trace("RenameSlotAction run " + clickedNode);

      GroupElement groupSlot = (GroupElement)clickedNode.getObject();
      // Only FuncHolder slots can be renamed. For any other GroupElement the action returns
      // without showing a dialog.
      if (!(groupSlot instanceof FuncHolder)) { return; }

      String title =
        InputDialogs.showInput(getShell(), "タイトル変更", "機能タイトル変更", groupSlot.getTitle());
      if (title == null) return;

      ((FuncHolder)groupSlot).setTitle(title);

      destPanel.updateNode(clickedNode);
    }
  }

  private class DeleteSlotAction extends SlotAction {

    private DeleteSlotAction() {
      super("機能削除");
    }

    @Override
    public void run() {
      if (LOG.isTraceEnabled()) LOG.trace("DeleteSlotAction run " + clickedNode);

      boolean yes = MessageDialogs.askYesNo(getShell(), "これらの機能を削除しますか？");
      if (!yes) return;
      // Shares deleteSelected with group deletion, so this also removes any groups that are
      // selected.
      deleteSelected();
    }
  }

  /**
   * Detaches each selected node from its parent, then refreshes each distinct parent once. A
   * removed group also drops its slots from the result, because buildMainTab only walks nodes
   * reachable from the root.
   */
  private void deleteSelected() {
    // 削除ノード列
    TreeNodeWrapper[] deleteNodes = destPanel.getSelectedNodes();
    // 削除ノードの親集合
    Set<TreeNodeWrapper> parentSet = new HashSet<>();
    // 親からノードを削除
    for (TreeNodeWrapper deleteNode : deleteNodes) {
      TreeNodeWrapper parent = deleteNode.getParent();
      parentSet.add(parent);
      deleteNode.removeFromParent();
    }
    // リフレッシュ
    for (TreeNodeWrapper parent : parentSet) {
      destPanel.refreshNode(parent);
    }
  }
}
