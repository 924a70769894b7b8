/*
 * Exports the selected customers through the export dialog, using the general customer exporter
 * class.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.export2.ExportPanel;

class ExportAction extends ActionSupport.Action {

  private final CustomerActionSet actionSet;

  ExportAction(CustomerActionSet actionSet, ActionSupport support, String label) {
    support.super(label);
    this.actionSet = actionSet;
  }

  /**
   * エクスポート
   *
   */
  @Override
  protected void execute(ClassTree.Node node, Long[] ids) {
    // An empty selection shows a warning and returns before any dialog is built.
    if (ids.length == 0) {
      MessageDialogs.showWarning(actionSet.control.getShell(), "データがありません");
      return;
    }
    new ExportPanel.ExportDialog<CustomerExporter.General, Long[]>(actionSet.control.getShell(), new ExportPanel.CustomerExportPanel<>()).exportData(actionSet.session, CustomerExporter.General.class, ids);
  }

}
