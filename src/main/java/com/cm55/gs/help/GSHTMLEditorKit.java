/*
 * Adds a right-button drag gesture to a JavaHelp HTML pane, so that a horizontal drag moves
 * through the help history. install walks up from the editor pane to the enclosing JHelp, takes
 * its history model and registers two listeners; deinstall clears these fields and removes the
 * listeners. A right press records the point and takes a Graphics from the pane. Drags draw red
 * segments on it. On release the horizontal distance is compared with the threshold to go forward
 * or back, then the state is cleared and the pane repainted.
 */
package com.cm55.gs.help;

import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Printable;
import com.sun.java.help.impl.CustomKit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.help.HelpHistoryModel;
import javax.help.JHelp;
import javax.swing.JEditorPane;

@Printable
public class GSHTMLEditorKit extends CustomKit {
  
  private static final Logger log = LoggerFactory.getLogger(GSHTMLEditorKit.class);

  
  /**
   * コンストラクタ
   */
  public GSHTMLEditorKit() {
    super();
    if (log.isTraceEnabled()) log.trace("GSHTMLEditorKit");
  }

  /**
   * インストールする。
   */
  public void install(JEditorPane editorPane) {

    // EditorPaneを覚える
    this.editorPane = editorPane;

    // JHelpを検索してkitと紐付けて覚える。
    Container parent = editorPane.getParent();
    // If no JHelp ancestor is found, historyModel stays null, and mousePressed then ignores every
    // press, so the gesture stays off.
    while (parent != null) {
      if (parent instanceof JHelp) {
        help = (JHelp)parent;
        historyModel = help.getHistoryModel();
        break;
      }
      parent = parent.getParent();
    }

    editorPane.addMouseMotionListener(dragListener);
    editorPane.addMouseListener(gestureListener);
    
    super.install(editorPane);
  }

  /**
   * デインストールする。
   */
  public void deinstall(JEditorPane editorPane) {
    this.editorPane = null;
    this.help = null;
    this.historyModel = null;
        
    editorPane.removeMouseMotionListener(dragListener);
    editorPane.removeMouseListener(gestureListener);
    super.deinstall(editorPane);
  }

  /**
   * Cloneする。
   * 新たに再作成して返す。
   */
  public Object clone() {
    if (log.isTraceEnabled()) log.trace("clone");
    // The new kit copies no state, so it has no editor pane, help or history until install is
    // called on it.
    return new GSHTMLEditorKit();
  }
  
  // ここから下はドラッグによるページ遷移に関する
  private Point pressPoint = null;
  private Point dragPoint = null;
  private Graphics dragGraphics = null;
  
  // 右クリック＋ドラッグによる移動で移動したとみなされる最低値[ドット]
  private static int gestureThreshold = 30;
  
  // HTMLページが表示されているEditorPane
  private JEditorPane editorPane;
  
  private JHelp help;
  
  // EditorPaneに付随するヒストリー
  private HelpHistoryModel historyModel;

  /**
   * 右クリック＋ドラッグによる移動を実装。
   */
  private class HistoryGestureListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      // Without a history model no press is recorded, so the drag and release handlers see a null
      // pressPoint and do nothing.
      if (GSHTMLEditorKit.this.historyModel == null) return;
      if (e.getButton() != MouseEvent.BUTTON3) return;
      pressPoint = e.getPoint();
      dragPoint = pressPoint;
      dragGraphics = editorPane.getGraphics();
    }
    
    public void mouseReleased(MouseEvent e) {
      if (e.getButton() != MouseEvent.BUTTON3) return;
      if (pressPoint == null) return;
      try {
        int hsize = historyModel.getHistory().size();
        Point releasePoint = e.getPoint();
        int xx = releasePoint.x - pressPoint.x;
        // Example: a press at x=100 and a release at x=140 give xx=40, which is above 30, so the
        // view goes forward unless the index is already the last history entry.
        if (xx > gestureThreshold) {
          if (historyModel.getIndex() < hsize - 1) {
            historyModel.goForward();
          }
          return;
        }
        // A release at x=60 after a press at x=100 gives -40, below -30, so the view goes back
        // unless it is at index 0.
        if (xx < -gestureThreshold) {
          if (historyModel.getIndex() > 0) {
            historyModel.goBack();
          }
          return;
        }
        return;
      } finally  {
        pressPoint = null;
        dragPoint = null;
        if (dragGraphics != null) dragGraphics.dispose();
        dragGraphics = null;
        editorPane.repaint();
      }
    }
  }
  
  /**
   * ドラッグ時に線を描画する。
   */
  private class DragLineListener extends MouseMotionAdapter {
    public void mouseDragged(MouseEvent e) {
      // pressPoint is set only by a right-button press, and that press also sets dragGraphics and
      // dragPoint, so the drawing below has its state ready.
      if (pressPoint == null) return;
      dragGraphics.setColor(Color.red);
      Point dragPoint2 = e.getPoint();
      dragGraphics.drawLine(dragPoint.x, dragPoint.y, dragPoint2.x, dragPoint2.y);
      // Each segment starts where the previous one ended, which draws a continuous trail.
      dragPoint = dragPoint2;
    }
  }
  private DragLineListener dragListener = new DragLineListener();
  private HistoryGestureListener gestureListener = new HistoryGestureListener();
  
}
