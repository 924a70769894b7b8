/*
 * Base for widgets produced by a subclass's createControl. build creates the SWT control, swaps in
 * a scaled font if asked, and sends any focus the control gains on to focusTarget. A modified flag
 * is raised by subclasses through notifyModified, which also calls the registered
 * ModifiedListeners. Vertical wheel events can be passed to another control's onWheel.
 * createCustomControl builds a subclass reflectively, including non-static inner classes; most
 * delegating methods read control and so need build to have run.
 */
package com.cm55.grid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import com.cm55.util.EventBus;

/**
 * カスタムコントロール。
 */
public abstract class CustomControl extends EventBus {

  /**
   * このコントロール
   */
  protected Control control;

  /**
   * ユーザの操作により値は変更されたか
   */
  private boolean modified;

  /**
   * このコントロールにフォーカスが当たったときに、フォーカス先を変更する。
   */
  protected Control focusTarget;

  /**
   * フォントのスケール
   */
  protected float fontScale = 1.0f;

  /**
   * このコントロールが変更されたことを通知するリスナ。単一のリスナか、リスナのArrayList。
   */
  private Object modifiedListener;

  /**
   * コントロールを構築する。
   * @param parent 親。
   * @return 生成されたコントロール
   */
  public final Control build(Composite parent) {

    // Set first, because every delegating method below dereferences control.
    control = createControl(parent);

    // Only scales when fontScale differs from 1. Example: a 9-point font at 1.5 gives 13.5, which
    // rounds to 14.
    if (fontScale != 1.0f) {
      Font font = control.getFont();
      // Only the first FontData entry supplies the base height.
      FontData fontData = font.getFontData()[0];
      // Style is fixed to SWT.NORMAL, so only the scaled height comes from the existing font.
      final Font scaledFont = new Font(control.getDisplay(), "", Math.round(fontData.getHeight() * fontScale), SWT.NORMAL);
      control.setFont(scaledFont);
      control.addListener(SWT.Dispose, new Listener() {
        @Override
        public void handleEvent(Event event) {
          scaledFont.dispose();
        }
      });
    }

    // フォーカス設定
    control.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // When a target is set, the control passes on any focus it receives.
        if (focusTarget != null) focusTarget.setFocus();
      }
    });
    return control;
  }

  /**
   * ユーザデータを設定する。
   * @param object ユーザが設定する任意のデータ。
   */
  public void setUserData(Object object) {

  }

  /**
   * コントロールを生成する。
   * @param parent 親
   * @return このインスタンスのコントロール。
   */
  abstract protected Control createControl(Composite parent);


  /**
   * このコントロールを取得する。
   * @return
   */
  public Control getControl() {
    // Null until build has run.
    return control;
  }

  /**
   * 廃棄済みかどうか。
   * @return
   */
  public boolean isDisposed() {
    return control.isDisposed();
  }

  /**
   * フォントのスケール変更。
   * buildより前に呼び出す。
   */
  public void setFontScale(float fontScale) {
    this.fontScale = fontScale;
  }


  /**
   * このコントロールのShellを取得する。
   * @return
   */
  public Shell getShell() {
    return control.getShell();
  }



  ///////////////////////////////////////////////////////////////////////////////////////
  // Control
  ///////////////////////////////////////////////////////////////////////////////////////

  /**
   * フォーカス先を設定する。
   * @param control フォーカス先
   */
  public void setFocusTarget(Control control) {
    this.focusTarget = control;
  }

  /**
   * フォーカスを当てる。
   */
  public boolean setFocus() {

    // フォーカス先が設定されているときは、このコントロールにはフォーカスを設定しない。
    if (focusTarget != null) {
      // Returns false without moving focus; when a target is set, the caller must focus the target
      // itself.
      return false;
    }
    return control.setFocus();
  }

  public void setBounds(Rectangle rectangle) {
    control.setBounds(rectangle);
  }

  public void setEnabled(boolean value) {
    control.setEnabled(value);
  }

  public boolean isEnabled() {
    return control.isEnabled();
  }

  public void setVisible(boolean value) {
    control.setVisible(value);
  }

  public boolean isVisible() {
    return control.isVisible();
  }

  public Point getSize() {
    return control.getSize();
  }

  public void setSize(Point point) {
    control.setSize(point);
  }

  public void setValue(Object object) {
    // Subclasses that hold a value must override this; the base throws InternalError.
    throw new InternalError("subclass responsibility");
  }

  public Object getValue() {
    throw new InternalError("subclass responsibility");
  }


  ///////////////////////////////////////////////////////////////////////////////////////
  // Modified関連
  ///////////////////////////////////////////////////////////////////////////////////////

  /**
   * 値が変更されたかどうかを調べる。
   * @return 値が最後にチェックをクリアされてから変更されていたらtrue
   */
  public boolean isModified() {
    return modified;
  }

  /**
   * 値が変更されたことを通知する。Controlの実装クラスは必要に応じてこのメソッドを
   * 呼び出さなければならない。
   */
  protected void notifyModified() {
    // The flag is set before listeners run, so they see isModified() return true.
    modified = true;
    if (modifiedListener == null) return;
    // modifiedListener holds a single listener directly, or an ArrayList once a second one has
    // been added.
    if (!(modifiedListener instanceof ArrayList<?>)) {
      ((ModifiedListener)modifiedListener).onModified(this);
      return;
    }
    ArrayList<?> listeners = (ArrayList<?>)modifiedListener;
    // Listeners are called in the order they were added.
    for (int i = 0; i < listeners.size(); i++) {
      ((ModifiedListener)listeners.get(i)).onModified(this);
    }
  }

  /**
   * 値が変更された印を消す。これより後の変更をチェックしたい場合に呼び出す。
   */
  public void clearModified() {
    modified = false;
  }

  /**
   * 入力値として適正な内容となっているかどうかを調べる。
   * Controlの実装クラスによっては必要に応じてこのメソッドを
   * オーバーライドしなければならない。
   * @return 入力値として適正な内容となっているか
   */
  public boolean isValid() {
    // The default accepts any content.
    return true;
  }

  /**
   * 変更通知を行うリスナ。
   */
  public interface ModifiedListener { void onModified(CustomControl control); }

  /**
   * Modified通知リスナを追加する。
   * @param listener リスナ
   */
  public void addModifiedListener(ModifiedListener listener) {
    // The first listener is stored directly, without allocating a list.
    if (modifiedListener == null) {
      modifiedListener = listener;
      return;
    }
    if (modifiedListener instanceof ArrayList<?>) {
      ((ArrayList<ModifiedListener>)modifiedListener).add(listener);
      return;
    }
    // A second listener turns the field into a list holding the earlier one and then the new one.
    // Duplicates are not filtered, so a listener added twice is called twice.
    ModifiedListener previous = (ModifiedListener) modifiedListener;
    modifiedListener = new ArrayList<ModifiedListener>();
    ((ArrayList<ModifiedListener>)modifiedListener).add(previous);
    ((ArrayList<ModifiedListener>)modifiedListener).add(listener);
  }



  ///////////////////////////////////////////////////////////////////////////////////////
  // マウスホイール
  ///////////////////////////////////////////////////////////////////////////////////////

  protected CustomControl wheelParent;

  public void setWheelParent(CustomControl parent) {
    // Needs build to have run, since control is used. With assertions off, a second call adds
    // another listener, and each wheel event then calls onWheel once per listener.
    assert wheelParent == null;
    wheelParent = parent;
    control.addListener(SWT.MouseVerticalWheel, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The SWT count is negated before it is passed on as delta.
        wheelParent.onWheel(-event.count);
      }
    });
  }

  /**
   * The default ignores wheel input.
   */
  protected void onWheel(int delta) {

  }


  ///////////////////////////////////////////////////////////////////////////////////////
  // 特殊ビルダー
  ///////////////////////////////////////////////////////////////////////////////////////

  public static CustomControl createCustomControl(Composite parent, Object outer, Class customClass) {

    // Classes that are not CustomControl subclasses are rejected with InternalError.
    if (!CustomControl.class.isAssignableFrom(customClass)) {
      System.err.println("customClass:"+customClass.getName());
      throw new InternalError();
    }

    try {
      int modifiers = customClass.getModifiers();

      // getDeclaringClass is non-null only for member classes.
      Class<?> declaringClass = customClass.getDeclaringClass();
      CustomControl customControl;

      // customClassが非staticのインナークラスの場合は、outerの型（またはその親クラス）を引数とするコンストラクタを探す。
      // そうでなければ引数なしのコンストラクタを使う。
      if (declaringClass != null && !Modifier.isStatic(modifiers)) {

        // Walks up outer's class chain until a public constructor takes that type, since
        // getConstructor needs an exact parameter type.
        Constructor constructor = null;
        Class<?> outerClass = outer.getClass();
        while (true) {
          try {
            constructor = customClass.getConstructor(outerClass);
            break;
          } catch (NoSuchMethodException ex) {
          }

          // This InternalError is an Error, so it escapes the catch (Exception) below instead of
          // triggering exit.
          if (outerClass.equals(Object.class))
            throw new InternalError("no constructor for " + customClass.getSimpleName());

          outerClass = outerClass.getSuperclass();
        }
        // outer is passed as the enclosing instance.
        customControl = (CustomControl) constructor.newInstance(new Object[] { outer });
      } else {
        // ネストされていないか、インナーだがstatic
        Constructor constructor = customClass.getConstructor();
        customControl = (CustomControl) constructor.newInstance(new Object[] {});
      }

      // build runs after construction, so fields set in the constructor are ready for
      // createControl.
      customControl.build(parent);
      return customControl;

    } catch (Exception ex) {
      // Any construction or build exception prints the class name and ends the JVM.
      System.err.println("カスタムコントロールの作成エラー:" + customClass.getName());
      ex.printStackTrace();
      System.exit(1);
      return null;
    }
  }
}
