/*
 * Menu action that edits user columns for the selected goods. It opens an EditorDialog over the
 * operations' shell, backed by a UserColumnText panel, with input naming the Goods class and the
 * IDs.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.usercolumn.UserColumnEditor;

class UserColumnAction extends ActionSupport.Action {
  UserColumnAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {

    // The input carries the record class, so the editor knows the IDs refer to Goods records.
    UserColumnEditor.EditorInput input = new UserColumnEditor.EditorInput(Goods.class, targetIdList);

    // The panel keeps this action as its outer reference and supplies the per-row text shown by
    // the editor.
    UserColumnEditor panel = new UserColumnText(this);

    new UserColumnEditor.EditorDialog(outer.control.getShell(), panel).open(outer.session, input);
  }

}
