/*
 * Builds, for one object, a list of accessors to its public fields and public methods that carry
 * an annotation whose own type is marked with @Bindable, such as ColumnDescription. Each accessor
 * keeps the object and that annotation, and reads or writes the value by reflection: fields
 * directly, and methods through a getter and its matching setter. Reflection failures are printed
 * and rethrown as InternalError.
 */
package com.cm55.gs.binding;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * あるオブジェクトについて、汎用データバインダ制御対象の
 * プロパティを管理する。
 * <P>
 *  汎用データバインダ制御対象とは、@Bindableアノテーションを付加された
 * アノテーションをつけられたフィールド及びメソッドである。
 */
public class ObjectProperties implements Iterable<ObjectProperties.Property> {

  private static final Logger logger = LoggerFactory.getLogger(ObjectProperties.class);
  
  /** 汎用データバインダ制御対象プロパティである */
  private List<Property> properties;
  
  /**
   * 指定のオブジェクトに対してプロパティを構築する
   * @param object　オブジェクト
   */
  public ObjectProperties(Object object) {
    
    if (logger.isTraceEnabled()) logger.trace("ObjectProperties "+ object);
    Class<?> clazz = object.getClass();
    
    properties = new ArrayList<Property>();    
    try {

      // フィールドをスキャンし、プロパティを検出する
      for (Field field: clazz.getFields()) {
        Annotation[] anns = field.getAnnotations();
        for (Annotation ann: anns) {
          if (logger.isTraceEnabled()) logger.trace("field ann:"+ann);
          // Field properties are added before method properties; the order within each group
          // follows reflection, which is not guaranteed.
          if (hasPropertyAnnotation(ann)) properties.add(new FieldProperty(object, ann, field));
        }
      }      
      
      // メソッドをスキャンし、プロパティを検出する
      for (Method method: clazz.getMethods()) {
        Annotation[] anns = method.getAnnotations();
        for (Annotation ann: anns) {
          if (logger.isTraceEnabled()) {
            logger.trace("method ann:"+ann+","+ann.annotationType());
            for (Annotation test:ann.annotationType().getAnnotations()) logger.trace(" ??? "+test);
          }
          if (hasPropertyAnnotation(ann)) properties.add(new MethodProperty(object, ann, method));
        }
      }            
      
      if (logger.isTraceEnabled()) logger.trace("properties "+properties.size());
      
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
  }
  
  private boolean hasPropertyAnnotation(Annotation ann) {
    // Checks the annotation's type, not the member, so @Bindable acts as a meta-annotation.
    if (ann.annotationType().getAnnotation(Bindable.class) != null) return true;
    return false;
  }
  
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("ObjectProperties ... ");
    for (Property prop:properties) s.append(" "+prop+"\n");
    return s.toString();
  }
  
  public Iterator<Property> iterator() {
    return properties.iterator();
  }

  /**
   * プロパティを表す抽象クラス
   */
  public static abstract class Property {

    /** オブジェクト */
    protected  Object object;
    
    /** アノテーション */
    protected Annotation annotation;
    
    protected Property(Object object, Annotation annotation) {
      this.object = object;
      this.annotation = annotation;
      
    }
    
    public Object getObject() {
      return object;
    }
   
    public <T extends Annotation> T getAnnotation() {
      // This is an unchecked cast: asking for the wrong annotation type fails with a
      // ClassCastException at the caller's assignment.
      return (T)annotation;
    }
    
    /**
     * プロパティ値を取得する。
     */        
    public abstract <T> T getValue();
      
    /**
     * プロパティ値を設定する
     */
    public abstract <T> void setValue(T value);    
  }
  
  /**
   * フィールドプロパティ。
   *
   */
  public static class FieldProperty extends Property {

    private Field field;
    
    protected FieldProperty(Object object, Annotation annotation, Field field) {
      super(object, annotation);
      this.field = field; 
    }

    @Override
    public <T> T getValue() {
      try {
        // Field.get returns primitives boxed. On set, a value of the wrong type raises
        // IllegalArgumentException, which is rethrown here as InternalError.
        return (T)field.get(object); 
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }
    
    @Override
    public <T> void setValue(T value) {
      try {        
        field.set(object, value);                
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }        
    
    @Override 
    public String toString() {
      return "PropertyField " + object+","+annotation+","+field;
    }
  }
  
  /**
   * メソッドプロパティ。
   *
   */
  public static class MethodProperty extends Property {

    private Method getter;
    private Method setter;
    
    protected MethodProperty(Object object, Annotation annotation, Method getter) {
      super(object, annotation);
      String name = getter.getName();
      Class<?> type = getter.getReturnType();
      // The getter name must start with "get"; the assert checks this only when assertions are
      // enabled.
      assert name.startsWith("get");
      this.getter = getter;
      try {
        // The setter is derived from the getter: getName returning String requires a public
        // setName(String), and an object without one fails here, at construction.
        this.setter = object.getClass().getMethod("set"+name.substring(3),type);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }

    @Override
    public <T> T getValue() {
      try {
        return (T)getter.invoke(object);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }
    
    @Override
    public <T> void setValue(T value) {
      try {
        // Invoking with a value that does not fit the setter's parameter type fails and becomes
        // InternalError.
        setter.invoke(object, value);                
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }    
    
    @Override
    public String toString() {
      return "PropertyMethod " + object+","+annotation+","+getter;
    }

  }
}
