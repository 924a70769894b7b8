/*
 * Toolkit implementation in which every operation except dispose throws InternalError via fail.
 * This lets code that needs a Toolkit instance be built and run as long as no widgets are actually
 * created. The return statements after fail are never reached, but the compiler still requires
 * them for non-void methods.
 */
package com.cm55.ui;

public class StubToolkit implements Toolkit {
  
  /**
   * Throws unconditionally, so every method that calls it ends here.
   */
  private void fail() {
    throw new InternalError();
  }

  @Override
  public void setSpacing(Spacing value) {fail();
  }

  @Override
  public void setMargin(Margin value) {fail();
  }

  @Override
  public DialogMode createWindow(String title, Item root) {fail();return null;
  }

  @Override
  public Dialog createDialog(String title, Item root) {fail();return null;
  }

  @Override
  public Dialog createChildDialog(Shell2 parent, String title, Item root) {fail();return null;
  }

  @Override
  public void showMessage(Item parent, String title) {fail();
  }

  @Override
  public void showWarning(Item parent, String title) {fail();
  }

  @Override
  public void showError(Item parent, String title) {fail();
  }

  @Override
  public boolean confirm(Item parent, String title) {fail();return false;
  }

  @Override
  public boolean askYesNo(Item parent, String title) {fail();return false;
  }

  @Override
  public FileChooser createFileChooser(Item parent) {fail();return null;
  }

  @Override
  public TextItem createTextItem(String string) {fail();return null;
  }

  @Override
  public TextItem createImageItem(Picture picture) {fail();return null;
  }

  @Override
  public MenuEntry createSubmenu(String label) {fail();return null;
  }

  @Override
  public MenuEntry createMenuEntryFor(String label, Object sender, String method) {fail();return null;
  }

  @Override
  public MenuEntry createMenuEntry(String label, Object sender) {fail();return null;
  }

  @Override
  public SelectList createList(String[] items, Object sender, String method) {fail();return null;
  }

  @Override
  public Table createTable() {fail();return null;
  }

  @Override
  public EditableText createGroup() {fail();return null;
  }

  @Override
  public PasswordField createPasswordField() {fail();return null;
  }

  @Override
  public ProgressBar2 createProgressBar() {fail();return null;
  }

  @Override
  public CheckBox createCheckBox(String title) {fail();return null;
  }

  @Override
  public TextInput createTextInput() {fail();return null;
  }

  @Override
  public Canvas createCanvas() {fail();return null;
  }

  @Override
  public TextArea createEventLoop() {fail();return null;
  }

  @Override
  public Label2 createLabel(String caption, Item parent) {fail();return null;
  }

  @Override
  public Layout createGridLayout(Item left, Item center, Item bottom, Item top, Item right) {fail();return null;
  }

  @Override
  public Layout createRowLayout(Item left, Item center, Item right) {fail();return null;
  }

  @Override
  public Layout createColumnLayout(Item top, Item center, Item bottom) {fail();return null;
  }

  @Override
  public Stack createStack(Item... items) {fail();return null;
  }

  @Override
  public Placeable createSpacer(Item item) {fail();return null;
  }

  @Override
  public Placeable createImageView(Item item) {fail();return null;
  }

  @Override
  public Placeable createRadio(Item item) {fail();return null;
  }

  @Override
  public Placeable createToolbar(Item item) {fail();return null;
  }

  @Override
  public Placeable createArea(Item item) {fail();return null;
  }

  @Override
  public Placeable createScroll(Item item) {fail();return null;
  }

  @Override
  public Placeable createSeparator(Item item) {fail();return null;
  }

  @Override
  public Placeable createIcon(Item item) {fail();return null;
  }

  @Override
  public Placeable createTab(Item item) {fail();return null;
  }

  @Override
  public Flow createFlow(Item... layouts) {fail();return null;
  }

  @Override
  public Selectable createBox(Item... items) {fail();return null;
  }

  @Override
  public Panel createPanel(Item... items) {fail();return null;
  }

  @Override
  public Picture createImage(byte[] bytes) {fail();return null;
  }

  @Override
  public void runSync(Runnable relayout) {fail();
  }

  /**
   * The only method that does not throw, so shutdown code can call dispose on the stub without
   * failing.
   */
  @Override
  public void dispose() {
  }

  @Override
  public void invokeLater(Runnable r) {fail();
  }

  @Override
  public Tree createTree(Item item) {fail();return null;
  }

  

}
