/*
 * Dialog that prepares turning a person of a household into a group: the user picks the person,
 * the group's name and reading, whether the person stays (with a new name and reading) and whether
 * the other members become group members. open returns the filled GroupSplitter, or null when
 * cancelled; the caller confirms its message and runs createGroup.
 */
package com.cm55.gs.swt.person;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.person.GroupSplitter;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 個人→グループ変換ダイアログ
 */
public class GroupSplitterDialog {

  private final Shell parent;
  private GroupSplitter result;

  public GroupSplitterDialog(Shell parent) {
    this.parent = parent;
  }

  /** 世帯の個人を選んで変換内容を入力する。キャンセルならnull */
  public GroupSplitter open(Session session, Household household) {
    Person[] members = household.getMembers();
    // A household with no members opens no dialog and returns null at once.
    if (members.length == 0) return null;
    Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText("グループに変換");
    // Two columns: each row is a label followed by its control, which the text and check helpers
    // keep.
    shell.setLayout(new GridLayout(2, false));
    new Label(shell, SWT.NONE).setText("個人");
    Combo personCombo = new Combo(shell, SWT.READ_ONLY);
    // Names are added in member order, so a combo index is also an index into members.
    for (Person p: members) personCombo.add(p.psn_name);
    personCombo.select(0);
    // All texts are filled from the first member; choosing another person in the combo leaves them
    // unchanged.
    Text groupName = text(shell, "グループ名", members[0].psn_name);
    Text groupYomi = text(shell, "グループよみ", members[0].psn_yomi);
    Button keepPerson = check(shell, "個人を残す");
    Text personName = text(shell, "個人名", members[0].psn_name);
    Text personYomi = text(shell, "個人よみ", members[0].psn_yomi);
    Button eachMember = check(shell, "各個人をグループメンバーにする");
    Button ok = new Button(shell, SWT.PUSH);
    ok.setText("OK");
    Button cancel = new Button(shell, SWT.PUSH);
    cancel.setText("キャンセル");
    // Cancel closes and disposes the shell without setting result.
    cancel.addListener(SWT.Selection, e -> shell.close());
    ok.addListener(SWT.Selection, e -> {
      GroupSplitter splitter = new GroupSplitter(members[personCombo.getSelectionIndex()]);
      splitter.groupName = groupName.getText();
      splitter.groupYomi = groupYomi.getText();
      splitter.keepPerson = keepPerson.getSelection();
      splitter.personName = personName.getText();
      splitter.personYomi = personYomi.getText();
      splitter.eachPersonIsMember = eachMember.getSelection();
      // On a validation message the error is shown and the shell stays open for correction.
      String error = splitter.getError();
      if (error != null) {
        MessageDialogs.showError(shell, error);
        return;
      }
      // result is set only here, after getError returned null.
      result = splitter;
      shell.close();
    });
    shell.setDefaultButton(ok);
    shell.pack();
    shell.open();
    Display display = shell.getDisplay();
    // Runs a local event loop, so open blocks until the shell is disposed by OK or Cancel.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    return result;
  }

  private static Text text(Shell shell, String label, String value) {
    new Label(shell, SWT.NONE).setText(label);
    Text text = new Text(shell, SWT.BORDER);
    // A null field value is shown as an empty text.
    text.setText(value == null ? "" : value);
    text.setLayoutData(new GridData(200, SWT.DEFAULT));
    return text;
  }

  private static Button check(Shell shell, String label) {
    // The empty label fills the first column so the check box sits under the text fields in the
    // second.
    new Label(shell, SWT.NONE);
    Button button = new Button(shell, SWT.CHECK);
    button.setText(label);
    return button;
  }
}
