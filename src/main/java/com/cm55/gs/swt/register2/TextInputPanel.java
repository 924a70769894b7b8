/*
 * Builds a modal prompt that shows question lines above a KeyInputField and hands back the typed
 * text. The end, single, escape and procedure keys are taken from the stored KeyDefinitions. Each
 * input event is turned into a call to onResult: escape gives null, text gives the text, and a
 * single key gives an empty string. TextInputDialog overrides onResult to store the value and
 * close, and askText returns that stored value.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.DbUtil.BasicStoreAccess;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.KeyInputField.EscapedEvent;
import com.cm55.gs.swt.register2.KeyInputField.InputEvent;
import com.cm55.gs.swt.register2.KeyInputField.SingleKeyEvent;
import com.cm55.gs.swt.register2.KeyInputField.TextEvent;
import com.cm55.gs.swt.register2.KeyInputField.TextMode;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * テキスト入力パネル
 */
public class TextInputPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(TextInputPanel.class);
  
  public Item panelItem;
  
  public TextInputPanel(String question, boolean singleEnter) {
    ArrayList<Item> itemList = new ArrayList<>();
    // StringTokenizer merges consecutive delimiters, so blank lines are dropped. For example,
    // "A\n\nB" yields two label lines.
    StringTokenizer tokens = new StringTokenizer(question, "\n");
    while (tokens.hasMoreTokens()) {
      itemList.add(new SpacerItem(null, tokens.nextToken()));
    }
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null, 
        new LabeledItem(null, "", new ItemList(itemList.toArray(new Item[0]))),
        new FieldItem("textEdit", KeyInputField.class)));
    // singleEnter is stored here but only read later in bindTextEdit, so it is set before
    // initialize runs.
    this.singleEnter = singleEnter;
  }

  @Bound public KeyInputField textEdit;
  
  protected KeyDefinitions keyDefinitions;
  
  protected boolean singleEnter;
  
  @Override
  protected void initialize() {
    bindTextEdit();
  }

  private final void bindTextEdit() {
    BasicStoreAccess prefStore = (BasicStoreAccess) session.getStore(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);
    
    // 入力フィールドを設定する。「確定」キーは、確定のみだが。
    TextMode mode = new TextMode();
    // Whatever keys ENTER and ENTER2 are assigned to end the text entry.
    mode.addEndKeys(new KeyCode[] {
        // 改行を入力するキーは基本的に無効になるように
        keyDefinitions.getKey(
            RegisterFunction.ENTER),
        keyDefinitions.getKey(
            RegisterFunction.ENTER2)
    });
    
    // With singleEnter, the same keys are also registered as single keys, and a SingleKeyEvent
    // reaches onResult as an empty string.
    if (singleEnter) {
      mode.addSingleKeys(new KeyCode[] {
          // 改行を入力するキーは基本的に無効になるように
          keyDefinitions.getKey(
              RegisterFunction.ENTER),
              keyDefinitions.getKey(
                  RegisterFunction.ENTER2)
      });  
    }

    
    textEdit.setMode(mode);
    // 取消、プロシージャキーを記憶。
    textEdit.escapeKey = keyDefinitions.getKey(
        RegisterFunction.ESCAPE);      
    // If no key is assigned to MANKEN, INSERT is used as the procedure key.
    textEdit.procedureKey = keyDefinitions.getKeyOrDefault(
        RegisterFunction.MANKEN, KeyCode.INSERT);        

    // イベントバインド
    textEdit.addListener(InputEvent.class, this, "textEditEvent");
    textEdit.setFocus();
  }

  
  @EventHandler
  protected void textEditEvent(InputEvent e) {
    // Escape is checked first and reported as null, so callers can tell a cancel apart from an
    // empty entry.
    if (e instanceof EscapedEvent) {
      onResult(null);
      return;
    }
    if (e instanceof TextEvent) {
      TextEvent te = (TextEvent)e;
      onResult(te.text);
      return;
    }
    if (e instanceof SingleKeyEvent) {
      onResult("");
      return;
    }
    assert(false);
  }
  
  /**
   * Default does nothing; the dialog subclass overrides it to record the result and close.
   */
  protected void onResult(String text) {}
  
  public static String askText(
      Control parentControl, String title, String question, Font font, Session session,
      boolean singleEnter
      ) {
    return new TextInputDialog(parentControl, title, question, singleEnter).showAndGetResult(font, session);
  }
  
  public static class TextInputDialog extends BaseDialog {

    public TextInputDialog(Control parentControl, String title, String question, boolean singleEnter) {
      super(parentControl, title, DialogMode.PRIMARY_MODAL, true);
      skipBounds = true;
      textInput = new TextInputPanel(question, singleEnter) {
        @Override
        protected void onResult(String text) {
          if (TextInputPanel.log.isTraceEnabled()) TextInputPanel.log.trace("TextInputPanel selected " + text);
          // The result is saved before closing so that showAndGetResult can return it; it stays
          // null if the dialog closes some other way.
          TextInputDialog.this.result = text;
          TextInputDialog.this.close();
        }
      };
      
      Item textInputItem = textInput.panelItem;
      new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(textInputItem));
      getShell().pack();
    }
    
    public TextInputPanel textInput;
    
    protected String result;
    
    public String showAndGetResult(Font font, Session session) {
      textInput.init(session, getShell());
      // The font is applied before packing again so that the shell size fits the chosen font.
      FontHelper.applyFont(getShell(), font);
      getShell().pack();
      super.restoreBounds(null);
      // The value was set by onResult while the dialog ran: the text, an empty string for a single
      // key, or null on escape.
      return result;
    }

 
  }
  
  
}
