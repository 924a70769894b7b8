/*
 * Supplies the table columns, cell text, icons and actions for listing the people in the group
 * currently selected in the class tree. Each row's Item id is looked up as a Person, and the
 * person's title in the group comes from the GroupMember record for the current node and that
 * person. The title edit action creates that membership record if it is missing, then writes the
 * title and refreshes the row.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.InputDialogs;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.GroupMember.GroupMemberStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.ActionList;
import com.cm55.gs.swt.classtree.ItemTablePanel.ItemDelegate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * グループに含まれる個人リストを表示するためのテーブルデリゲート
 */
public class GroupItemDelegate extends ItemDelegate {

  private static final Log log = LogFactory.getLog(GroupItemDelegate.class);

  /**
   * 肩書編集アクション
   */
  protected class MemberTitleEditAction extends ItemDelegate.EditItemAction<Person> {

    protected MemberTitleEditAction() {
      super("肩書の編集");
    }

    @Override
    protected void refreshForClickedRow() {
      // When checkDirty returns false, the clicked-row refresh is skipped and the parent behaviour
      // is not run.
      if (!panel.getDirtyChecker().checkDirty(null)) return;

      super.refreshForClickedRow();
    }

    @Override
    protected String getEditText(Person item) {
      if (item == null) return "肩書の編集";
      return "肩書の編集 ： " + item.psn_name;
    }

    public void run() {

      GroupMemberStore memberStore = (GroupMemberStore) panel.getSession().getStore(GroupMember.class);

      // 該当するグループメンバを取得する
      Item item = items[clickedRow];
      // The membership is keyed by the current tree node's id and the clicked item's id; it may
      // not exist yet.
      GroupMember member = memberStore.findByGroupAndPerson(panel.getCurrentNode().id, item.id);

      // 初期値を取得する
      String initialValue = "";
      if (member != null) initialValue = member.grm_title;

      // 肩書の入力ダイアログを開く
      String title = InputDialogs.showInputWithIme(panel.getShell(),
        "肩書編集", "肩書を編集してください", initialValue, 42);

      // キャンセルの場合にはnull
      if (title == null) return;

      // メンバが存在しない場合、新しくメンバを作成する。
      if (member == null) {
        member = memberStore.create();
        member.grm_group_id = panel.getCurrentNode().id;
        member.grm_person_id = item.id;
      }

      member.grm_title = title;
      member.write(null);

      // Marks the class tree as modified and redraws only the edited row.
      panel.getClassTree().markModified();
      panel.refresh(clickedRow);
    }
  }

  //// コラム定数

  /** 肩書 */
  protected static final int COLUMN_TITLE = 0;

  /** 名前 */
  protected static final int COLUMN_NAME = 1;

  /** よみ */
  protected static final int COLUMN_YOMI = 2;

  //// コンストラクタ

  public GroupItemDelegate() {

    if (log.isTraceEnabled()) {
      log.trace("GroupItemDelegate created");
    }

  }

  //// オーバーライド

  /**
   * テーブルの列の作成
   */
  @Override
  public void attachTable(Table table) {

    if (log.isTraceEnabled()) {
      log.trace("createTableColumns");
    }

    // 肩書カラム
    TableColumn column = new TableColumn(table, SWT.LEFT);
    column.setText("肩書");
    column.setWidth(100);

    // 個人名カラム
    column = new TableColumn(table, SWT.LEFT);
    column.setText("個人名");
    column.setWidth(200);

    // よみカラム
    column = new TableColumn(table, SWT.LEFT);
    column.setText("個人名よみ");
    column.setWidth(200);

  }

  @Override
  public String getCellText(int row, int column, boolean duplicated) {

    if (log.isTraceEnabled()) {
      log.trace("getColumnText " + row + "," + column);
    }

    Item item = items[row];
    Session session = panel.getSession();

    Person person = (Person) session.getById(item.id);

    // A missing person shows "???" in every column.
    if (person == null) return "???";

    GroupMemberStore memberStore = (GroupMemberStore) session.getStore(GroupMember.class);
    GroupMember member = memberStore.findByGroupAndPerson(panel.getCurrentNode().id, item.id);

    switch (column) {
      case COLUMN_TITLE:
        // People with no membership record have an empty title.
        if (member != null) return member.grm_title;
        else return "";
      case COLUMN_NAME:
        return person.psn_name;
      case COLUMN_YOMI:
        return person.psn_yomi;
      default:
        return "";
    }

  }

  @Override
  public Image getCellImage(int row, int column, boolean duplicated) {

    // Only the title column gets an icon; the red icon marks rows flagged as duplicated.
    if (column == COLUMN_TITLE) {
      if (duplicated) return Icons.personRedIcon;
      return Icons.personIcon;
    }

    return null;
  }

  /**
   * アクションリストを生成する
   */
  @Override
  public ActionList createTableBinder() {
    // Menu order is title edit, refresh, a separator, then remove.
    return new ActionList(new Object[] {new MemberTitleEditAction(), new RefreshAction(),
      new Separator(), new ItemDelegate.RemoveItemAction(),});
  }

}
