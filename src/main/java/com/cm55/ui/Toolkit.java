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

  Dialog createDialog(Shell2 dialog, String caption, Item customItem);

  void showInfo(Item window, String note);

  void showWarning(Item window, String note);

  void showError(Item window, String note);

  boolean confirm(Item window, String note);

  boolean ask(Item window, String note);

  FileChooser createFileChooser(Item parent);

  TextItem createTextItem(String string);

  TextItem createTextItem(Picture image);

  MenuEntry createMenuEntry(String caption);

  /**
   * Takes the receiver and the method as a name string rather than a callback object.
   */
  MenuEntry createMenuEntry(String caption, Object receiver, String method);

  MenuEntry createMenuEntry(String caption, Object receiver);

  SelectList createSelectList(String[] strings, Object receiver, String method);

  Table createTable();

  EditableText createEditableText();

  PasswordField createPasswordField();

  ProgressBar2 createProgressBar();

  CheckBox createCheckBox(String caption);

  TextInput createTextInput();

  Widget createWidget();

  StocktakeListWindow createStocktakeListWindow();

  Label2 createLabel(String caption, Item parent);

  Layout createBorderLayout(Item dummy, Item l, Item r, Item nth, Item sth);

  Layout createHorizontalLayout(Item left, Item center, Item border);

  Layout createVerticalLayout(Item up, Item hr, Item low);

  /**
   * Varargs, so a call with no items is accepted at compile time.
   */
  Stack createStack(Item... items);

  /** 何もしないPlacer */
  Placeable plainPlacer(Item item);

  /** EoLアライメントにするPlacer */
  Placeable eolPlacer(Item item);

  /** ランクとアラインメントを調整するPlacer。 */
  Placeable rankPlacer(Item item);

  /** ランクとアラインメントを調整するPlacer。 */
  Placeable alignedRankPlacer(Item item);

  /** ラベルつきPlacer */
  Placeable labeledPlacer(Item item);

  /** ラベルつきPlacer。ランク。 */
  Placeable labeledRankPlacer(Item item);

  /** 複数状態を切り替えられるPlacer */
  Placeable multiStatePlacer(Item item);

  /**
   * Takes an Item and returns a Placeable, like the other placers.
   */
  Placeable extraPlacer(Item item);

  /** 垂直にボタンが並ぶPlacer */
  Placeable verticalButtonPlacer(Item item);


  /**
   * Accepts any number of items, including none.
   */
  Flow createFlow(Item... items);

  Selectable createSelectable(Item... items);

  Tree createTree(Item caption);

  Panel createPanel(Item... items);

  Picture createPicture(byte[] bytes);

  void invokeAndWait(Runnable relayout);

  void dispose();

  void invokeLater(Runnable r);
}
