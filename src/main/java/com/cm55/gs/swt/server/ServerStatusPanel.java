/*
 * Shows the TerminalService status as an icon plus a text label. initialize loads four icons and
 * registers changeStatus by method name for StatusEvent. It then shows the service's current
 * status text next to the rest icon. changeStatus may arrive on a non-UI thread, so it posts its
 * work through MessageDialogs.invokeLater, where the status kind picks the icon and the status
 * text replaces the label. Pressing the mouse on the status label runs
 * ServerErrorPanel.confirmRejects and shows an information message only when that returns true.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.term.install.TerminalService;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ServerStatusPanel extends BasePanel {
  static final Logger log = LoggerFactory.getLogger(ServerStatusPanel.class);
  Image restImage;
  Image downloadImage;
  Image diskImage;
  Image stopImage;
  /**
   * Tracks which of the four icons is shown, so setImage is only called when the icon actually
   * changes.
   */
  Image currentImage;

  @Bound
  public Label imageLabel;
  @Bound
  public Label2 statusLabel;

  public ServerStatusPanel() {
    panelItem = new FormItem(
        this,
        new Layouts.CompositeItemBuilder(
            new SpacerItem("imageLabel", ""),
            new LabelItem("statusLabel", ""),
            null));
  }

  @Override
  protected void initialize() {
    restImage = Icons.getImage("rest.png");
    downloadImage = Icons.getImage("download.png");
    diskImage = Icons.getImage("disk.png");
    stopImage = Icons.getImage("stop.png");

    // リスナーとして登録
    TerminalService synchronizer = TerminalService.getInstance();

    // The handler is bound by its name as a string, so renaming changeStatus would silently stop
    // status updates.
    synchronizer.addListener(TerminalService.StatusEvent.class, this, "changeStatus");

    // いまの値で表示
    String text = synchronizer.getStatus().toString();
    
    // The first icon is always the rest icon, whatever the current status kind is; only later
    // events switch it.
    imageLabel.setImage(currentImage = restImage);
    statusLabel.setText(text);
    
    if (log.isTraceEnabled()) log.trace("init:"+text);
    
    statusLabel.addMouseListener(new MouseListener() {
      public void mouseDoubleClick(MouseEvent e) {
      }
      public void mouseUp(MouseEvent e) {
      }
      // Only a press triggers the dialog; double-click and release are ignored.
      public void mouseDown(MouseEvent e) {
        showShutdownMessage();
      }
    });
  }

  /**
   * ステータスイベント
   * 表示の更新はSWTスレッドで行う。
   */
  @EventHandler
  public void changeStatus(TerminalService.StatusEvent e) {
    if (log.isTraceEnabled()) log.trace("event:"+e);
    // SWTスレッドで実行してもらう
    MessageDialogs.invokeLater(new Runnable() {
      public void run() {
        Image nextImage = null;
        switch (e.status.kind) {
        case NONE:
          nextImage = restImage;
          break;
        case DOWNLOADING:
          nextImage = downloadImage;
          break;
        case EXPANDING:
          nextImage = diskImage;
          break;
        case ERROR:
          nextImage = stopImage;
          break;
        default:
          assert false;
        }
        // A reference comparison is enough because every icon is one of the four images loaded
        // once in initialize.
        if (currentImage != nextImage) {
          imageLabel.setImage(currentImage = nextImage);
        }
        String text = e.status.toString();
        statusLabel.setText(text);
        if (log.isTraceEnabled()) log.trace("event:"+text);
        
      }
    });

  }

  private void showShutdownMessage() {

    boolean success = ServerErrorPanel.confirmRejects(getShell(), session);
    if (success) {
      MessageDialogs.showInfo((Control)this.getShell(), "シンクロは正常に終了しました");
    }
  }

}
