/*
 * Builds providers that supply the classification trees used when listing goods. One provider
 * joins five goods tree definitions with every depot's trees. The other uses only two goods tree
 * definitions and then removes virtual trees. Both can also remove duplicatable trees, and both
 * report Goods as the default target.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.TreeDef;
import com.cm55.gs.db.br.ClassTree.TreeDefProvider;
import com.cm55.gs.db.br.ClassTree.TreeDefSet;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class TreeObtainers {
  
  private static final Logger log = LoggerFactory.getLogger(TreeObtainers.class);
  
  /**
   * The full set of goods root definitions, resolved for the Goods record type.
   */
  private static final TreeDefSet goodsTrees = new TreeDefSet(
    new TreeDef [] {
      RootIds.goodsCategoryDefault,
      RootIds.goodsCategorySeasonal,
      RootIds.goodsCategoryByMaker,
      RootIds.goodsCategoryBySupplier,
      RootIds.goodsCategoryByGroup,
    },
    Goods.class
  );
  
  /**
   * A subset of two of the same roots. Only these are used by the non-virtual provider.
   */
  private static final TreeDefSet goodsTreesNonVirtual = new TreeDefSet(
    new TreeDef [] {
      RootIds.goodsCategoryDefault,
      RootIds.goodsCategorySeasonal,
    },
    Goods.class
  );
  
  /**
   * 商品の分類ツリーと倉庫の分類ツリーを得るオブジェクトを生成する。
   * uniqueOnlyなら重複可能な分類ツリーを除く
   */
  public static TreeDefProvider createUniqueTreeObtainer(boolean uniqueOnly) {
    TreeDefProvider obtainer = new TreeDefProvider() {
      @Override public ClassTree[] getTrees(Session s) {
        if (log.isTraceEnabled()) log.trace("CTObtainer.getTrees");
        // Arrays.asList returns a fixed-size list, so the result is copied into an ArrayList
        // before items are added or removed.
        ArrayList<ClassTree> list = new ArrayList<>(Arrays.asList(goodsTrees.getTrees(s)));
        if (log.isTraceEnabled()) log.trace("trees "+list.size());
        DepotStore depotStore = (DepotStore) s.getRelated(Depot.class);
        // Depot trees are added after the goods trees, so the goods trees always come first in the
        // result.
        for (ClassTree ct: depotStore.getClassTrees()) {
          list.add(ct);
        }
        if (log.isTraceEnabled()) log.trace("depots "+list.size());
        if (uniqueOnly) {
          // Removal goes through the iterator so that deleting while scanning stays valid.
          Iterator<ClassTree> it = list.iterator();
          while (it.hasNext()) {
            ClassTree ct = it.next();
            if (ct.ctr_duplicatable) it.remove();
          }
        }
        return list.toArray(new ClassTree[0]);
      }
      // Goods is reported as the default target, even though depot trees are in the list.
      @Override public Class<? extends Record> getDefaultTarget() {
        return Goods.class;
      }
    };    
    return obtainer;
  }

  /**
   * 仮想の分類ツリーを除いた商品の分類ツリーを得るオブジェクトを生成する。
   * uniqueOnlyなら重複可能な分類ツリーも除く
   */
  public static TreeDefProvider createUniqueNonVirtualObtainer(boolean uniqueOnly) {
    TreeDefProvider obtainer = new TreeDefProvider() {
      @Override public ClassTree[] getTrees(Session s) {
        if (log.isTraceEnabled()) log.trace("CTObtainer.getTrees");
        ArrayList<ClassTree> list = new ArrayList<>(Arrays.asList(goodsTreesNonVirtual.getTrees(s)));
        if (log.isTraceEnabled()) log.trace("trees "+list.size());
        Iterator<ClassTree> it = list.iterator();
        while (it.hasNext()) {
          ClassTree ct = it.next();
          // Virtual trees are always removed. The duplicatable filter below runs only when
          // uniqueOnly is true.
          if (ct.isVirtual()) it.remove();
        }        
        if (uniqueOnly) {
          it = list.iterator();
          while (it.hasNext()) {
            ClassTree ct = it.next();
            if (ct.ctr_duplicatable) it.remove();
          }
        }
        return list.toArray(new ClassTree[0]);
      }
      @Override public Class<? extends Record> getDefaultTarget() {
        return Goods.class;
      }
    };    
    return obtainer;
  }
}
