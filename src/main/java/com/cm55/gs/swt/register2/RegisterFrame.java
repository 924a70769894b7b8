/*
 * Opens the register's main window: a maximized shell holding a RegisterTabs panel that runs on
 * its own session from the application database. The constructor builds the shell, lays out the
 * panel, initializes it and shows the window. A close request on the shell is routed through
 * canClose and close, which ask the panel first, then notify listeners with a FrameEvent, and then
 * release the panel and the session.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.border.BorderFactory;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.MenuBarLayout;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class RegisterFrame extends WindowFrame<RegisterTabs> {
    
  private static final Logger logger = LoggerFactory.getLogger(RegisterFrame.class);
  
  public Shell shell;
  protected Session session;
  protected RegisterTabs mainPanel;
  
  public RegisterFrame() {
    if (logger.isTraceEnabled()) logger.trace("RegisterFrame()");
    // The session lives as long as the frame and is closed in close.
    session = AppContext.database.createSession(null);
    shell = new Shell(display, SWT.SHELL_TRIM);

    shell.setText("商品スタッフII レジスター");
    shell.setImage(Icons.getImage("regi.gif"));

    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        // Setting doit to false cancels the close whenever the panel refuses it.
        if (!canClose()) {e.doit = false; return;}
        close();
      }
    });

    Composite content;
    // When connected, a bordered composite inside the shell becomes the layout target instead of
    // the shell itself.
    if (!AppContext.connected) content = shell; else content = BorderFactory.createBorderedComposite(shell);
      // コントロール作成      
      mainPanel = new RegisterTabs(shell, session);

    if (logger.isTraceEnabled()) logger.trace("Start layouting");
    // レイアウティング  
    try {
      new DialogBuilder().applyLayout(content, this, new MenuBarLayout(mainPanel.getPanelItem()));
    } catch (RuntimeException ex) {
      // A layout failure is only logged, so the window still opens.
      logger.error("???", ex);
    }

    if (logger.isTraceEnabled()) logger.trace("End layouting");
    // The panel is initialized with the session and shell after layout, and setup runs after that.
    mainPanel.init(session, shell);
    mainPanel.setup();
    
    // ウィンドウマネージャが無いと最大化されないので、先に画面いっぱいの大きさにしておく。
    // setupでレジ用の文字の大きさにした後なので、全体を並べ直す
    shell.setBounds(display.getClientArea());
    shell.layout(true, true);
    shell.setMaximized(true);
    shell.open();
    if (logger.isTraceEnabled()) logger.trace("End of constructor");
  }

  /** アクティベートされた時 */
  @Override
  public void activate() {
    if (logger.isTraceEnabled()) logger.trace("activate");
    shell.setMaximized(true);
    shell.setActive();
  }

  /** 閉じることができるかどうか */
  @Override
  public boolean canClose() {
    if (logger.isTraceEnabled()) logger.trace("canClose");
    return mainPanel.canClose();
  }

  /** クローズ  */
  @Override
  public void close() {
    if (logger.isTraceEnabled()) logger.trace("onClose");
    dispatch(new FrameEvent(this));
    
    // The panel is disposed before the session it was given is closed.
    mainPanel.dispose();
    session.close();
  }
}
