/*
 * Routes posted event objects to listener methods found by reflection. A listener is registered by
 * method name on the target's class chain, must carry the EventHandler annotation, and is filed in
 * one EventLinkRecord per exact event class. dispatch walks every record whose class the event is
 * an instance of and invokes each live Invoker in it. Targets are held strongly or through a
 * WeakReference, and dead weak slots are pruned or reused whenever a record changes. All public
 * methods synchronize on the bus, and delivery runs inline unless a dispatcher has been installed
 * through handle.
 */
package com.cm55.util;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class EventBus implements EventDispatcher {
  private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);

  /**
   * EventLinkRecordの配列
   */
  protected List<EventLinkRecord> links;

  /**
   * イベント呼び出し動作 
   */

  protected Event2 dispatcher;

  @Override
  public synchronized void handle(Event2 dispatcher) {
    // A non-null value makes dispatch hand its work to this object instead of running it on the
    // caller's thread. null restores inline delivery.
    this.dispatcher = dispatcher;
  }

  public synchronized void addListener(Class eventType, Object target) {
    // Looks for a method named processEvent, and the target is held strongly.
    addListener(eventType, target, "processEvent");
  }

  public synchronized void addListener(Class eventType, Object targetObject, String targetMethod) {
    // false makes the link hold the target strongly, so it is never collected while linked.
    addLink(eventType, targetObject, targetMethod, false);
  }

  /** processEventを、すべてのイベントについて呼び出す */
  public synchronized void addListener(Listener listener) {
    addListener(Object.class, listener);
  }

  /**
   * 名前付きのイベントリスナーを、ターゲットを弱参照で保持して追加する。
   */
  public synchronized void addWeakListener(Class eventType, Object targetObject, String targetMethod) {
    addLink(eventType, targetObject, targetMethod, true);
  }

  /**
   * イベントリンクを追加する。
   * 
   * @param eventType
   * @param weak trueならターゲットを弱参照で保持する
   */
  private void addLink(Class eventType, Object targetObject, String targetMethod, boolean weak) {

    // クラス継承中にわたってメソッドを検索する
    for (Class targetClass = targetObject.getClass(); targetClass != null; targetClass = targetClass.getSuperclass()) {

      // クラスに直接宣言されているすべてのメソッドにわたってループする
      Method[] methods = targetClass.getDeclaredMethods();
      // The first method in the most-derived class qualifies if it has the right name and either
      // takes no parameter or takes one whose type accepts eventType. processEvent(Object) matches
      // any event class, while processEvent(String) does not match an eventType of Integer.
      for (int i = 0; i < methods.length; i++) {

        // 名前が違えば次へ
        if (!methods[i].getName().equals(targetMethod))
          continue;

        // 引数の数をチェックする
        Class param[] = methods[i].getParameterTypes();

        // 0個か1個か
        if (param.length == 0 || param.length == 1 && param[0].isAssignableFrom(eventType)) {

          // メソッドが見付かった
          addInvoker(eventType, targetObject, methods[i], weak, targetClass);
          // Searching stops at the first match, so a fitting method in a subclass wins over one in
          // a superclass.
          return;
        }

      }

    }
    // Reached only when no class in the chain declares a fitting method.
    throw new IllegalArgumentException("No method found which matches " + targetMethod + "(" + eventType.getName() + ")");
  }

  private void addInvoker(Class eventType, Object targetObject, Method targetMethod, boolean weak, Class implClass) {
    if (links == null)
      links = new ArrayList<EventLinkRecord>();
    // A missing annotation throws here, before anything is stored in a record.
    if (targetMethod.getAnnotation(EventHandler.class) == null) reportMissingAnnotation(targetObject, targetMethod, implClass);
    // Forcing access lets Method.invoke reach methods of non-public classes, such as anonymous or
    // private nested listeners, without an IllegalAccessException later.
    if (!Modifier.isPublic(targetObject.getClass().getModifiers()) || !Modifier.isPublic(targetMethod.getModifiers())) {
      targetMethod.setAccessible(true);
    }

    // まず現在存在するEventLinkRecordの中から
    // 指定のイベントタイプのレコードを見付ける
    for (int i = 0; i < links.size(); i++) {
      EventLinkRecord rec = links.get(i);

      // イベントタイプを取得する
      Class cr = rec.getEventType();

      // 指定のイベントクラスであればそのレコードへ追加
      if (cr == eventType) {
        rec.add(targetObject, targetMethod, weak);
        return;
      }
    }

    // 既存のレコードを見付けることができなかったので作成する
    EventLinkRecord rec = new EventLinkRecord(eventType);
    rec.add(targetObject, targetMethod, weak);
    // 作成したレコードをリストへ追加
    links.add(rec);
  }

  private void reportMissingAnnotation(Object targetObject, Method targetMethod, Class implClass) {
    String message = "Missing @EventProcessor annotation:" + targetMethod.getName() + ", " + CallerTrace.describeCaller(EventBus.class);
    throw new RuntimeException(message);
  }

  /**
   * 指定イベントタイプのリスナからターゲットを削除する
   */
  public synchronized void removeListener(Class eventType, Object target) {
    if (links == null)
      return;

    for (int i = 0; i < links.size(); i++) {
      EventLinkRecord rec = links.get(i);

      // イベントタイプを取得する
      Class cr = rec.getEventType();

      // 指定のイベントクラスであればそのレコードから削除
      if (cr == eventType) {
        // Only the record for exactly this class is touched. The target is removed by identity,
        // and dead weak entries in that record are dropped at the same time.
        rec.remove(target);
        return;
      }
    }
  }

  /**
   * イベントの発信
   */
  public synchronized void dispatch(final Object event) {

    // イベントリンクレコードがない場合は、
    // 何もリンクしていないことを意味する
    if (links == null)
      return;

    if (LOG.isTraceEnabled()) {
      LOG.trace("dispatchEvent eventLinks:" + links.size());
    }

    // 実際に呼び出す動作
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // イベントリンクを呼び出しメソッド側が変更する可能性があるので、スナップショットを取る
        EventLinkRecord[] recs = links.toArray(new EventLinkRecord[0]);

        for (EventLinkRecord rec : recs) {
          // イベントが該当タイプのインスタンスであるもののみをディスパッチ
          if (!rec.getEventType().isInstance(event)) {
            continue;
          }

          // One event can match several records: a String event reaches both a String record and
          // an Object record.
          rec.dispatch(event);
        }
      }
    };

    // dispatcherが無いときはすぐに呼び出す
    if (dispatcher == null) {
      // With no dispatcher, every listener has run by the time dispatch returns.
      runnable.run();
      return;
    }

    // 一度dispatcherで受けて実行
    dispatcher.handle(runnable);
  }

  public synchronized void dump(PrintStream out) {
    if (links == null)
      return;
    for (int i = 0; i < links.size(); i++) {
      EventLinkRecord rec = links.get(i);

      rec.dump(out);
    }
  }

  public synchronized int getListenerCount() {
    if (links == null)
      return 0;
    int count = 0;
    for (EventLinkRecord rec : links) {
      // Weak targets already collected but not yet pruned are not counted.
      count += rec.countLiveInvokers();
    }
    return count;
  }

  /**
   * イベント呼び出しレコード
   */
  private static class EventLinkRecord {

    private EventLinkRecord(Class eventType) {
      this.eventType = eventType;
      this.invokers = new ArrayList<Invoker>();
    }

    private Class eventType;
    private ArrayList<Invoker> invokers;

    private Class getEventType() {
      return eventType;
    }

    /**
     * 呼び出しレコードを追加する。
     * ガーベッジされたターゲットのレコードはここで削除し、
     * 同じターゲットが既にあればそのメソッドを更新する。
     * 
     * @param newTarget
     * @param newMethod
     * @param weak
     */
    private void add(Object newTarget, Method newMethod, boolean weak) {

      // まず、リストを最後から最初に向かってループ
      for (int i = invokers.size() - 1; i >= 0; i--) {

        // The list is scanned backwards so remove(i) does not shift entries still to be visited.
        // Dead weak entries are dropped. If the same target object is already present, only its
        // method is replaced, and its strong or weak mode stays as it was.
        Invoker invoker = invokers.get(i);

        Object target = invoker.getTarget();

        // ガーベッジされているなら削除
        if (target == null) {
          invokers.remove(i);
          continue;
        }

        // ターゲットが同じなら、新しい呼び出し方法などで更新し終了
        if (target == newTarget) {
          invoker.setMethod(newMethod);
          return;
        }
      }

      // 同じターゲットは見付からなかったので、新しく作成する
      Invoker newInvoker = new Invoker(newTarget, newMethod, weak);

      // 再びリストを最後から最初に向かってループ
      for (int i = invokers.size() - 1; i >= 0; i--) {

        // The first scan already removed every dead entry, so this one finds a slot only if a weak
        // target was collected between the two loops. Otherwise the new invoker is appended.
        Invoker invoker = invokers.get(i);
        Object target = invoker.getTarget();

        // ガーベッジされているなら、上書きし、終わり
        if (target == null) {
          invokers.set(i, newInvoker);
          return;
        }
      }

      // 空きが見付からなかった場合は最後に追加
      invokers.add(newInvoker);
    }

    private void remove(Object removeTarget) {

      // まず、リストを最後から最初に向かってループ
      for (int i = invokers.size() - 1; i >= 0; i--) {
        Invoker invoker = invokers.get(i);

        // 同じターゲットか、nullなら削除
        Object target = invoker.getTarget();
        // Every matching entry is removed, not just the first.
        if (target == null || target == removeTarget) {
          invokers.remove(i);
        }
      }
    }

    private void dispatch(Object event) {
      if (LOG.isTraceEnabled())
        LOG.trace("EventLinkRecord.dispatch eventClass" + eventType + " event:" + event);

      // 一部が削除される可能性があるので、スナップショットを取る
      Invoker[] cs = invokers.toArray(new Invoker[0]);

      for (Invoker invoker : cs) {
        // Listeners run in list order. An exception from one stops delivery to the rest of this
        // record and to any later records.
        invoker.invoke(event);
      }
    }

    private void dump(PrintStream out) {
      out.println("EventLink " + eventType);
      for (Invoker invoker : invokers) {
        invoker.dump(out);
      }
    }

    private int countLiveInvokers() {
      int count = 0;
      for (Invoker invoker : invokers) {
        if (invoker.getTarget() != null)
          count++;
      }
      return count;
    }
  }

  /**
   * ターゲットとメソッドのペアからなる。弱参照によるガーベッジ化に対応する
   */
  private static class Invoker {

    protected void dump(PrintStream out) {
      Object target = getTarget();
      if (target == null) {
        out.println("Invokder " + null);
      } else {
        // Targets and invokers are identified by identity hash, so the output never calls the
        // target's toString.
        out.println("Invoker " + System.identityHashCode(target) + " in " + System.identityHashCode(this));
      }
      out.println("  method:" + method);
      out.println("  hasArgs:" + hasArgs);
    }

    /**
     * The constructor sets exactly one of strongTarget and weakTarget, and getTarget relies on
     * that.
     */
    private Object strongTarget;
    private WeakReference<Object> weakTarget;
    private Method method;

    private boolean hasArgs;

    private Invoker(Object target, Method method, boolean weak) {
      assert (target != null && method != null);
      if (!weak) {
        this.strongTarget = target;
      } else {
        this.weakTarget = new WeakReference<Object>(target);
      }
      setMethod(method);
    }

    private void setMethod(Method method) {
      this.method = method;
      // A one-parameter method receives the event, and a zero-parameter method is called without
      // it.
      hasArgs = (method.getParameterTypes().length != 0);
    }

    private Object getTarget() {
      if (strongTarget != null) {
        return strongTarget;
      }
      // Returns null once the weak referent has been collected. Every caller treats null as a dead
      // entry.
      return weakTarget.get();
    }

    private void invoke(Object event) {

      Object target = getTarget();
      if (target == null)
        return;

      if (LOG.isTraceEnabled())
        LOG.trace(
            "Invoker.invoke event:" + event.getClass() + ", target:" + target.getClass() + ", method:" + method.getName());
      try {
        // イベントを伝える場合
        if (hasArgs)
          method.invoke(target, event);
        else
          method.invoke(target);
      } catch (RuntimeException ex) {
        throw ex;
      } catch (InvocationTargetException ex) {
        // The wrapper is removed so a listener's RuntimeException or Error surfaces as itself.
        // Checked causes are wrapped in a RuntimeException.
        Throwable cause = ex.getCause();
        if (cause instanceof RuntimeException)
          throw (RuntimeException) cause;
        if (cause instanceof Error)
          throw (Error) cause;
        throw new RuntimeException(cause);
      } catch (IllegalAccessException ex) {
        throw new RuntimeException(ex);
      }
    }
  }
}
