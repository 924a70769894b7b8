/*
 * Abstracts window and control creation so UI code depends only on these interfaces. StubToolkit
 * implements it by throwing on every call except dispose. Creation methods return interface types
 * such as Dialog, Table or Placeable, and the placer methods each wrap an existing Item as a
 * Placeable. Global spacing and margins are set through setSpacing and setMargin.
 */
package com.cm55.ui;

public interface Toolkit {
  void setSpacing(Spacing value);

  void setMargin(Margin value);

  DialogMode createWindow(String caption, Item parent);

  Dialog createDialog(String caption, Item parent);

  Dialog createChildDialog(Shell2 dialog, String caption, Item customItem);

  void showMessage(Item window, String note);

  void showWarning(Item window, String note);

  void showError(Item window, String note);

  boolean confirm(Item window, String note);

  boolean askYesNo(Item window, String note);

  FileChooser createFileChooser(Item parent);

  TextItem createTextItem(String string);

  TextItem createImageItem(Picture image);

  MenuEntry createSubmenu(String caption);

  /**
   * Takes the receiver and the method as a name string rather than a callback object.
   */
  MenuEntry createMenuEntryFor(String caption, Object receiver, String method);

  MenuEntry createMenuEntry(String caption, Object receiver);

  SelectList createList(String[] strings, Object receiver, String method);

  Table createTable();

  EditableText createGroup();

  PasswordField createPasswordField();

  ProgressBar2 createProgressBar();

  CheckBox createCheckBox(String caption);

  TextInput createTextInput();

  Canvas createCanvas();

  TextArea createEventLoop();

  Label2 createLabel(String caption, Item parent);

  Layout createGridLayout(Item dummy, Item l, Item r, Item nth, Item sth);

  Layout createRowLayout(Item left, Item center, Item right);

  Layout createColumnLayout(Item top, Item center, Item bottom);

  /**
   * Varargs, so a call with no items is accepted at compile time.
   */
  Stack createStack(Item... items);

  /** 何もしないPlacer */
  Placeable createSpacer(Item item);

  /** EoLアライメントにするPlacer */
  Placeable createImageView(Item item);

  /** ランクとアラインメントを調整するPlacer。 */
  Placeable createRadio(Item item);

  /** ランクとアラインメントを調整するPlacer。 */
  Placeable createToolbar(Item item);

  /** ラベルつきPlacer */
  Placeable createArea(Item item);

  /** ラベルつきPlacer。ランク。 */
  Placeable createScroll(Item item);

  /** 複数状態を切り替えられるPlacer */
  Placeable createSeparator(Item item);

  /**
   * Takes an Item and returns a Placeable, like the other placers.
   */
  Placeable createIcon(Item item);

  /** 垂直にボタンが並ぶPlacer */
  Placeable createTab(Item item);


  /**
   * Accepts any number of items, including none.
   */
  Flow createFlow(Item... items);

  Selectable createBox(Item... items);

  Tree createTree(Item caption);

  Panel createPanel(Item... items);

  Picture createImage(byte[] bytes);

  void runSync(Runnable relayout);

  void dispose();

  void invokeLater(Runnable r);
}
