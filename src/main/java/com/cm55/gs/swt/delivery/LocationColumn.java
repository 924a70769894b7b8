/*
 * A customer grid column that shows the region path of the customer's location. It looks up the
 * location id in the given class tree and joins the node path with "＞". It shows an empty string
 * when the customer info is missing or the lookup does not find exactly one node.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.CustomerJoin;
import com.cm55.gs.db.customer.CustomerInfo;

class LocationColumn extends CustomerJoin.BaseInfoColumn {
    
    final DeliveryEditor editor;
    private final ClassTree locationBasicTree;
    
    LocationColumn(
        DeliveryEditor editor, CustomerJoin customer, String name, ClassTree locationBasicTree) {
        customer.super(name);
        this.editor = editor;
        this.locationBasicTree = locationBasicTree;
    }
    
    @Override public String format(int row) {
        CustomerInfo info = findInfo(row);
        if (info == null) return "";
        
        ClassTree.Node[] nodes = locationBasicTree.findNodesByItemId(info.locationId);
        // Zero matches or several matches both give an empty cell rather than guessing a path.
        if (nodes.length != 1) return "";

        return nodes[0].getFullPath("＞");
    }
    
  };
