/*
 * Opens a panel in its own top-level shell with its own database session. The constructor works in
 * order: it opens the session, builds the shell and its close listener, lays out the panel's
 * items, and inits the panel with the session and shell. It then sizes and shows the window: a
 * maximized one fills the screen, any other grows from its saved (or default) size until its
 * contents fit and is centred.
 * Closing fires a FrameEvent and closes the session. For windows not maximized it also saves the
 * bounds under the concrete class name, so the next window of that class reopens at that size.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.MenuBarLayout;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.WindowState;
import com.cm55.gs.swt.border.BorderFactory;
import com.cm55.gs.swt.panel.BasePanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * パネルを独立したウインドウに表示する
 */
public abstract class ListPanel<T extends BasePanel> extends WindowFrame<T> {
  
  public Shell shell;
  
  protected Session session;
  
  protected T panel;

  /** 最大化で開いたか否か */
  protected boolean maximized;
  
  protected ListPanel(String title, T panel, boolean maximized, Image iconImage) {
    this.panel = panel;
    this.maximized = maximized;
    session = AppContext.database.openSession(null);
    shell = new Shell(display, SWT.MAX|SWT.MIN|SWT.CLOSE|SWT.RESIZE|SWT.TITLE);
    shell.setText(title);
    if (iconImage == null) iconImage = Icons.getImage("logo.gif");
    shell.setImage(iconImage);
    // Closing can be vetoed through canClose, which here always allows it but is overridable.
    shell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        if (!canClose()) {
          e.doit = false;
          return;
        }
        close();
      }
    });

    Composite content = shell;
    // A bordered wrapper is used only when AppContext.connected is set.
    if (AppContext.connected) content = BorderFactory.createBorderedComposite(shell);
    
    new DialogBuilder().applyMarginLayout(content, this, new MenuBarLayout(panel.getPanelItem()));
    
    // パネルを初期化する
    panel.init(session, shell);
    
    if (maximized) {
       // ウィンドウマネージャが無いと最大化されないので、画面いっぱいの大きさにもしておく
       this.shell.setBounds(display.getClientArea());
       this.shell.setMaximized(true);
    } else {
       // The saved size is applied only when not maximized; only width and height are used, not
       // the position.
       Rectangle rect = WindowState.getBounds(this.getClass().getName());
       if (rect != null) this.shell.setSize(rect.width, rect.height);
       // 内容が収まるまで広げ、画面の中央に置く
       Dialog.fitToContents(shell);
       Dialog.centerShell(shell);
    }
    // ウインドウを開く
    shell.setVisible(true);
  }
  
  @Override
  public void activate() {
    if (maximized) shell.setMaximized(true);
    shell.setActive();
  }
  
  @Override
  public boolean canClose() {
    return true;
  }
  
  @Override
  public void close() {
    dispatch(new FrameEvent(this));
    session.commit(null);
    session.close();
    // Maximized windows never save bounds, matching the constructor, which never restores them in
    // that case.
    if (!maximized) {
      WindowState.putBounds(this.getClass().getName(), shell.getBounds());
    }   
  }
  
  public T getPanel() { return panel; }
  
  
}
