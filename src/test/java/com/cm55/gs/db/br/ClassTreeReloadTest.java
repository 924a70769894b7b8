/*
 * A class tree read again from its stored state ("最新の状態に更新") keeps the items of its nodes,
 * so that the next save writes them back.
 */
package com.cm55.gs.db.br;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;

import org.junit.Test;

/**
 * Checks that reloading a ClassTree from its stored state keeps node items through a second write.
 * A tree is written with one child node holding item 5, reloaded, written again and reloaded
 * again. Both reloads must still show the item.
 */
public class ClassTreeReloadTest {

  @SuppressWarnings("unchecked")
  @Test
  public void reloadKeepsItems() throws Exception {
    // The mapping classes are set before TestDatabases.create, which makes the tables from them.
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    File file = TestDatabases.tempFile("classtree");
    Database database = TestDatabases.create(file, ClassTree.class);
    Session session = database.openSession(null);
    try {
      ClassTree tree = ((ClassTree.ClassTreeStore) session.getStore(ClassTree.class)).newRecord();
      tree.ctr_name = "分類";
      ClassTree.Node root = tree.getRoot();
      ClassTree.Node node = tree.createNode();
      tree.addChild(root, node);
      tree.addItem(node, new ClassTree.Item(tree, 5L));
      tree.write(null);
      session.commit(null);

      tree.reloadNodes();
      // The item sits on the root's child, so countAllItems on the root counts items of descendant
      // nodes too.
      assertEquals(1, tree.getRoot().countAllItems());
      tree.write(null);
      session.commit(null);

      // This second reload reads what the rewrite after the first reload stored. The item survives
      // only if that reload kept it.
      tree.reloadNodes();
      assertEquals(Long.valueOf(5L), tree.getRoot().getChild(0).getItems().get(0).id);
    } finally {
      session.close();
      database.close();
      file.delete();
    }
  }
}
