/*
 * Supplies icons and a context menu for the nodes of a maker tree, and keeps the tree's selection
 * in step with maker selections made elsewhere. open subscribes to SelectionChange events on the
 * session's Maker store and close unsubscribes, so the two must be called in pairs. makerSelection
 * ignores events raised by its own panel, loads the single selected maker, and selects that
 * maker's tree node if one exists.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.bl.maker2.MakerTreeBase.MakerNode;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.goods.GoodsContextMenu;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;

/**
 * メーカーツリーのコンテントプロバイダ
 *
 */
public class MakerTreeView extends NodeDelegate {

  static private final Log log = LogFactory.getLog(MakerTreeView.class);

  protected MakerStore makerEvents;

  public MakerTreeView() {
  }


  @Override public NodeMenu createMenu() {
	return new NodeMenu(
	  new NodeCopyAction(),
	  new NodeDeleteAction(),
	  new NodeRenameAction(),
	  new GoodsContextMenu.PrintGoodsAction()
	);
  }

  @Override public Image getImage(Object element) {
	MakerNode n = (MakerNode)element;
	// A node without an id gets the arrbox icon; every other node gets the maker icon.
	if (n.id == null) return Icons.arrboxIcon;
	else return Icons.makerIcon;
  }

  @Override public void open() {
	if (log.isTraceEnabled()) log.trace("open");
	makerEvents = panel.getSession().getStore(Maker.class);
	makerEvents.addListener(SelectionChange.class, this, "makerSelection");
  }

  @Override public void close() {
	if (log.isTraceEnabled()) log.trace("close");
	makerEvents.removeListener(SelectionChange.class, this);
  }

  @EventHandler protected void makerSelection(SelectionChange<Maker> e) {
	// Skipping events from its own panel stops a selection made in this tree from being applied
	// back to it.
	if (e.source == panel) return;
	if (log.isTraceEnabled()) log.trace("makerSelection " + e);
	// Only a unique selection moves the tree; any other selection leaves it as it is.
	if (!e.isUnique()) return;
	Maker maker = e.loadUnique();
	if (log.isTraceEnabled()) log.trace("maker " + maker);
	ClassTree classTree = panel.getClassTree();
	Node node = classTree.findNodeById(maker.f_id);
	// A maker with no node in this tree leaves the selection unchanged.
	if (node == null) {
	  if (log.isTraceEnabled()) log.trace("no node");
	  return;
	}
	panel.selectNode(node);
  }

}
