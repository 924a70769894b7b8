/*
 * Builds a TreeDefProvider whose trees come from the single regionCustomerCategory definition
 * bound to Customer records, and whose default target is Customer. The shared static TreeDefSet is
 * resolved against whichever session getTrees receives.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.TreeDef;
import com.cm55.gs.db.br.ClassTree.TreeDefProvider;
import com.cm55.gs.db.br.ClassTree.TreeDefSet;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Arrays;

public class ObtainerFactory {

  private static final TreeDefSet obtainerSpec = new TreeDefSet(new TreeDef[] {RootIds.regionCustomerCategory}, Customer.class);

  public static TreeDefProvider createObtainer() {
    TreeDefProvider obtainer = new TreeDefProvider() {
      @Override
      public ClassTree[] getTrees(Session session) {

        // Copying into a new list gives each call its own array.
        ArrayList<ClassTree> list = new ArrayList<ClassTree>(Arrays.asList(obtainerSpec.getTrees(session)));
        return list.toArray(new ClassTree[0]);
      }

      @Override
      public Class<? extends Record> getDefaultTarget() {
        return Customer.class;
      }
    };
    return obtainer;
  }
}
