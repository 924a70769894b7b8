/*
 * The toolkit rules the screens rest on: DialogBuilder's border layout (margins and spacing, a
 * bar of buttons keeping its height when short, a tall bottom yielding to the centre), filling
 * the controller's fields, a narrow grid's name column, a label's longer text widening its open
 * window, a grid selection reaching its handler (also through selectRow), a grid column's whole
 * title, number columns' text, a shell kept within the screen.
 * Needs a display (Xvfb where there is no screen).
 */
package com.cm55.grid;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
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

/**
 * The tests share no state. JUnit makes a new instance for each test method, so every test gets
 * its own shell and Controller, both built again by setUp.
 */
public class DialogBuilderTest {

  public static class Controller {
    @Bound public Label2 statusLabel;
    @Bound public Button okButton;
    @Bound public GridEvents listGrid;
    /**
     * The last event handed to gridSelected, or null until a selection reaches the handler; the
     * selection tests check it is not null.
     */
    GridSelectionEvent selected;
    @EventHandler public void gridSelected(GridSelectionEvent e) { selected = e; }
  }

  private Display display;
  private Shell shell;
  private Controller c = new Controller();

  @Before public void setUp() {
    display = Display.getDefault();
    shell = new Shell(display);
    // A label on top, the grid as the centre and a bar holding the OK button at the bottom. The
    // first test reads Margin(5, 6) as left 5 and top 6, and the 4 of Spacing(3, 4) as the gap
    // between rows.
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
    // The grid's top is attached to the label, 4 below it. Its bottom offset of -4 keeps it 4
    // pixels above whatever its bottom is attached to.
    FormData center = (FormData)c.listGrid.getControl().getLayoutData();
    assertSame(c.statusLabel, center.top.control);
    assertEquals(4, center.top.offset);
    assertEquals(-4, center.bottom.offset);
    // 操作ボタンは右寄せ
    shell.setSize(400, 300);
    // ラベルの配置し直しは次のイベント処理まで持ち越される
    while (display.readAndDispatch()) {}
    // Lays out the shell and every descendant now, so the bounds read next are current.
    shell.layout(true, true);
    assertTrue(c.okButton.getParent().getBounds().width > c.okButton.getBounds().width);
    assertTrue(c.okButton.getBounds().x > 0);
  }

  @Test public void longerLabelTextWidensItsOpenWindow() {
    Colors.setDisplay(display); // 表が描かれる色（プログラムは起動時に与える）
    shell.setSize(200, 150);
    // The shell is opened here because the widening under test concerns an open window.
    shell.open();
    c.statusLabel.setText("状態：受注３件、発送待ち２件、入金待ち１件（本日締め分を含む）");
    // 配置し直しと窓の広げは次のイベント処理で行われる
    for (int i = 0; i < 5; i++) while (display.readAndDispatch()) {}
    // The label must be at least as wide as its preferred width for the new, longer text, so none
    // of it is cut.
    assertTrue(c.statusLabel.getSize().x >= c.statusLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
  }

  @Test public void shortColumnLayoutKeepsItsButtonBar() {
    // At 170 high the column is short; the bar must still get the height it asks for at its
    // current width.
    shell.setSize(400, 170);
    while (display.readAndDispatch()) {}
    shell.layout(true, true);
    Control bar = c.okButton.getParent();
    assertEquals(bar.computeSize(bar.getSize().x, SWT.DEFAULT).y, bar.getSize().y);
  }

  @Test public void tallBottomYieldsToTheCentre() {
    Shell s = new Shell(display);
    // A separate shell with a null spacing, one centre grid and a bottom list of two grids; the
    // null names leave no controller field to fill.
    new DialogBuilder().applyLayout(s, c, new Layouts.ColumnLayout(null, new FieldItem(null, GridEvents.class),
      new ItemList(new FieldItem(null, GridEvents.class), new FieldItem(null, GridEvents.class))));
    // The test takes the shell's first child to be the centre grid.
    Control centre = s.getChildren()[0];
    int want = centre.computeSize(400, SWT.DEFAULT).y;
    // computeTrim turns a client area of 400 by want * 5 / 4 into a shell size. If want is 200,
    // that leaves 50 for the two bottom grids, less than they ask, so the bottom must shrink and
    // the centre keep its 200.
    Rectangle r = s.computeTrim(0, 0, 400, want + want / 4);
    s.setSize(r.width, r.height);
    while (display.readAndDispatch()) {}
    s.layout(true, true);
    assertEquals(want, centre.getSize().y);
    // tearDown disposes only the field shell, so this one is disposed here.
    s.dispose();
  }

  @Test public void narrowGridKeepsItsNameColumn() {
    // The name column gets null where the others get a sample text; 150 wide is the narrow case.
    c.listGrid.setColumns(new GridControl.Column("コード", "12345678"), new GridControl.Column("名前", null), new GridControl.Column("金額", "1234567890"));
    shell.setSize(150, 300);
    shell.layout(true, true);
    // 幅指定の列だけで表が埋まっても、名前の列は幅を持ち、右の列は左の列に重ならない
    assertTrue(c.listGrid.table.getCellRect(0, 1).width > 0);
    assertTrue(c.listGrid.table.getCellRect(0, 2).x > c.listGrid.table.getCellRect(0, 1).x);
  }

  @Test public void gridSelectionReachesHandler() {
    c.listGrid.setColumns(new GridControl.Column[] { new GridControl.TextColumn("名前", null) });
    c.listGrid.setRowCount(3);
    // The handler is found by the method name string, so renaming gridSelected breaks this
    // registration.
    c.listGrid.addListener(GridSelectionEvent.class, c, "gridSelected");
    // Selects row 2 at column 0; the event must carry row 2.
    c.listGrid.setSelection(2, 0);
    assertNotNull(c.selected);
    assertEquals(2, c.selected.row);
  }

  @Test public void gridSelectRowSelectsTheRow() {
    c.listGrid.setColumns(new GridControl.Column[] { new GridControl.TextColumn("名前", null) });
    c.listGrid.setRowCount(3);
    c.listGrid.addListener(GridSelectionEvent.class, c, "gridSelected");
    // 画面は選択の通知で明細を読み込む（棚卸の入力履歴など）
    c.listGrid.selectRow(2);
    assertEquals(2, c.listGrid.getSelectedRow());
    assertNotNull(c.selected);
    assertEquals(2, c.selected.row);
  }

  @Test public void gridColumnShowsItsWholeTitle() {
    // The sample "0000" is narrower than the title, so the column's width has to come from the
    // title.
    c.listGrid.setColumns(new GridControl.Column[] { new GridControl.Column("ソート", "0000") });
    GridControl grid = (GridControl)c.listGrid.getControl();
    GC gc = new GC(grid);
    // Measured with a GC on the grid so the grid's own font is used; the GC is disposed straight
    // after.
    int title = gc.stringExtent("ソート").x;
    gc.dispose();
    // 文字はセルの端から(行の高さ－フォントの高さ)/2離して描かれ、はみ出すと印が付く(「ソ▸」)
    assertTrue(grid.getColumns().computeWidths(grid, 400)[0] - (grid.getRowHeight() - grid.fontHeight) / 2 >= title);
  }

  @Test public void numberColumnsFormat() {
    // A null number must show as empty text.
    NumberColumn empty = new NumberColumn("数", null) {
      @Override protected Number getNumber(int row) { return null; }
    };
    assertEquals("", empty.getText(0));
    LongColumn amount = new LongColumn("金額", null) {
      @Override protected Number getNumber(int row) { return 1234567L; }
    };
    // That is "1,234,567", the same grouping Numbers gives tables; the column aligns it right.
    assertEquals(com.cm55.util.Numbers.toString(1234567L), amount.getText(0));
    assertEquals(GridControl.Column.ALIGN_RIGHT, amount.getAlignment(0));
  }
  @Test public void aShellIsNeverLargerThanTheScreen() {
    Rectangle area = display.getClientArea();
    // The shell is set 200 wider than the display's client area; fitToContents must bring the
    // width back within it.
    shell.setSize(area.width + 200, 300);
    assertTrue(Dialog.fitToContents(shell).x <= area.width);
  }
}
