/*
 * Menu of depot locations grouped first by depot and then by each depot's class tree. The
 * constructor builds a TreeNodeWrapper tree with one node per depot in findAllSorted order, and
 * addLocationNodes mirrors that depot's ClassTree beneath it, naming class nodes by class name and
 * attaching the DepotLocation record for each class item. TreeMenu then populates with a filter
 * that accepts only DepotLocation objects, so depots and classes become cascades only where some
 * location lies below them.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

/**
* デポごとに、クラスで分類された場所のメニュー。
*/
public class LocationMenu2 extends TreeMenu<DepotLocation> {

  private static final Log log = LogFactory.getLog(LocationMenu2.class);

  public LocationMenu2(Shell parent, Session session) {
    super(parent);

    // メニューの木構造を作成する。
    TreeNodeWrapper root = new TreeNodeWrapper("メニュー");

    // 各店舗
    Depot.DepotStore deoStore = (Depot.DepotStore)session.getRelated(Depot.class);
    Depot[] depots = deoStore.findAllSorted();
    for (Depot depot: depots) {
      TreeNodeWrapper depotNode = new TreeNodeWrapper(depot);
      root.addChild(depotNode);
      if (log.isTraceEnabled()) log.trace("depot "+ depotNode);

      ClassTree classTree = depot.getClassTree();
      addLocationNodes(session, depotNode, classTree);
    }    

    TreeNodeWrapper listTree = root;
    populate(listTree, new TreeNodeWrapper.Filter(){
      @Override
      public boolean accept(Object object) {
        return object instanceof DepotLocation;
      }      
    }, false);
  }


  static void addLocationNodes(Session session, TreeNodeWrapper parent, ClassTree classTree) {

    if (log.isTraceEnabled()) log.trace("createLocNodes " + parent +"," + classTree);

    final DepotLocation.DepotLocationStore locStore = (DepotLocation.DepotLocationStore)session.getRelated(DepotLocation.class);
    
    // The anonymous object holds a recursive local method that can use the final locStore.
    new Object() {

      void addClassNodes(TreeNodeWrapper menuNode, ClassTree.Node classNode) {
        if (log.isTraceEnabled()) log.trace(" create "+ menuNode +"," + classNode);

        // Subclass nodes are added before this class's own locations, so in each submenu the
        // subclass cascades come first and the location items follow.
        for (ClassTree.Node classChild: classNode.getChildArray()) {
          // 子供のクラスを追加する
          TreeNodeWrapper menuChild = new TreeNodeWrapper(classChild.getName());
          menuNode.addChild(menuChild);
          addClassNodes(menuChild, classChild);
        }
        for (ClassTree.Item item: classNode.getItems()) {
          DepotLocation loc = locStore.getRecord(item.id);
          // An item id with no location record is skipped, so a class whose records are all
          // missing gets no cascade.
          if (loc == null) continue;
          TreeNodeWrapper itemNode = new TreeNodeWrapper(loc);
          menuNode.addChild(itemNode);
        }
      }

    }.addClassNodes(parent, classTree.getRoot());

  }

}
