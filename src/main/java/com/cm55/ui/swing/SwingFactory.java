/*
 * Creates the Swing implementations of the toolkit's widget types, handing every container the
 * spacing and margin currently stored in the factory. Items passed in must be widgets made by this
 * factory, because each is cast to WidgetBase. Message and confirmation prompts go through
 * JOptionPane, parented to the given item's component. Factory methods for types that have no
 * implementation always throw InternalError.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Button;
import com.cm55.ui.Canvas;
import com.cm55.ui.CheckBox;
import com.cm55.ui.Dialog;
import com.cm55.ui.EditableText;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Form;
import com.cm55.ui.Item;
import com.cm55.ui.Label2;
import com.cm55.ui.Layout;
import com.cm55.ui.Margin;
import com.cm55.ui.PasswordField;
import com.cm55.ui.Picture;
import com.cm55.ui.ProgressBar2;
import com.cm55.ui.SelectList;
import com.cm55.ui.Selectable;
import com.cm55.ui.Shell2;
import com.cm55.ui.Spacing;
import com.cm55.ui.Stack;
import com.cm55.ui.StubToolkit;
import com.cm55.ui.Table;
import com.cm55.ui.TextArea;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.Tree;
import com.cm55.ui.Wrapper;
import com.cm55.util.Converter;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SwingFactory extends StubToolkit {
  /**
   * Containers receive these objects when they are created, so a later setSpacing or setMargin
   * affects only containers made afterwards.
   */
  private Spacing spacing = new Spacing(0, 0);
  private Margin margin = new Margin(0, 0);

  @Override
  public void setSpacing(Spacing spacing) {
    this.spacing = spacing;
  }

  @Override
  public void setMargin(Margin margin) {
    this.margin = margin;
  }

  private WidgetBase[] toWidgets(Item[] items) {
    // Casts each Item to WidgetBase into a WidgetBase array; an item that is not a WidgetBase
    // throws ClassCastException.
    return new Converter<Item, WidgetBase>(WidgetBase.class) {
      @Override
      public WidgetBase convert(Item value) {
        return (WidgetBase) value;
      }
    }.toTypedArray(items);
  }


  @Override
  public Label2 createLabel(String label, Item item) {
    // The label text becomes the frame title of a TitledPanel around the item.
    return new TitledPanel(margin, label, (WidgetBase) item);
  }

  @Override
  public Stack createStack(Item... items) {
    return new GridPanel(spacing, margin, toWidgets(items));
  }

  @Override
  public SelectList createList(String[] entries, Object target, String method) {
    return new RadioGroup(entries, target, method);
  }

  @Override
  public void showError(Item item, String label) {
    // Shows a modal message box with an error icon over the item's component.
    JOptionPane.showMessageDialog(componentOf(item), label, "エラー", JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showMessage(Item item, String label) {
    JOptionPane.showMessageDialog(componentOf(item), label);
  }

  @Override
  public void showWarning(Item item, String message) {
    JOptionPane.showMessageDialog(componentOf(item), message, "警告", JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Null passes through, so JOptionPane falls back to its default frame as the parent.
   */
  private Component componentOf(Item item) {
    if (item == null)
      return null;
    return ((WidgetBase) item).getComponent();
  }

  @Override
  public com.cm55.ui.Panel createPanel(Item... items) {
    return new VerticalPanel(spacing, margin, toWidgets(items));
  }

  @Override
  public com.cm55.ui.DialogMode createWindow(String title, Item item1) {
    return new WindowFrame(margin, title, (WidgetBase) item1);
  }

  @Override
  public EditableText createGroup() {
    return new TextField();
  }

  @Override
  public Canvas createCanvas() {
    return new ProgressWidget();
  }

  @Override
  public PasswordField createPasswordField() {
    return new com.cm55.ui.swing.PasswordField();
  }

  @Override
  public ProgressBar2 createProgressBar() {
    return new IntFieldWidget();
  }

  public CheckBox unsupportedCheckBox() {
    fail();
    return null;
  }

  @Override
  public Dialog createDialog(String title, Item item) {
    // Passing no parent makes a dialog with no owner window.
    return new DialogWindow(margin, null, title, (WidgetBase) item);
  }

  @Override
  public Form createFlow(Item... items) {
    return new FormPanel(spacing, margin, toWidgets(items));
  }

  @Override
  public CheckBox createCheckBox(String title) {
    return new CheckBoxWidget(title);
  }

  @Override
  public Selectable createBox(Item... items) {
    return new CardPanel(toWidgets(items));
  }

  @Override
  public Dialog createChildDialog(Shell2 parent, String title, Item item) {
    // The parent must be a WindowBase; DialogWindow then picks the owner window from it.
    return new DialogWindow(margin, (WindowBase) parent, title, (WidgetBase) item);
  }

  @Override
  public Picture createImage(byte[] data) {
    return new ImageData2(data);
  }

  @Override
  public TextItem createTextItem(String string) {
    return new TextLabel(string);
  }

  @Override
  public TextItem createImageItem(Picture imageData) {
    // The picture must be an ImageData2, as produced by createImage.
    return new TextLabel((ImageData2) imageData);
  }

  @Override
  public Button createSubmenu(String text) {
    return new ButtonWidget(text);
  }

  @Override
  public Button createMenuEntry(String text, Object methodTarget) {
    return new ButtonWidget(text, methodTarget);
  }

  @Override
  public TextInput createTextInput() {
    return new LogPanel();
  }

  @Override
  public TextArea createEventLoop() {
    return new TextAreaWidget();
  }

  @Override
  public Table createTable() {
    fail();
    return null;
  }

  @Override
  public FileChooser createFileChooser(Item parent) {
    return new com.cm55.ui.swing.FileChooser();
  }

  @Override
  public Wrapper createSpacer(Item item) {
    fail();
    return null;
  }

  @Override
  public Wrapper createImageView(Item item) {
    fail();
    return null;
  }

  @Override
  public Wrapper createRadio(Item item) {
    fail();
    return null;
  }

  @Override
  public Wrapper createToolbar(Item item) {
    fail();
    return null;
  }

  @Override
  public Wrapper createArea(Item item) {
    fail();
    return null;
  }

  @Override
  public Wrapper createScroll(Item item) {
    // 右寄せ（垂直方向は中央）
    return new AlignedPanel(2, (WidgetBase) item);
  }

  @Override
  public Wrapper createSeparator(Item item) {
    fail();
    return null;
  }

  @Override
  public Wrapper createIcon(Item item) {
    fail();
    return null;
  }

  @Override
  public Wrapper createTab(Item item) {
    fail();
    return null;
  }

  @Override
  public Layout createGridLayout(Item leftTop, Item right, Item rightTop, Item leftBottom, Item rightBottom) {
    fail();
    return null;
  }

  @Override
  public Layout createRowLayout(Item left, Item center, Item right) {
    // Row layout places the three items in the WEST, CENTER and EAST regions, leaving NORTH and
    // SOUTH empty.
    return new BorderPanel(spacing, margin, null, (WidgetBase) left, (WidgetBase) center, (WidgetBase) right, null);
  }

  @Override
  public Layout createColumnLayout(Item top, Item center, Item bottom) {
    // Column layout places them in NORTH, CENTER and SOUTH instead.
    return new BorderPanel(spacing, margin, (WidgetBase) top, null, (WidgetBase) center, null, (WidgetBase) bottom);
  }

  @Override
  public Button createMenuEntryFor(String label, Object instance, String methodName) {
    return new ButtonWidget(label, instance, methodName);
  }

  @Override
  public boolean confirm(Item parent, String string) {
    // OK_OPTION equals YES_OPTION, so OK yields true, while Cancel or closing the prompt yields
    // false.
    int n = JOptionPane.showConfirmDialog(((WidgetBase) parent).getComponent(), string, "", JOptionPane.OK_CANCEL_OPTION);
    if (n != JOptionPane.YES_OPTION)
      return false;
    return true;
  }

  @Override
  public boolean askYesNo(Item parent, String string) {
    // Only Yes returns true; No or closing the prompt returns false.
    int n = JOptionPane.showConfirmDialog(((WidgetBase) parent).getComponent(), string, "", JOptionPane.YES_NO_OPTION);
    if (n != JOptionPane.YES_OPTION)
      return false;
    return true;
  }

  @Override
  public Tree createTree(Item targetInstance) {
    fail();
    return null;
  }

  /**
   * Always throws, so the return null that follows each call is never reached.
   */
  private void fail() {
    throw new InternalError("not yet");
  }

  @Override
  public void runSync(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException)
        throw (RuntimeException) cause;
      if (cause instanceof Error)
        throw (Error) cause;
      throw new RuntimeException(cause);
    }
  }

  @Override
  public void invokeLater(Runnable runnable) {
    // Queues the task on the Swing event dispatch thread and returns without waiting.
    SwingUtilities.invokeLater(runnable);
  }

}
