/*
 * Wraps one text item in a form panel and backs two dialogs: a read-only viewer and an editor. The
 * constructor builds the FormItem around the @Bound textArea, and initialize later applies the
 * editable flag. getValidatedText reads the text and dispatches a TextInputValue so that
 * registered handlers can set errorMessage. It then either shows a warning and returns null, or
 * returns the text unchanged.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * テキスト入力の共通エディタパネル。
 */
public class TextInputPanel extends BasePanel {

  /** ログ */
  private static final Logger log = LoggerFactory.getLogger(TextInputPanel.class);

  private boolean editMode;
  
  /** テキスト領域 */
  @Bound
  public TextItem textArea;

  /** コンストラクタ */
  public TextInputPanel(boolean editable) {
    this.editMode = editable;
    panelItem = new FormItem(this,
        new LabeledItem(null, "", new FieldItem("textArea", TextItem.class)));    
  }
  
  /** 初期化 */
  @Override
  protected void initialize() {
    textArea.setEditable(editMode);
  }

  /** 入力値をセットする */
  public void setInput(String str) {
    textArea.setText(str);    
  }

  /** アクション */
  public class TextInputValue {
    public final String text;
    public String errorMessage;
    private TextInputValue(String text) {
      this.text = text;
    }
  }

  protected String validate(String str) {    
    return null;
  }
     
  /**
   * Returns null only when a handler sets errorMessage, and in that case only after the warning
   * has been shown. A caller must treat null as rejected input; EditableTextPanel.getOutput hands
   * the result straight back.
   */
  public String getValidatedText() {
    String str = textArea.getText();
    TextInputValue actionValue = new TextInputValue(str);
    dispatch(actionValue);
    String errorMessage = actionValue.errorMessage;
    if (errorMessage != null) {
      MessageDialogs.showWarning(getShell(), errorMessage);
      return null;
    }
    return str;
  }

  public static class ReadOnlyTextPanel extends BaseErrorDialog<TextInputPanel, String> {

    public ReadOnlyTextPanel(Control parent, String title) {
      super(parent, title, new TextInputPanel(false));    
    }

    @Override
    protected void setInput(String input) {
      panel.setInput(input);
    }
  }
  
  /** 内容編集用ダイアログ */
  public static class EditableTextPanel extends BaseEditorDialog<TextInputPanel, String> {

    public EditableTextPanel(Control parent, String title) {
      super(parent, title, new TextInputPanel(true));
      // checkText is registered by method name and leaves errorMessage null, so as written
      // getValidatedText accepts any text in this dialog.
      panel.addListener(TextInputValue.class, this, "checkText");
    }
    
    /** テキスト検査イベントのハンドラ。ここでは何もしない */
    @EventHandler
    public void checkText(TextInputValue value) {
    }
    
    @Override
    protected void setInput(String input) {
      panel.setInput(input);
    }
    @Override
    protected String getOutput() {
      return panel.getValidatedText();
    }  
  }
  
}
