/*
 * Lets the user choose an existing group or describe a new one, then creates a maker for it inside
 * a session savepoint and returns the new maker's id. An existing group that already has a maker
 * is rejected with a warning and the user is asked again. Cancelling at group selection returns
 * null before anything is written.
 */
package com.cm55.gs.swt.maker;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.group.GroupSelectPanel;

import org.eclipse.swt.widgets.Control;

/**
 * グループを選択または新規作成させ、そのグループのメーカーを新規に作成する。
 */
public class MakerPicker {

  /**
   * メーカーを新規作成し、そのIDを返す。キャンセル時はnull。
   */
  public static Long pick(Control parentControl, Session session) {
    Maker.MakerStore makerStore = (Maker.MakerStore)session.getRelated(Maker.class);

    // グループを選択。
    GroupSelectPanel.GroupSelectResult result;
    // Repeats until the user cancels, asks for a new group (null groupId), or picks an existing
    // group that has no maker yet.
    while (true) {
      // まずグループを選択させる
      result = new GroupSelectPanel.GroupSelectDialog(parentControl, "新規メーカー作成").show(session);

      if (result == null) return null;

      // 新規グループの場合
      if (result.groupId == null) break;

      // 既存のメーカーがあるかチェックする
      Maker oldMaker = makerStore.findOne("mkr_group_id="+result.groupId);

      // なければOK
      if (oldMaker == null) break;

      // その旨表示
      MessageDialogs.showWarning(parentControl, "そのメーカーは既に作成されています。");
    };

    // The finally block rolls back on every exit, so an exception while creating discards partial
    // group or maker records; commit is called first on success.
    Transaction savePt = session.setSavePoint();
    try {
      Long resultId;
      // 既存のグループを選択した場合
      if (result.groupId != null) {
        // 既存のグループにメーカーを作成
        resultId = createMakerForGroup(session, result.groupId);
      } else {
        // 新しくグループとメーカーを作成
        resultId = createGroupAndMaker(session, result.name, result.yomi);
      }
      savePt.commit();
      return resultId;
    } finally {
      savePt.rollback();
    }
  }

  // 指定されたグループのメーカーを作成する
  protected static Long createMakerForGroup(Session session, Long groupId) {
    Maker.MakerStore makerStore = (Maker.MakerStore)session.getRelated(Maker.class);
    Maker maker = makerStore.createMaker(groupId);
    return maker.f_id;
  }

  // 新しくグループを作り、メーカーを作る
  protected static Long createGroupAndMaker(Session session, String name, String yomi) {
    Group2.GroupStore groupStore = (Group2.GroupStore)session.getRelated(Group2.class);
    Group2 g = groupStore.newRecord();
    g.grp_name = name;
    g.setYomi(yomi);
    g.write(null);
    g.findCustomer();
    return createMakerForGroup(session, g.f_id);
  }
}
