/*
 * Wraps a JFrame as a top-level window that holds one widget. The constructor creates the frame,
 * turns off Swing's own close handling and installs a close listener. It then places the content
 * through setContent, which makes this window the widget's parent and realizes it into the centre
 * of the padded content pane. Closing runs through events dispatched on this object: a Flagged
 * query that may veto, then Opener, then Closer. The setters store values or update the frame, and
 * return this for chaining.
 */
package com.cm55.ui.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import com.cm55.ui.DialogMode;
import com.cm55.ui.DialogMode.WindowStyle;
import com.cm55.ui.Margin;
import com.cm55.ui.Picture;
import com.cm55.ui.Shell2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * Windowフレーム。
 */
public class WindowFrame extends WindowBase<JFrame, DialogMode> implements DialogMode {

  private static final Logger log = LoggerFactory.getLogger(WindowFrame.class);

  /** JFrame属性群 */
  private EnumSet<WindowStyle> frameAttributes = EnumSet.allOf(WindowStyle.class);

  /** モーダリティ */
  private DialogMode.Modality modalMode = null;

  /** 常に最上位にあるか */
  private boolean stayOnTop = false;

  /**
   * trueならばウィンドウ閉鎖時にdisposeし、falseならばhideする。
   */
  private boolean hideOnClose = false;
  
  /**
   * 作成する。
   */
  WindowFrame(Margin margin, String title, WidgetBase item) {
    super(margin);
    component = new JFrame(title);

    // 閉鎖はWindowListenerで制御する。
    component.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    setResizable(true);    
    
    // With DO_NOTHING_ON_CLOSE the close button only fires windowClosing, so this listener decides
    // whether anything happens.
    component.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e1) {
        
        // close可否イベントを送出
        var canCloseEvent = new Shell2.Flagged(WindowFrame.this);
        dispatch(canCloseEvent);
        // Listeners can clear the flag on the Flagged event; if one does, the handler returns and
        // the frame stays as it is.
        if (!canCloseEvent.enabled) return;
        
        dispatch(new Shell2.Opener(WindowFrame.this));

        // 閉鎖後の動作を決める
        if (hideOnClose) {
          // 閉鎖ボタンでDispose
          component.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        } else {
          // 閉鎖ボタンでHide
          component.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        }
        // JFrame applies its default close operation after window listeners return, so the
        // operation chosen just above governs this close, after Closer has been dispatched.
        dispatch(new Shell2.Closer(WindowFrame.this));        
      }      
      @Override
      public void windowClosed(WindowEvent e) {
      }
      
    });            
    setContent(item);

  }

  @Override
  public DialogMode setIcon(Picture image) {
    // The cast requires the Picture to be an ImageData2; any other implementation throws
    // ClassCastException.
    component.setIconImage(((ImageData2) image).getBufferedImage());
    return this;
  }

  @Override
  public Component getComponent() {
    return component;
  }

  @Override
  public DialogMode setTitle(String title) {
    component.setTitle(title);
    return this;
  }

  @Override
  public DialogMode setAlwaysOnTop(boolean value) {
    stayOnTop = value;
    return this;
  }

  @Override
  public DialogMode setResizable(boolean value) {
    hideOnClose = value;
    return this;
  }

  @Override
  public DialogMode setStyles(EnumSet<WindowStyle> frameAttr) {
    frameAttributes = frameAttr;
    return this;
  }
  
  @Override
  public DialogMode setModality(DialogMode.Modality modalMode) {
    this.modalMode = modalMode;
    return this;
  }

  /**
   * ウィンドウフレームの内容物を設定する。
   */
  private DialogMode setContent(WidgetBase item) {
    if (log.isTraceEnabled()) log.trace("setItem "+item);
    item.setParent(this);

    var content = (JComponent) component.getContentPane();
    // Pads the content by the margin: height on top and bottom, width on left and right.
    content.setBorder(new EmptyBorder(margin.height, margin.width, margin.height, margin.width));
    content.add(item.realize(), BorderLayout.CENTER);
    return this;
  }
  
  /**
   * コンポーネントを返す。
   */
  @Override
  public JFrame realize() {
    return component;
  }

  @Override
  public DialogMode setDefaults() {
    component.setVisible(true);
    return this;
  }

  @Override
  public DialogMode open() {
    component.setVisible(false);
    return this;
  }



}
