/*
 * Menu action that exports the selected goods through an ExportDialog. The dialog pairs a
 * GoodsExportPanel with the GoodsExporter.General export type and receives the ID array itself as
 * its data.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.export2.ExportPanel;
import com.cm55.grid.MessageDialogs;

class ExportAction extends ActionSupport.Action {
  ExportAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    // A null or empty selection shows a no-data message and returns before any dialog is built.
    if (targetIdList == null || targetIdList.length == 0) {
      MessageDialogs.showInfo(outer.control.getShell(), "データがありません");
      return;
    }
    new ExportPanel.ExportDialog<GoodsExporter.General, Long[]>(outer.control.getShell(), new ExportPanel.GoodsExportPanel<GoodsExporter.General, Long[]>()).exportData(outer.session, GoodsExporter.General.class, targetIdList);
  }
}
