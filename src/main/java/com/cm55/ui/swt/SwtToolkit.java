/*
 * Builds the toolkit's widgets over SWT, for the windows that run on an SWT display (the
 * handheld-terminal simulator). Items passed in must be widgets made by this toolkit. Messages
 * and questions are SWT message boxes over the shell of the given item.
 */
package com.cm55.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui.DialogMode;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Item;
import com.cm55.ui.Label2;
import com.cm55.ui.Layout;
import com.cm55.ui.Margin;
import com.cm55.ui.MenuEntry;
import com.cm55.ui.Panel;
import com.cm55.ui.Picture;
import com.cm55.ui.Placeable;
import com.cm55.ui.SelectList;
import com.cm55.ui.Spacing;
import com.cm55.ui.Stack;
import com.cm55.ui.StubToolkit;
import com.cm55.ui.Table;
import com.cm55.ui.TextItem;

public class SwtToolkit extends StubToolkit {

  /**
   * Read each time a container is created, so setSpacing changes only the containers made after
   * it; the same holds for margin and the windows made by createWindow.
   */
  private Spacing spacing = Spacing.STANDARD;
  private Margin margin = Margin.STANDARD;

  @Override
  public void setSpacing(Spacing value) {
    spacing = value;
  }

  @Override
  public void setMargin(Margin value) {
    margin = value;
  }

  /**
   * Climbs the item's parent chain to its window and returns that window's SWT shell, building the
   * shell if it does not exist yet; the item must already sit under a window, otherwise the climb
   * fails on a null parent.
   */
  private static Shell shellOf(Item item) {
    return item.getShell().getControl();
  }

  @Override
  public DialogMode createWindow(String title, Item item) {
    // The item must be a widget of this toolkit, or the cast throws ClassCastException; the window
    // becomes its parent and keeps the margin current at this call.
    return new SwtWindow(margin, title, (SwtWidget<?>) item);
  }

  @Override
  public void showError(Item item, String message) {
    var box = new MessageBox(shellOf(item), SWT.ICON_ERROR | SWT.OK);
    box.setText("エラー");
    box.setMessage(message);
    box.open();
  }

  @Override
  public boolean askYesNo(Item item, String message) {
    var box = new MessageBox(shellOf(item), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
    box.setMessage(message);
    // Only a Yes answer gives true; any other result of the box gives false.
    return box.open() == SWT.YES;
  }

  @Override
  public FileChooser createFileChooser(Item parent) {
    // Chooses folders, not files; the dialog is built on the shell of the parent's window.
    return new DirectoryChooser(shellOf(parent));
  }

  @Override
  public TextItem createTextItem(String text) {
    return new TextLabel(text);
  }

  @Override
  public MenuEntry createMenuEntryFor(String text, Object target, String method) {
    return new Button(text, target, method);
  }

  @Override
  public SelectList createList(String[] entries, Object target, String method) {
    return new ComboList(entries, target, method);
  }

  @Override
  public Table createTable() {
    return new PaintCanvas();
  }

  @Override
  public Label2 createLabel(String caption, Item item) {
    return new TitledGroup(caption, item);
  }

  @Override
  public Layout createRowLayout(Item left, Item center, Item right) {
    // Passing exactly three children lets the container give the extra width to center when it is
    // not null.
    return new SwtContainer(SwtContainer.Kind.ROW, spacing, left, center, right);
  }

  @Override
  public Stack createStack(Item... items) {
    return new SwtContainer(SwtContainer.Kind.STACK, spacing, items);
  }

  @Override
  public Panel createPanel(Item... items) {
    return new SwtContainer(SwtContainer.Kind.COLUMN, spacing, items);
  }

  @Override
  public Placeable createSpacer(Item item) {
    // Spacer and separator are built alike: one item filling a composite.
    return new SwtContainer(SwtContainer.Kind.WRAP, spacing, item);
  }

  @Override
  public Placeable createSeparator(Item item) {
    return new SwtContainer(SwtContainer.Kind.WRAP, spacing, item);
  }

  @Override
  public Picture createImage(byte[] bytes) {
    return new SwtPicture(bytes);
  }
}
