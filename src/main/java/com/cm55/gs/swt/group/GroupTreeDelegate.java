/*
 * Adapts a ClassTree panel to groups: nodes with an id stand for Group2 records, and nodes without
 * one are plain classification items. getMenu builds its menu once, as either an editable or a
 * read-only version. The group actions create a group through GroupEditorDialog and attach it
 * under the selected node, sort siblings by reading, edit names, and delete either a single group
 * through its Customer or plain nodes through the inherited refresh action. showGroupNode walks
 * the tree from the root and selects the node holding a given group id.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.br.Group2.GroupHandler;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;

/**
 * グループ・ツリー・デリゲート。<br>
 * グループNodeの削除、名前変更を制御する。
 */
public class GroupTreeDelegate extends NodeDelegate {

  private static final Logger logger = LoggerFactory.getLogger(GroupTreeDelegate.class);

  public GroupTreeDelegate() {
    if (logger.isTraceEnabled()) {
      logger.trace("GroupNodeDelegate created");
    }
  }

  /** 本来のアイコンを変える */
  @Override
  public Image getImage(Object element) {
    ClassTree.Node node = (ClassTree.Node)element;
    // A node with an id is a group and gets the building icon; any other node gets the
    // person-group icon.
    return node.id != null ? Icons.buildingIcon : Icons.personGroupIcon;
  }

  @Override
  public NodeMenu getMenu() {
    // The menu is cached, so panel.isEditable() is only consulted on the first call.
    if (menu != null) return menu;
    if (panel.isEditable()) {
      menu = new NodeMenu(new Object[] {
        new NodeCopyAction(),
        new NodeDeleteAction(),
        new NodeRenameAction(),
        new Separator(),
        new NodeMoveAction(),
        new NewGroupAction(),
        new RenameAction(),
        new DeleteGroupAction(),
        new Separator(),
        new SortGroupsAction(),
      });
    } else {
      this.menu = new NodeMenu(new Object[] {
        new NodeCopyAction(),
        new NodeDeleteAction(),
        new NodeRenameAction()
      });
    }
    return menu;
  }

  protected class NewGroupAction extends ActionBase {

    public NewGroupAction() {
      super("新規グループ");
    }

    @Override
    protected void updateState() {
      boolean ok = panel.getTreeEditor().checkDirty(null);
      // If checkDirty reports false, selectedNode is cleared so that run returns without doing
      // anything.
      if (!ok) {
        selectedNode = null;
      }
    }

    @Override
    public void run() {
      if (selectedNode == null) return;

      ClassTree.Node parent = selectedNode;

      // グループ名を尋ねる
      Long groupId = new GroupEditorBase.GroupEditorDialog(panel.getTree()).edit(panel.getSession(), null);
      if (groupId == null) {
        return;
      }

      // グループを検索。今回作成されたグループであるはず
      GroupStore groupStore = (GroupStore)panel.getSession().getStore(Group2.class);
      Group2 newGroup = groupStore.getRecord(groupId);

      ClassTree panelTree = panel.getClassTree();
      GroupHandler groupNodeHandler = (GroupHandler)panel.getClassTree().getHandler();
      // The node comes from the tree's handler and gets the group's id and name before being added
      // as a child of the selected node.
      ClassTree.Node newNode = groupNodeHandler.createNode();
      newNode.id = newGroup.f_id;
      assert newNode.id != null;
      panelTree.renameNode(newNode, newGroup.grp_name);
      panelTree.addChild(parent, newNode);

      // 画面表示を更新
      panel.getClassTree().markModified();
    }

  }

  protected class SortGroupsAction extends ActionBase {

    public SortGroupsAction() {
      super("５０音順にソート");
    }

    @Override
    protected void updateState() {
      // The action is enabled only when the selection has a parent with at least two group
      // children; root or no selection disables it.
      if (selectedNode == null || selectedNode.isRoot()) {
        setEnabled(false);
        return;
      } else {
        ClassTree.Node parent = selectedNode.getParent();
        int groupCount = 0;
        for (ClassTree.Node node: parent.children()) {
          if (node.id != null) groupCount++;
        }
        setEnabled(groupCount > 1);
        return;
      }
    }

    @Override
    public void run() {
      if (selectedNode.isRoot()) return;
      ClassTree.Node parent = selectedNode.getParent();
      ClassTree tree = parent.getClassTree();
      Set<Long> groupSet = new HashSet<>(parent.getChildCount());
      for (ClassTree.Node node: parent.children()) {
        if (node.id == null) continue;
        groupSet.add(node.id);
      }

      GroupStore groupStore = (GroupStore)tree.getSession().getStore(Group2.class);

      // Nodes without an id sort before groups and are ordered by name, and groups are ordered by
      // grp_yomi, with any missing record first. For example, items B and A plus groups read か and
      // あ end up as A, B, あ, か.
      tree.sortChildren(parent, new Comparator<ClassTree.Node>() {
        @Override
        public int compare(ClassTree.Node n1, ClassTree.Node n2) {
          if (n1.id == null || n2.id == null) {
            if (n1.id != null) return 1;
            if (n2.id != null) return -1;
            return n1.getName().compareTo(n2.getName());
          }
          Group2 g1 = groupStore.getRecord(n1.id);
          Group2 g2 = groupStore.getRecord(n2.id);
          if (g1 == null && g2 == null) return 0;
          if (g1 == null) return -1;
          if (g2 == null) return 1;
          return g1.grp_yomi.compareTo(g2.grp_yomi);
        }

      });

    }
  }

  protected class RenameAction extends ActionBase {

    public RenameAction() {
      super("名称変更");
    }

    @Override
    protected void updateLabel() {
      // The label follows the selection: root, plain item or group.
      ClassTree.Node selected = selectedNode;
      if (selected == null) return;
      if (selected.isRoot()) {
        this.setText("分類名称変更");
      } else if (selected.id == null) {
        this.setText("項目名称変更");
      } else {
        this.setText("グループ編集");
      }
    }

    @Override
    public void run() {
      ClassTree.Node selected = selectedNode;
      if (selected == null) return;

      // 分類・項目は画面上で名称変更
      if (selected.isRoot() || selected.id == null) {
        panel.editNode(selectedNode);
        return;
      }

      // 既存グループは、ダイアログで変更
      Long groupId = new GroupEditorBase.GroupEditorDialog(panel.getTree()).edit(panel.getSession(), selected.id);
      if (groupId == null) {
        return;
      }

      GroupStore groupStore = (GroupStore)panel.getSession().getStore(Group2.class);
      // The record is read again after the dialog so the node shows the name that was just saved.
      Group2 group = groupStore.getRecord(selected.id);
      panel.getClassTree().renameNode(selected, group.grp_name);
    }

  }

  protected class DeleteGroupAction extends NodeRefreshAction {

    public DeleteGroupAction() {
      super("項目・グループ削除");
    }

    @Override
    public void run() {

      // NodeをすべてのchildNodeを含めてList化。さらにgroupIdを収集
      ClassTree.Node[] nodes = getPanel().getSelectedNodes();
      Set<ClassTree.Node> allNodes = new HashSet<>();
      Set<Long> groupIds = new HashSet<>();
      for (final ClassTree.Node node: nodes) {
        new Object() {
          void collect(ClassTree.Node node) {
            allNodes.add(node);
            if (node.id != null) groupIds.add(node.id);
            for (ClassTree.Node child: node.getChildArray()) {
              collect(child);
            }
          }
        }.collect(node);
      }
      if (groupIds.size() > 0) {
        // 処理対象にグループが一つ以上含まれていた。
        if (groupIds.size() > 1 || allNodes.size() > 1) {
          MessageDialogs.showInfo(getShell(),
            "削除対象にグループが含まれています。\nグループを削除する場合は、一つのみを選択してください。"
              + "\n下位項目のある場合は、先に下位項目を削除しておいてください。");
          return;
        }
        // At this point groupIds holds exactly one id, and that id is the one looked up.
        Group2 group = ((Group2)getPanel().getSession().getById(groupIds.toArray(new Long[0])[0]));
        if (group == null) {
          MessageDialogs.showInfo(getShell(), "グループを削除できません");
          return;
        }
        // Customerを取得
        Customer customer = group.findCustomer();
        // Deletion goes through the group's Customer, where checkDeletable returns an error
        // message, or null when deletion may proceed.
        String error = customer.checkDeletable();
        if (error != null) {
          MessageDialogs.showInfo(getShell(), error);
          return;
        }
        if (!MessageDialogs.askConfirm(getShell(), "このグループを削除します")) return;
        customer.deleteWith(this);
        nodes[0].getClassTree().deleteNodes(nodes);
        return;
      }
      if (logger.isTraceEnabled()) {
        logger.trace("deleting nodes");
      }
      // When no group is involved, the inherited NodeRefreshAction run is used for plain nodes.
      super.run();
    }

  }

  /**
   * A depth-first search that does not descend below a matching node but keeps visiting the other
   * branches, so every node with this id gets selected. groupId must be non-null because equals is
   * called on it.
   */
  public void showGroupNode(final Long groupId) {
    if (logger.isTraceEnabled()) logger.trace("showGroupNode " + groupId);
    ClassTree.Node root = panel.getClassTree().getRoot();
    new Object() {
      public void visit(ClassTree.Node node) {
        if (logger.isTraceEnabled()) logger.trace("find " + node.getName());
        if (groupId.equals(node.id)) {
          panel.selectNode(node);
        } else {
          for (ClassTree.Node child: node.children()) {
            visit(child);
          }
        }
      }
    }.visit(root);
  }
}
