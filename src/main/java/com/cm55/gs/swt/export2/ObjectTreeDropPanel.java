/*
 * Extends the object tree so nodes can be dropped onto it, with every decision handed to a
 * DropPolicy. getDropPolicy returns null here, which rejects all drops, so a subclass supplies the
 * rules. TreeDropAdapter fetches the policy on dragEnter and records the node under the pointer in
 * validateDrop. It chooses before or after from the pointer's height within the row and calls
 * acceptDrop on drop. TreeItemMouseAdapter maps a mouse event on the tree to the node under it.
 */
package com.cm55.gs.swt.export2;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.swt.menu.ControlAction;
import com.cm55.gs.swt.menu.ControlPlacer;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * オブジェクトツリーをドロップ可能にしたもの
 */
public class ObjectTreeDropPanel extends ObjectTreePanel {

  private static final Logger logger = LoggerFactory.getLogger(ObjectTreeDropPanel.class);
  
  // ******************** ドロップ可能 ********************

  private static Transfer[] transfers2  = new Transfer[] {TextTransfer.getInstance()};

  @Override
  protected void initialize() {
    // The parent sets tree and treeViewer, which the drop target and the adapter need.
    super.initialize();
    
    // ******************** ドロップ ********************
    DropTarget dropTarget = new DropTarget(tree, DND.DROP_MOVE);
    dropTarget.setTransfer(transfers2);
    dropTarget.addDropListener(new TreeDropAdapter());
  }
  
  public static class TreeItemMouseAdapter extends ControlAction {

    protected TreeItemMouseAdapter(String name) {
      super(name);
    }

    protected TreeNodeWrapper clickedNode;

    @Override
    protected void onMouseEvent(MouseEvent e) {
      Tree tree = (Tree) control;
      // Mouse coordinates are relative to the tree, as getItem expects. Over an empty area getItem
      // gives null, clickedNode becomes null and the hook still runs.
      TreeItem treeitem = tree.getItem(new Point(e.x, e.y));
      if (treeitem == null) {
        clickedNode = null;
        onItemClicked();
        return;
      }

      clickedNode = (TreeNodeWrapper) treeitem.getData();
      onItemClicked();

    }

    /**
     * Hook for subclasses, called after clickedNode is set on every mouse event.
     */
    protected void onItemClicked() {}
  }

  public void attachMenu(ControlPlacer menuManager) {
    menuManager.place(tree);
  }
  
  /**
   * ドロップのルールを返すインターフェイス
   */
  abstract public static class DropPolicy {
    /**
     * These values equal SWT's DND.DROP_NONE, DROP_COPY and DROP_MOVE, so mapOperation results can
     * go straight into event.detail.
     */
    public static final int DROP_NONE = 0;
    public static final int DROP_COPY = 1;
    public static final int DROP_MOVE = 2;

    /**
     * These equal ViewerDropAdapter's location constants, which is why determineLocation can
     * return them directly.
     */
    public static final int LOCATION_NONE = 4;
    public static final int LOCATION_BEFORE = 1;
    public static final int LOCATION_AFTER = 2;
    public static final int LOCATION_ON = 3;
    
    /** DNDで押された修飾子をもとに、移動なのか挿入なのかを決める */
    abstract public int mapOperation(int detail);
    /**
     * Says whether the node under the pointer may take the drop; over empty space that node can be
     * null.
     */
    abstract public boolean canDrop(TreeNodeWrapper selectedNode);
    /**
     * Maps the computed LOCATION_BEFORE or LOCATION_AFTER, or 0 outside any item, to the final
     * location.
     */
    abstract public int getLocation(TreeNodeWrapper selectedNode, int nodeLocation);
    abstract public boolean acceptDrop(TreeNodeWrapper hoveredNode);
  }
  
  protected DropPolicy getDropPolicy() {
    // Null disables dropping; subclasses override this to enable it.
    return null;
  }

  /**
   * ツリーDnDのアダプター
   */
  protected class TreeDropAdapter extends ViewerDropAdapter {

    /** ドロップのルールを決めるポリシーを扱う */
    private DropPolicy dropPolicy;

    /** 今現在アクティブなノード */
    protected TreeNodeWrapper hoveredNode;

    protected TreeDropAdapter() {
      super(treeViewer);
    }

    public void dragEnter(DropTargetEvent e) {
      if (logger.isTraceEnabled()) logger.trace("dragEnter " + e);
      // The policy is fetched anew on each entry, so a subclass may return a different one between
      // drags.
      dropPolicy = getDropPolicy();
      if (dropPolicy != null) {
        e.detail = dropPolicy.mapOperation(e.detail);
      } else {
        e.detail = DND.DROP_NONE;
      }
    }
    
    // ドラッグしている要素が、ドロップ先の要素上にあるときにコールされる
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
      if (dropPolicy == null) return false;
      hoveredNode = (TreeNodeWrapper) target;
      return dropPolicy.canDrop(hoveredNode);
    }

    @Override
    protected int determineLocation(DropTargetEvent event) {
      if (dropPolicy == null) return DropPolicy.LOCATION_NONE;
      if (logger.isTraceEnabled()) logger.trace("determineLocation " + event.item);
      
      // ドロップ先の要素がツリーアイテムでない場合
      if (!(event.item instanceof TreeItem)) return dropPolicy.getLocation(null, 0);

      TreeItem item = (TreeItem) event.item;

      // Event coordinates are in display space and are turned into tree coordinates so they can be
      // compared with the item bounds.
      Point coordinates = new Point(event.x, event.y);
      coordinates = getViewer().getControl().toControl(coordinates);

      // ドロップ先のアイテムの範囲を取得し、
      // アイテムの高さ／２よりも上はbefore, より下はafter
      Rectangle bounds = getBounds(item);
      
      int location;
      
      // The upper half, boundary included, means before. With bounds.y 40 and height 20, y 50
      // gives 10 <= 10 and so before, while y 51 gives after.
      if (coordinates.y - bounds.y <= bounds.height / 2) {
        location = DropPolicy.LOCATION_BEFORE;
      } else {
        location = DropPolicy.LOCATION_AFTER;
      }

      // Passes the item's own data, the node under the pointer.
      return dropPolicy.getLocation((TreeNodeWrapper) item.getData(), location);
    }

    public boolean performDrop(Object _data) {
      if (dropPolicy == null) return false;
      // The transferred data is ignored, and the policy acts on hoveredNode.
      return dropPolicy.acceptDrop(hoveredNode);
    }

  }


}
