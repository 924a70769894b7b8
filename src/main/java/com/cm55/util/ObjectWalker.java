/*
 * Walks the object graph reachable from one root by reflection, calling the subclass's shouldVisit
 * once for each non-array object it meets, and reading that object's instance fields only when
 * shouldVisit returns true. walk resets the identity-keyed visited set and starts visit. visit
 * sends arrays through their elements and plain objects to visitObject. visitObject records the
 * object, asks shouldVisit, then reads every non-static, non-primitive field up the superclass
 * chain and feeds each value back into visit. The root given to walk is passed unchanged to every
 * shouldVisit call.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * 全てのオブジェクトをチェックします。
 * 
 * ObjectWalkerは、指定のオブジェクトから到達できる全てのオブジェクトのフィールドを
 * 再帰的に訪問します。同じオブジェクトは一度だけ訪問されます。
 * staticフィールドは訪問せず、デフォルトではtransientフィールドも訪問しません。
 * 訪問対象を判断するshouldVisitメソッドで対象を絞り込んでください。
 */
public abstract class ObjectWalker {

  private static final Logger LOG = LoggerFactory.getLogger(ObjectWalker.class);
  
  /**
   * Only this initializer sets the flag, so transient fields are always skipped.
   */
  private boolean skipTransient = true;
  
  /**
   * 訪問済みオブジェクトのリスト
   */
  private Set<IdentityKey> visited;
  
  /**
   * Wraps an object so the HashSet compares by reference and identityHashCode rather than by the
   * object's own equals and hashCode. Two equal but distinct objects therefore both get visited.
   */
  private static class IdentityKey {
    private Object object;
    
    private int hashCode;
    
    private IdentityKey(Object object) {
      this.object = object;
      // The identity hash is computed once here and returned by every hashCode call.
      hashCode = System.identityHashCode(object);
    }
    
    public int hashCode() {
      return hashCode;
    }
    
    public boolean equals(Object o) {
      if (!(o instanceof IdentityKey)) return false;
      IdentityKey t = (IdentityKey)o;      
      return (object == t.object);
    }
  }
  
  public ObjectWalker() {
    super();
  }
      
  /**
   * 指定のオブジェクトから到達できる全オブジェクトを訪問して検出します。
   * <P>
   * 但し、同じ呼び出しの中で複数回呼び出すことはできません。
   * @param object
   * @throws Exception
   */
  public void walk(Object object) throws Exception {
    // A new set is made on every call, so objects seen in an earlier walk are visited again. The
    // set is shared by all the recursive visits of this walk.
    visited = new HashSet();
    visit(object, object);
  }
  
  protected void visit(Object root, Object object) throws Exception {
    if (LOG.isTraceEnabled()) 
      LOG.trace("visitGeneral "+(object == null ? "null" : object.getClass()));
    // A null field or null array slot ends that branch without calling shouldVisit.
    if (object == null) return;
    
Class cls = object.getClass();
assert (!cls.isPrimitive());

    //一般のオブジェクトか、或いは配列かチェックする
    if (!cls.isArray()) {
      
      visitObject(root, object);
      return;
      
    } else {
      
      // 多次元配列の要素型を求める
      Class elementCls = cls;
      // For String[][] the loop goes String[][] to String[] to String. For int[][] it ends at int,
      // and the whole array is skipped.
      while (elementCls.isArray()) {
        elementCls = elementCls.getComponentType();
      }

      // primitiveであれば何もしない、クラスであれば各オブジェクトを訪問する
      if (elementCls.isPrimitive()) return;
      
      int count = Array.getLength(object);
      for (int i = 0; i < count; i++) {
        // For a nested array the element is itself an inner array, so visit re-enters the array
        // branch for it.
        Object member = Array.get(object, i);
        visit(root, member);
      }
      
      return;
    }
    
  }
  
  private void visitObject(Object root, Object object) throws Exception {
    if (LOG.isTraceEnabled()) LOG.trace("checkObject "+object.getClass());
    assert(object != null);
        
    // 訪問済みかどうかチェックする。訪問済みであれば何もしない
    IdentityKey key = new IdentityKey(object);
    // The object is marked before shouldVisit is asked. An object rejected once is never asked
    // again in the same walk, and a cycle leading back to an object still being processed stops
    // here.
    if (visited.contains(key)) return;
    visited.add(key);
    
    // A false result leaves the object marked as visited but its fields unread.
    if (!shouldVisit(root, object)) return;
    
    if (LOG.isTraceEnabled()) LOG.trace("checking fields...");
      
    // フィールドを順番にチェックする
    Class cls = object.getClass();
assert (!(cls.isArray() || cls.isPrimitive()));
    // getDeclaredFields omits inherited fields, so each superclass is scanned in turn, stopping
    // before Object.
    while (cls != Object.class) {
      for (Field field: cls.getDeclaredFields()) {
        
        // staticフィールドは読み飛ばす
        int modifier = field.getModifiers();
        if ((modifier & Modifier.STATIC) != 0) continue;
        
        // transientを読み飛ばすか否か
        if (skipTransient && (modifier & Modifier.TRANSIENT) != 0) continue;

        // primitiveのフィールドは参照しない
        Class type = field.getType();
        while (type.isArray()) type = type.getComponentType();
        // A field typed int[][] reduces to int and is skipped, while Object[] or List fields are
        // read.
        if (type.isPrimitive()) continue;

        // そのフィールドによって参照されているオブジェクトを求める
        Object fieldObject;
        try {
          fieldObject = field.get(object);
        } catch (IllegalAccessException ex) {
          // Access is forced on and the read retried. A second failure becomes an InternalError.
          field.setAccessible(true);
          try {
            fieldObject = field.get(object);
          } catch (IllegalAccessException ex2) {
            throw new InternalError();
          }
        }

        if (LOG.isTraceEnabled()) LOG.trace("checking object of the field:"+field.getName());
        
        // objectから少なくとも一度到達できるオブジェクトはvisitされる
        visit(root, fieldObject);
      }
      cls = cls.getSuperclass();
    }

  }
  
  /**
   * オブジェクトを訪問すべきか否かを決定する。
   * @param root 訪問を開始したオブジェクト
   * @param object 訪問しようとしているオブジェクト
   * @return オブジェクトを訪問すべきならばtrue, さもなくばfalse
   * @throws Exception
   */
  protected abstract boolean shouldVisit(Object root, Object object) throws Exception;
}
