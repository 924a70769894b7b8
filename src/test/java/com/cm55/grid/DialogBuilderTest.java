/*
 * The toolkit rules the screens rest on: DialogBuilder's border layout (margins and spacing),
 * filling the controller's fields, a label's longer text widening its open window, a grid
 * selection reaching its handler, number columns' text.
 * Needs a display (Xvfb where there is no screen).
 */
package com.cm55.grid;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cm55.grid.GridControl.LongColumn;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

public class DialogBuilderTest {

  public static class Controller {
    @Bound public Label2 statusLabel;
    @Bound public Button okButton;
    @Bound public GridEvents listGrid;
    GridSelectionEvent selected;
    @EventHandler public void gridSelected(GridSelectionEvent e) { selected = e; }
  }

  private Display display;
  private Shell shell;
  private Controller c = new Controller();

  @Before public void setUp() {
    display = Display.getDefault();
    shell = new Shell(display);
    new DialogBuilder().applyLayout(shell, c,
      new Layouts.ColumnLayout(new Spacing(3, 4),
        new LabelItem("statusLabel", "状態"),
        new FieldItem("listGrid", GridEvents.class),
        new ItemContainer.ActionItem(new ButtonItem("okButton", "OK", (String)null))),
      new Margin(5, 6));
  }

  @After public void tearDown() {
    shell.dispose();
  }

  @Test public void columnLayoutPlacesItemsWithMarginAndSpacing() {
    assertEquals("状態", c.statusLabel.getText());
    FormData top = (FormData)c.statusLabel.getLayoutData();
    assertEquals(6, top.top.offset);
    assertEquals(5, top.left.offset);
    FormData center = (FormData)c.listGrid.getControl().getLayoutData();
    assertSame(c.statusLabel, center.top.control);
    assertEquals(4, center.top.offset);
    assertEquals(-4, center.bottom.offset);
    // 操作ボタンは右寄せ
    shell.setSize(400, 300);
    // ラベルの配置し直しは次のイベント処理まで持ち越される
    while (display.readAndDispatch()) {}
    shell.layout(true, true);
    assertTrue(c.okButton.getParent().getBounds().width > c.okButton.getBounds().width);
    assertTrue(c.okButton.getBounds().x > 0);
  }

  @Test public void buttonBarKeepsItsHeightWhenTheCentreIsShort() {
    int h = shell.computeSize(400, SWT.DEFAULT).y;
    shell.setSize(400, h - 40); // 中央の表が推奨の高さに足りない
    while (display.readAndDispatch()) {}
    shell.layout(true, true);
    assertTrue(c.okButton.getParent().getSize().y >= c.okButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
  }

  @Test public void longerLabelTextWidensItsOpenWindow() {
    Colors.setDisplay(display); // 表が描かれる色（プログラムは起動時に与える）
    shell.setSize(200, 150);
    shell.open();
    c.statusLabel.setText("状態：受注３件、発送待ち２件、入金待ち１件（本日締め分を含む）");
    // 配置し直しと窓の広げは次のイベント処理で行われる
    for (int i = 0; i < 5; i++) while (display.readAndDispatch()) {}
    assertTrue(c.statusLabel.getSize().x >= c.statusLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
  }

  @Test public void gridSelectionReachesHandler() {
    c.listGrid.setColumns(new GridControl.Column[] { new GridControl.TextColumn("名前", null) });
    c.listGrid.setRowCount(3);
    c.listGrid.addListener(GridSelectionEvent.class, c, "gridSelected");
    c.listGrid.setSelection(2, 0);
    assertNotNull(c.selected);
    assertEquals(2, c.selected.row);
  }

  @Test public void numberColumnsFormat() {
    NumberColumn empty = new NumberColumn("数", null) {
      @Override protected Number getNumber(int row) { return null; }
    };
    assertEquals("", empty.getText2(0));
    LongColumn amount = new LongColumn("金額", null) {
      @Override protected Number getNumber(int row) { return 1234567L; }
    };
    assertEquals(com.cm55.util.Numbers.toString(1234567L), amount.getText2(0));
    assertEquals(GridControl.Column.ALIGN_RIGHT, amount.getAlignment(0));
  }
}
