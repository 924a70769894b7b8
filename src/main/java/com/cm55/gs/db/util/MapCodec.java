/*
 * Serializes an object to bytes only after walking its object graph and checking every class it
 * reaches. Each checked class must implement Serializable, carry @Persistent and declare a static
 * final long serialVersionUID. The same rules apply up its Serializable superclasses. Each
 * instance remembers checked classes in registeredClasses, so repeated serialize calls on one
 * MapCodec check each class once, while serializeToBytes uses a new instance every time.
 */
package com.cm55.gs.db.util;

import com.cm55.util.ByteCodec;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ObjectWalker;
import com.cm55.util.Persistent;

import java.io.File;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * バイト配列シリアライズユーティリティ。
 *
 * シリアライズ前にオブジェクト内のクラスがシリアライズ可能かを検査する。
 */
public class MapCodec {
  private static final Logger LOG = LoggerFactory.getLogger(MapCodec.class);

  static public byte[] serializeToBytes(Object object) {
    return new MapCodec().serialize(object);
  }

  private Set<Class<?>> registeredClasses = new HashSet<>();

  /**
   * オブジェクトをシリアライズして、バイト配列として返す。
   *
   * 含まれるクラスを検査し、シリアライズ可能でないなら{@link RuntimeException}がスローされる。
   */
  public byte[] serialize(Object object) {
    // オブジェクトの整合性をチェック
    try {
      checkObject(object);
    } catch (RuntimeException ex) {
      // Runtime failures pass through unchanged, while checked ones such as
      // NotSerializableException or the missing-annotation Exception are wrapped in
      // RuntimeException.
      throw ex;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    return ByteCodec.serialize(object);
  }

  public Set<Class<?>> getRegisteredClasses() {
    // Returns a copy, so callers cannot alter the set of checked classes.
    return new HashSet<Class<?>>(registeredClasses);
  }

  private void checkObject(Object object) throws Exception {
    new ObjectWalker() {

      @Override
      protected boolean shouldVisit(Object root, Object object) throws Exception {
        if (object == null) return false;
        Class<?> clazz = object.getClass();
        if (LOG.isTraceEnabled()) {
          LOG.trace("visited " + clazz);
        }


        // These common value types, and the jasperreports classes below, are exempt from
        // checkClass.
        if (object instanceof String
            || object instanceof Number
            || object instanceof Throwable
            || object instanceof File
            || object instanceof Boolean
            ) {
          return false;
        }
        if (clazz.getName().startsWith("net.sf.jasperreports.")) {
          return false;
        }
        // For ArrayList, HashSet and HashMap the container class itself is not checked; only its
        // elements, keys and values are visited.
        if (object instanceof ArrayList
            || object instanceof HashSet) {
          Collection<?> coll = (Collection<?>)object;
          for (Object e: coll) visit(root, e);
          return false;
        }
        if (object instanceof HashMap) {
          for (Map.Entry<?,  ?>e: ((HashMap<?,?>)object).entrySet()) {
            visit(root, e.getKey());
            visit(root, e.getValue());
          }
          return false;
        }
        checkClass(clazz);
        // An enum is checked but its fields are not walked: they belong to java.lang.Enum, which
        // the running JDK keeps closed to reflection.
        return !(object instanceof Enum);
      }

      private void checkClass(Class<?> clazz) throws Exception {
        if (registeredClasses.contains(clazz)) return;

        String className = clazz.getName();
        if (LOG.isTraceEnabled()) LOG.trace("checkClass "  + className);
        if (!Serializable.class.isAssignableFrom(clazz)) {
          throw new NotSerializableException(className + ": Serializable not implemented");
        }

        if (clazz.getAnnotation(Persistent.class) == null) {
          throw new Exception("Missing @SerializedData Annotation: " + className);
        }


        // Enums need only Serializable and @Persistent, and they skip the serialVersionUID rule.
        if (Enum.class.isAssignableFrom(clazz)) {
          registeredClasses.add(clazz);
          return;
        }

        // serialVersionUID check
        try {
          Field field = clazz.getDeclaredField("serialVersionUID");
          if (field.getType() != long.class) {
            throw new NotSerializableException(className + ": serialVersionUID is not long");
          }
          int modifier = field.getModifiers();
          int expected = Modifier.STATIC|Modifier.FINAL;
          // Both static and final must be present, and other modifiers such as private are
          // allowed.
          if ((modifier&expected) != expected) {
            throw new NotSerializableException(className + ":serialVersionUID modifiers not valid");
          }
        } catch (NoSuchFieldException ex) {
          throw new NotSerializableException(className + ": No serialVersionUID");
        }

        // Superクラスもチェック
        Class<?> superClass = clazz.getSuperclass();
        // Recursion stops at the first superclass that does not implement Serializable, and Object
        // is reached at the latest.
        if (Serializable.class.isAssignableFrom(superClass)) {
          checkClass(superClass);
        }
        registeredClasses.add(clazz);
      }
    }.walk(object);
  }

}
