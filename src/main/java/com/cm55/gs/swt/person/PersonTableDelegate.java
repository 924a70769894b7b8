/*
 * Item delegate for a personal class-tree node: lists the persons it holds by name and reading,
 * as GroupItemDelegate does for a group's members, with refresh and remove on the row menu.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.ActionList;
import com.cm55.gs.swt.classtree.ItemTablePanel.ItemDelegate;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 個人分類の個人リストを表示するテーブルデリゲート
 */
public class PersonTableDelegate extends ItemDelegate {

  @Override
  public void attachTable(Table table) {
    TableColumn column = new TableColumn(table, SWT.LEFT);
    column.setText("個人名");
    column.setWidth(200);
    column = new TableColumn(table, SWT.LEFT);
    column.setText("個人名よみ");
    column.setWidth(200);
  }

  @Override
  public String getCellText(int row, int column, boolean duplicated) {
    Person person = (Person)panel.getSession().getById(items[row].id);
    if (person == null) return "???";
    return column == 0 ? person.psn_name : person.psn_yomi;
  }

  @Override
  public Image getCellImage(int row, int column, boolean duplicated) {
    if (column != 0) return null;
    return duplicated ? Icons.personRedIcon : Icons.personIcon;
  }

  @Override
  public ActionList createTableBinder() {
    return new ActionList(new Object[] {new RefreshAction(), new Separator(), new RemoveItemAction()});
  }
}
