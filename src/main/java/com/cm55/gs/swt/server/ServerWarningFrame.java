/*
 * Opens a list frame titled サーバ警告 around a ServerWarningPanel and routes server warnings to it.
 * The static warningFrame holder creates the frame when asked and remembers it. Its acceptEvent
 * handler passes each ServerWarningEvent to the panel's onWarning.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.intf.ServerWarningEvent;
import com.cm55.gs.swt.dialog2.ListPanel;
import com.cm55.gs.swt.dialog2.WindowFrame.FrameEvent;
import com.cm55.gs.swt.dialog2.WindowFrame.FrameHolder;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * サーバの警告状態一覧
 */
public class ServerWarningFrame extends ListPanel<ServerWarningPanel> {

  private static final Logger logger = LoggerFactory.getLogger(ServerWarningFrame.class);


  public ServerWarningFrame() {
    super(
        "サーバ警告",
        new ServerWarningPanel(),
        false,
        null
    );
  }

  /**
   * acceptEvent uses the frame kept by createFrame, so a warning handled before createFrame has
   * run would find frame still null.
   */
  public static FrameHolder<ServerWarningFrame> warningFrame = new FrameHolder<ServerWarningFrame>() {
    ServerWarningFrame frame;

    @Override
    protected ServerWarningFrame createFrame() {
      frame = new ServerWarningFrame();
      return frame;
    }

    @Override
    @EventHandler
    protected void frameClosing(FrameEvent event) {
    
      // Closing adds nothing of its own and leaves the work to FrameHolder.
      super.frameClosing(event);
    }
    
    @EventHandler
    public void acceptEvent(ServerWarningEvent sve) {
      if (logger.isTraceEnabled()) logger.trace("acceptEvent "+sve);
      frame.panel.onWarning(sve);
    }
    
    
  };

}
