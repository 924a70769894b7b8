/*
 * Describes one per-column function and builds, from a mixed array of group labels, null markers
 * and ColumnFunc classes, a tree of function instances wrapped in a ColumnSet. buildTree walks the
 * array in order: a String opens a group node under the root, null ends that group, and each class
 * becomes one or more instances, made directly or through the Generator named in its ImportColumn
 * annotation. Display names are read from that same annotation.
 */
package com.cm55.gs.db.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 列に対する機能をあらわすクラス。
 * 具象クラスは、列あたりの機能を示す。
 * 例えば、数量項目の表示と数量項目の合計ができるが、それぞれ別のクラスである。
 *
 */
@Persistent
public class ColumnFunc implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;
  
  public final int shift;
  /**
   * Group 0 means no group, and sharesGroup never reports a match for it.
   */
  public static final int DEFAULT_GROUP = 0;
  public final int group;
  
  protected ColumnFunc(int shift) {
    this(shift, DEFAULT_GROUP);
  }
  
  protected ColumnFunc(int shift,int group) {
    this.shift = shift;
    this.group = group;
  }
  
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) { 
      throw new InternalError();
    }
  }
  
  @Override
  public boolean equals(Object o) {
    // Two instances are equal whenever their runtime classes match; shift and group are not
    // compared.
    if (getClass() == o.getClass()) return true;
    return false;
  }
  
  /**
   * 表示名称を取得する。
   */
  public String getName(ImportContext ctx) {
    return getClass().getAnnotation(ImportColumn.class).name();
  }
  
  public boolean isDefaultGroup() {
    if (group == DEFAULT_GROUP) return true;
    return false;
  }
  
  /**
   * ２つのColumnFuncが同じグループを共有するかどうかを見る
   */
  public boolean sharesGroup(ColumnFunc that) {
    // Default-group functions share with nobody, not even with each other: groups 0 and 0 give
    // false, while groups 3 and 3 give true.
    if (isDefaultGroup()) return false;
    if (that.isDefaultGroup()) return false;
    if (this.group == that.group) return true;
    return false;
  }
  
  public Class<? extends ColumnFunc>getGeneratorClass() {
    return null;
  }
  
  public String toString() {
    Thread.dumpStack();
    return "??????????";
  }
  
  public static String nameOf(ImportContext ctx, Class<? extends ColumnFunc>funcClass) {
    return funcClass.getAnnotation(ImportColumn.class).name();
  }
  
  /**
   * Produces several ColumnFunc instances for one annotated class; buildTree creates generators by
   * reflection through newInstance, so they need an accessible no-argument constructor.
   */
  public abstract static class Generator<T extends ColumnFunc> {
    public abstract T[] generate(ImportContext ctx);
  }
  
  /**
   * ColumnFuncの配列を使ってColumnSetを構築する。
   * Stringは列グループを示す
   * nullは以降のColumnFuncが持っているベース値の列グループを示す。
   */
  public static ColumnSet buildTree(ImportContext ctx, Object []dataArray) {

    TreeNodeWrapper root = new TreeNodeWrapper("ルート");
    
    // Holds the group node opened by the latest String; while it is null, functions attach
    // directly to the root.
    TreeNodeWrapper subRoot = null;
    for (Object data:dataArray) {
      
      if (data == null) {
        subRoot = null;
        continue;
      }
      
      if (data instanceof String) {
        subRoot = new TreeNodeWrapper((String)data);
        root.addChild(subRoot);
        continue;
      }
      
      assert data instanceof Class;
      
      try {
        Class<? extends ColumnFunc>clazz = (Class)data;
        ImportColumn typeInfo = clazz.getAnnotation(ImportColumn.class);
        ColumnFunc []generated;
        // A handlerClass of Generator.class itself marks a plain function, created once through
        // its no-argument constructor; any other handler class is cast to Generator and its
        // generate result is used.
        if (typeInfo.handlerClass() == Generator.class) {
          generated = new ColumnFunc[]{clazz.newInstance()};
        } else {
          @SuppressWarnings("unchecked")
          Generator<ColumnFunc> generator = (Generator<ColumnFunc>) typeInfo.handlerClass().newInstance();
          generated = generator.generate(ctx);
        }
        for (ColumnFunc columnFunc:generated) {
          TreeNodeWrapper child = new TreeNodeWrapper(columnFunc);
          if (subRoot == null) {
            root.addChild(child);
          } else {
            subRoot.addChild(child);
          }
        }
        
      } catch (Exception ex) {
        // Any reflection or generator failure stops the whole build as an unchecked exception.
        ex.printStackTrace();
        throw new RuntimeException(ex);
      }
    }
    // The ColumnSet accepts only ColumnFunc nodes and labels them with their annotation name;
    // group nodes hold Strings, so their label is the group text itself.
    return new ColumnSet(root) {
      @Override
      public boolean accept(Object data) {
        return (data instanceof ColumnFunc);
      }

      @Override
      public String label(Object data) {
        if (data instanceof ColumnFunc) {
          return ((ColumnFunc)data).getName(ctx);
        }
        return data.toString();
      }
    };
    
  }
}
