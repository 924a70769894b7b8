/*
 * Static SWT helpers: menu items, modal message boxes owned by a control's shell, IME mode
 * switching on focus, centering a shell, running code on the UI thread, and an absolute-position
 * calculation that walks up the parent chain. It also builds event descriptions for logging and
 * binds a widget's selection to a named method on a target object by reflection. The only shared
 * state is the display field read by invokeLater and invokeAndWait, so initDisplay must run before
 * either is used.
 */
package com.cm55.grid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import com.cm55.util.CallerTrace;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * メッセージ・ダイアログボックス。
 *
 */
public class MessageDialogs {

  // Shell.setImeInputModeに渡すIME入力モード

  public final static int IME_MODE_DEFAULT = 0;

  public final static int IME_MODE_ALPHA = 42;

  public final static int IME_MODE_HALF = 58;

  public final static int IME_MODE_FULL = 48;

  public final static int IME_MODE_HANGUL = 2;

  /**
   * Passed unchanged to Shell.setImeInputMode. IME_MODE_OFF equals IME_MODE_DEFAULT, and
   * IME_MODE_ALPHA_2 equals IME_MODE_ALPHA.
   */
  public final static int IME_MODE_OFF = 0;

  public final static int IME_MODE_ALPHA_2 = 42;

  /**
   * Stays null until initDisplay runs; invokeLater and invokeAndWait dereference it.
   */
  private static Display display;

  /**
   * 階層メニュー中の実行項目を作成。
   *
   * @param parentMenu 親メニュー
   * @param text 表示テキスト
   * @param listener 選択リスナ
   */
  public static MenuItem createPushMenuItem(Menu parentMenu, String text, SelectionListener listener) {
    // The string is built only when tracing is enabled, so the concatenation is skipped otherwise.
    if (log.isTraceEnabled()) log.trace("createPushMenuItem "+ parentMenu + "," + text + "," + listener);

    // Checked only when assertions are enabled; otherwise a null listener gives an item with no
    // handler, because of the guard below.
    assert listener != null;

    MenuItem item = new MenuItem(parentMenu, SWT.PUSH);
    item.setText(text);
    if (listener != null) item.addSelectionListener(listener);
    return item;
  }

  public static MenuItem createCascadeMenuItem(Menu parentMenu, String text) {
    if (log.isTraceEnabled()) log.trace("createCascadeMenuItem "+ parentMenu + "," + text);

    // No listener is attached; the item opens a submenu only after the caller attaches one.
    MenuItem item = new MenuItem(parentMenu, SWT.CASCADE);
    item.setText(text);
    return item;
  }

  // ///////////////////////////////////////////////////////////////////////////

  public static void showInfo(Control parent, String message) {
    // open blocks until the user dismisses the box.
    createMessageBox(parent, message, SWT.ICON_INFORMATION | SWT.OK).open();
  }

  public static void showError(Control parent, String message) {
    createMessageBox(parent, message, SWT.ICON_ERROR | SWT.OK).open();
  }


  public static void showWarning(Control parent, String message) {
    createMessageBox(parent, message, SWT.ICON_WARNING | SWT.OK).open();
  }

  public static boolean askConfirm(Control parent, String message) {
    // open returns the id of the button pressed, so Cancel or closing the box gives false.
    if (createMessageBox(parent, message, SWT.OK|SWT.CANCEL|SWT.ICON_QUESTION).open() == SWT.OK)
      return true;
    return false;
  }

  public static boolean askYesNo(Control parent, String message) {
    // Any result other than YES, including closing the box, gives false.
    if (createMessageBox(parent, message, SWT.YES | SWT.NO | SWT.ICON_QUESTION).open() == SWT.YES) {
      return true;
    }
    return false;
  }

  private static MessageBox createMessageBox(Control parentControl, String message, int type) {
    // The box is owned by the control's shell, so parentControl must be non-null.
    Shell dialog = parentControl.getShell();
    MessageBox messageBox = new MessageBox(dialog, type);
    messageBox.setMessage(message);
    return messageBox;
  }

  /**
   * テキストのフォーカス時にIME状態を変更する。
   * @param text
   * @param imeMode
   */
  public static void setImeModeOnFocus(Text text, final int imeMode) {
    // The listener gets the shell from the event's widget, so it follows the shell the text is in
    // at event time.
    text.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        ((Text)e.widget).getShell().setImeInputMode(imeMode);
      }

      @Override
      public void focusLost(FocusEvent e) {
        ((Text)e.widget).getShell().setImeInputMode(IME_MODE_OFF);
      }

    });
  }


  public static void centerOnPrimaryMonitor(Shell dialog) {
    // Uses the current size, so the shell must already be sized. Example: a 1920x1080 monitor at
    // 0,0 and a 400x300 dialog give position 760,390. A dialog larger than the monitor gets a
    // negative offset.
    Point contentSize = dialog.getSize();
    Display display = dialog.getDisplay();
    Monitor monitor = display.getPrimaryMonitor();
    Rectangle primaryArea = monitor.getBounds();

    int x = primaryArea.x + (primaryArea.width - contentSize.x) / 2;
    int y = primaryArea.y + (primaryArea.height - contentSize.y) / 2;
    Point pos = new Point(x, y);

    dialog.setLocation(pos.x, pos.y);
  }

  public static void initDisplay(Display display) {
    // A second call throws InternalError, so the display can be set only once.
    if (MessageDialogs.display != null) throw new InternalError();
    MessageDialogs.display = display;
  }


  public static void invokeLater(Runnable runnable) {
    // asyncExec queues the runnable on the UI thread and returns at once.
    display.asyncExec(runnable);
  }

  public static void invokeAndWait(Runnable runnable) {
    // syncExec blocks the caller until the runnable has run on the UI thread.
    display.syncExec(runnable);
  }

  /**
   * Uses the given display rather than the registered field, so it works before initDisplay.
   */
  public static void invokeLaterOn(Display display, Runnable runnable) {
    display.asyncExec(runnable);
  }


  //////////////////////////////////////////////////////////////////////////////
  // Control
  //////////////////////////////////////////////////////////////////////////////

  private static final Logger log = LoggerFactory.getLogger(MessageDialogs.class);

  public static Display getDisplay(Control c) {
    return c.getShell().getDisplay();
  }

  public static void beep(Control c) {
    getDisplay(c).beep();
  }

  /**
   * getAbsoluteOrigin returns a new Point, so it is adjusted in place and returned.
   */
  public static Point getAbsolutePoint(Control control, int x, int y) {
    Point origin = getAbsoluteOrigin(control);
    origin.x += x;
    origin.y += y;
    return origin;
  }

  /**
   * 指定されたコントロールの、ディスプレイ上の絶対座標を得る。
   * 親のレイアウトのマージンや間隔を自分で解析して求める。
   *
   * @param control
   * @return
   */
  private static Point getAbsoluteOrigin(Control control) {
    if (log.isTraceEnabled()) log.trace("getOrigin of control " + control.getClass());

    // Recursion ends here; toDisplay(0, 0) gives the shell's client-area origin in display
    // coordinates.
    if (control instanceof Shell) {
      return control.toDisplay(0, 0);
    }

    // 親の中でのこのコントロールの位置
    Rectangle bounds = control.getBounds();
    // bounds are relative to the parent's client area.
    int x = bounds.x;
    int y = bounds.y;
    if (log.isTraceEnabled()) log.trace("position " + x + "," + y);


    Composite parent = control.getParent();

    parent.getParent();
    // Layout corrections apply only to composites nested below a Shell, not to a shell's direct
    // children.
    if (!(parent instanceof Shell)) {
      Layout parentLayout = parent.getLayout();
      if (parentLayout instanceof FormLayout) {
        if (log.isTraceEnabled()) log.trace("FormLayout ...");
        FormLayout formLayout = (FormLayout) parentLayout;
        // After this, x and y are bounds minus the margin.
        x -= formLayout.marginWidth;
        y -= formLayout.marginHeight;
      } else
      // Gridの場合、マージンと、前の行・列の大きさと間隔を差し引く
      if (parentLayout instanceof GridLayout) {
        if (log.isTraceEnabled()) log.trace("GridLayout ... "+ parent.getChildren().length);
        GridLayout gridLayout = (GridLayout) parentLayout;
        x -= gridLayout.marginWidth;
        y -= gridLayout.marginHeight;
        Control children[] = parent.getChildren();

        // 自らがその子供のうち何番目かを調べる
        int at;
        // If the control is not found, at ends at children.length.
        for (at = 0; at < children.length; at++) {
          if (children[at] == control)
            break;
        }
        // Yを補正
        if (gridLayout.numColumns > 0) {
          // Runs for any positive numColumns, including a single column. Children are laid out
          // row by row, so with 3 columns at=7 is row 2, column
          // 1.
          int atRow = at / gridLayout.numColumns;
          for (int row = 0; row < atRow; row++) {
            int maxHeight = 0;
            for (int col = 0; col < gridLayout.numColumns; col++) {
              // Rows before atRow are full, so every index here is within children.
              Rectangle r = children[row * gridLayout.numColumns + col].getBounds();
              maxHeight = Math.max(maxHeight, r.height);
            }
            y -= maxHeight;
          }
          // One vertical spacing is taken off for each preceding row.
          if (atRow > 0) y -= (gridLayout.verticalSpacing * atRow);
        }

        // Ceiling division: 7 children in 3 columns give 3 rows.
        int rowCount = (children.length + gridLayout.numColumns - 1) / gridLayout.numColumns;
        // A single row also gets the column corrections.
        if (rowCount > 0) {
          // Xを補正
          int atColumn = at % gridLayout.numColumns;
          for (int col = 0; col < atColumn; col++) {
            int maxWidth = 0;
            for (int row = 0; row < rowCount; row++) {
              // 左方のカラムの要素の幅の最大値を求める
              int i = row * gridLayout.numColumns + col;
              // The last row may be short, so cells with no child are skipped.
              if (i >= children.length)
                continue;
              Rectangle r = children[i].getBounds();
              maxWidth = Math.max(maxWidth, r.width);
            }
            x -= maxWidth;
          }
          // Example: margin 5, spacing 5, column 2 after columns of width 50 and 60 gives bounds.x
          // 125. 125 minus 5, 50, 60 and 10 leaves 0, the offset within its cell.
          if (atColumn > 0) x -= (gridLayout.horizontalSpacing * atColumn);
        }
      }
    }

    // Recursing on the parent adds each ancestor's absolute origin until a Shell is reached.
    Point parentOrigin = MessageDialogs.getAbsoluteOrigin(parent);
    if (log.isTraceEnabled()) log.trace("parentOrigin " + parentOrigin + " ... " + " " + x + "," + y);
    Point result = new Point(parentOrigin.x + x, parentOrigin.y + y);
    if (log.isTraceEnabled()) log.trace("result " + result);
    return result;
  }


  public static Point toControlLocation(Control control, int displayX, int displayY) {
    // toControl turns display coordinates into coordinates relative to the control.
    return control.toControl(new Point(displayX, displayY));
  }

  /**
   * Gives the traverse detail name followed by doit, e.g. "TRAVERSE_RETURN true". Unlisted details
   * give "unknown".
   */
  public static String describeTraverse(TraverseEvent e) {
    String name;
    switch (e.detail) {
      case SWT.TRAVERSE_NONE:
        name = "TRAVERSE_NONE";
        break;
      case SWT.TRAVERSE_ESCAPE:
        name = "TRAVERSE_ESCAPE";
        break;
      case SWT.TRAVERSE_RETURN:
        name = "TRAVERSE_RETURN";
        break;
      case SWT.TRAVERSE_TAB_PREVIOUS:
        name = "TRAVERSE_TAB_PREVIOUS";
        break;
      case SWT.TRAVERSE_TAB_NEXT:
        name = "TRAVERSE_TAB_NEXT";
        break;
      case SWT.TRAVERSE_ARROW_PREVIOUS:
        name = "TRAVERSE_ARROW_PREVIOUS";
        break;
      case SWT.TRAVERSE_ARROW_NEXT:
        name = "TRAVERSE_ARROW_NEXT";
        break;
      case SWT.TRAVERSE_MNEMONIC:
        name = "TRAVERSE_MNEMONIC";
        break;
      case SWT.TRAVERSE_PAGE_PREVIOUS:
        name = "TRAVERSE_PAGE_PREVIOUS";
        break;
      case SWT.TRAVERSE_PAGE_NEXT:
        name = "TRAVERSE_PAGE_NEXT";
        break;
      default:
        name = "unknown";
    }
    return name + " " + e.doit;
  }

  public static String describeVerify(VerifyEvent e) {
    // keyCode and stateMask are printed in hex so modifier bits are easy to read.
    String desc = "character:" + e.character
        + " keyCode:" + Integer.toHexString(e.keyCode)
        + " stateMask: " + Integer.toHexString(e.stateMask)
        + " start:" + e.start + " end:" + e.end + " text:" + e.text + " doit:"
        + e.doit;
    return desc;
  }

  /**
   * 選択イベントを指定したメソッドとの間で結びつける
   * @param widget 選択イベントが発生するウィジェット
   * @param target ウィジェットからイベントが発生した時に呼び出すメソッドを含むオブジェクト
   */
  public static void bindSelectionHandler(Widget widget, Object target) {
    // Always binds to a method named processEvent.
    bindSelectionMethod(widget, target, "processEvent");
  }

  public static void bindSelectionMethod(
    Widget widget, final Object targetObj, String methodName) {

    Class widgetClass = widget.getClass();

    Method bindMethod;
    try {
      // The widget's class must have a public addSelectionListener(SelectionListener); otherwise
      // lookup fails with InternalError.
      bindMethod = widgetClass.getMethod("addSelectionListener", SelectionListener.class);
    } catch (Exception ex) {
      throw new InternalError(ex.getMessage());
    }

    Class targetClass = targetObj.getClass();
    String errInfo = targetClass.getName();
    Method actualMethod = null;
    boolean actualPassEventData = false;
    try {
      // For each class from the runtime class up to Object, it first tries a method declared there
      // with a SelectionEvent parameter, then a public no-argument one. getMethod also sees
      // inherited public methods. So an inherited public no-argument method wins over a
      // one-argument method declared only in a superclass.
      Class actualMethodClass = targetClass;
      while (actualMethodClass != Object.class) {
        try {
          // イベント引数を持つか
          actualMethod = actualMethodClass.getDeclaredMethod(methodName, SelectionEvent.class);
          actualPassEventData = true;
          break;
        } catch (NoSuchMethodException ex) {
          // イベント引数を持たない場合
        }

        try {
          actualMethod = actualMethodClass.getMethod(methodName);
          break;
        } catch (NoSuchMethodException ex) {
        }
        actualMethodClass = actualMethodClass.getSuperclass();
      }

      // Finding nothing in the whole chain goes to the catch below as NoSuchMethodException.
      if (actualMethod == null) throw new NoSuchMethodException("No such method");

      // The method must carry EventHandler. The RuntimeException thrown without it is also caught
      // below and reported as another error.
      EventHandler annotation = actualMethod.getAnnotation(EventHandler.class);
      if (annotation == null) {
        String message = "Missing @EventProcessor annotation:" + actualMethodClass.getName() + "."
            + actualMethod.getName() + ", " + CallerTrace.describeCaller(MessageDialogs.class, DialogBuilder.class);
        throw new RuntimeException(message);
      }

      // publicで、staticでもabstractでもないメソッドのみ許す
      int modifier = actualMethod.getModifiers();
      // Among the three bits only PUBLIC may be set: a public static method gives PUBLIC|STATIC
      // and is rejected.
      if ((modifier & (Modifier.PUBLIC | Modifier.STATIC | Modifier.ABSTRACT)) != Modifier.PUBLIC) {
        throw new IllegalAccessException();
      }

    } catch (Exception ex) {
      // Every lookup failure prints a diagnostic and stack trace, then ends the JVM with exit code
      // 1.
      String errstr =
          widgetClass.getName() +
              "選択メソッドを "+ errInfo + " クラスの "+ methodName + "(SelectionEvent) メソッドに設定：";
      if (ex instanceof NoSuchMethodException) {
        errstr += "メソッドが存在しない、引数リストが違う?";
      } else if (ex instanceof IllegalAccessException) {
        errstr += "メソッドにアクセスできない、publicになっていない?";
      } else {
        errstr += "その他のエラー";
      }
      System.err.println(errstr);
      ex.printStackTrace();

      System.exit(1);
      return;
    }

    // Final copies so the anonymous listener can capture the lookup result.
    final Method method = actualMethod;
    final boolean passEventData = actualPassEventData;
    try {
      // Widget has no addSelectionListener, so the one found earlier is invoked reflectively.
      bindMethod.invoke(widget, new Object[] { new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          try {
            Object arguments[] = new Object[] {};
            // The event is passed only when the method found takes a SelectionEvent.
            if (passEventData) arguments = new Object[] { e };
            // Lets invoke succeed when the method is public but its declaring class is not
            // accessible from here.
            method.setAccessible(true);
            method.invoke(targetObj, arguments);
          } catch (InvocationTargetException ex) {
            // Unchecked exceptions and errors from the handler are rethrown unchanged; checked
            // ones are wrapped in RuntimeException.
            Throwable originException = ex.getCause();
            if (originException instanceof RuntimeException) throw (RuntimeException) originException;
            if (originException instanceof Error) throw (Error) originException;
            throw new RuntimeException(originException);
          } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
          }
        }

      } });

    } catch (Throwable ex) {
      // Any failure while registering the listener is wrapped in RuntimeException.
      throw new RuntimeException(ex);
    }
  }
}
