/*
 * Picks an existing group for the hierarchy editor: the group selection dialog, whose result is
 * turned into the chosen Group2. An entry for a new group is not a choice here: a warning is shown
 * and null returned, as on cancel.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

public class GroupSelectorDialog extends GroupSelectPanel.GroupSelectDialog {

  public GroupSelectorDialog(Control parentControl) {
    super(parentControl, "グループ選択");
  }

  /** 選択された既存グループを返す。キャンセル時はnull */
  public Group2 open(Session session) {
    GroupSelectPanel.GroupSelectResult selected = show(session);
    if (selected == null) return null;
    if (selected.groupId == null) {
      MessageDialogs.showWarning(getShell(), "既存のグループを選択してください");
      return null;
    }
    return session.getById(selected.groupId);
  }
}
