/*
 * A generic parent and child tree in which each node holds its parent and an ordered list of
 * children, and the editing methods set both links together. Each node also caches a preorder row
 * number for table-style display. getRowNumber numbers the whole tree from the root in one pass,
 * and structural changes made through these methods clear the numbers of the whole tree so they
 * are recomputed on the next request. Deep copying, path strings, indentation and ancestry checks
 * all follow the parent links.
 */
package com.cm55.gs.db.br;

import com.cm55.util.Persistent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * ツリーノード
 */
@Persistent
public abstract class TreeNode<T extends TreeNode<T>> implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  // 基本データ

  /** 親ノード */
  protected T parent;
  /** 子ノードの配列 */
  protected ArrayList<T> children = new ArrayList<T>();
  
  /** 「テーブル状に」表示した時の行番号 */
  protected transient int rowNumber = -1;

  /**
   * オブジェクト
   */
  public Object getObject() { return this; }
  
  /**
   * ルートノードを取得する
   */
  public T getRootNode() {
    T node = (T)this;
    for (; node.parent != null; node = node.parent);
    return node;
  }

  /**
   * このノードが「根本」てきなノードならば真
   */
  public boolean isRoot() {
    if (getParent() == null) return true;
    return false;
  }

  /**
   * このノードのレベル
   */
  public int getLevel() {
    if (isRoot()) return 0;
    return getParent().getLevel() + 1;
  }

  /** このノードの子を返す */
  public Iterable<T> children() {
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        return new Iterator<T>() {

          // Walks the live children list by index, so changes made during iteration are seen.
          // Removal is not supported and only trips an assertion.
          int index = 0;
          @Override
          public boolean hasNext() {
            if (index < children.size()) return true;
            return false;
          }

          @Override
          public T next() {
            return children.get(index++);
          }

          @Override
          public void remove() {
            assert(false);
          }
          
        };
      }
    };
  }
  
  /** 子ノードをソートする */
  public void sortChildren(Comparator<T> comparator) {
    Collections.sort(children,comparator);
    // 行番号を無効にする
    invalidateRowNumbers();
  }
  
  /** 子ノードを取得する */
  public T getChild(int childIndex) {
    return children.get(childIndex);
  }
  
  /** 子ノード数を取得する */
  public int getChildCount() {
    return children.size();
  }
  
  /** 親ノードを取得する */
  public T getParent() {
    return parent;
  }
  
  /** ノードを指定のインデックス位置に挿入する */
  public void insertChild(int toIndex, T newChild) {
    // toIndex may equal the current size or be negative, and both of these append; a larger index
    // throws. A child that already has a parent is rejected before the list changes.
    if (children.size() < toIndex) {
      throw new IllegalArgumentException();
    }
    if (newChild.getParent() != null) throw new InternalError("operation error");
    if (toIndex < 0) {
      children.add(newChild);
    } else {
      children.add(toIndex, newChild);
    }
    newChild.parent = (T)this;
    // This is called on the parent, so if the parent's tree holds row numbers, all of them are
    // cleared.
    invalidateRowNumbers();
  }
  
  /** ノードを加える */
  public void addChild(T newChild) {
    insertChild(-1, newChild);
  }
  
  /** 親から削除する */
  public void removeFromParent() {
    getParent().removeChild((T)this);
  }
  
  /** ノードを削除する */
  public boolean removeChild(T removeChild) {
    // The parent is checked by identity first, so a node under another parent returns false
    // without a scan.
    if (removeChild.getParent() != this) return false;
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) == removeChild) {
        invalidateRowNumbers();
        children.remove(i);
        removeChild.parent = null;
        return true;
      }
    }
    return false;
  }
  
  /** 子ノードを配列にして返す
   * @param array 配列の型を指定する
   *  
   * @return 配列
   */
  public T [] toChildArray(T [] array) {
    return children.toArray(array);
  }
  
  /** T []の配列を生成する */
  public abstract T [] getChildArray();
  
  /** 子供を上書き設定する */
  public void setChildren(T [] newNodes) {
    for (T oldChild : children) oldChild.parent = null;
    children = new ArrayList<T>(newNodes.length);
    for (int i = 0; i < newNodes.length; i++) {
      children.add(newNodes[i]);
      newNodes[i].parent = (T)this;
    }
    invalidateRowNumbers();
  }
  
  /** 指定ノードが存在するインデックス位置を返す。存在しなければ－１ */
  public int indexOfChild(T checkNode) {
    for (int i = children.size()-1; i >= 0; i--) {
      if (children.get(i) == checkNode) return i;
    }
    return -1;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }

  /**
   * 深いクローンを作成する
   * @return 深いクローン
   */
  public T deepCopy() {
    // clone is shallow, so newNode first shares this node's children list and parent. The list is
    // then replaced with recursive copies whose parent is newNode, while newNode itself keeps this
    // node's parent.
    T newNode = (T)clone();
    int count = getChildCount();
    ArrayList<T> newChildren = new ArrayList<T>(count);
    for (int i = 0; i < count; i++) {
      T newChild = getChild(i).deepCopy();
      newChild.parent = newNode;
      newChildren.add(newChild);
    }
    newNode.children = newChildren;
    return newNode;
  }

  /**
   * オブジェクトの整合性チェックを行う
   */
  public static <T extends TreeNode<T>> void checkConsistency(T parent, T child) {
    // Checks recursively that each child's parent field points back and that the parent lists the
    // child. Pass null as parent to check from a root.
    if (child.parent != parent) throw new InternalError("TreeNode insane");
    if (parent != null) {
      if (parent.indexOfChild(child) < 0) throw new InternalError("TreeNode insane");
    }
    for (int i = child.children.size()-1; i >= 0; i--) {
      checkConsistency(child, child.children.get(i));
    }
  }

  /**
   * 独自のreadObject
   */
  private void readObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException {
  
    // 標準readObject
    in.defaultReadObject();
    // A transient int comes back as 0, which would look like a valid cached number, so it is reset
    // to unassigned.
    rowNumber = -1;
    
  }

  /**
   * 「表示順序」番号を取得
   */
  public int getRowNumber() {
    if (rowNumber >= 0) return rowNumber;
    // Example: a root with children A and B, where A has child A1, is numbered root 0, A 1, A1 2,
    // B 3. The counter lives in the anonymous object, so one pass numbers the whole tree before
    // this node's number is returned.
    new Object() {
      int counter = 0;
      private void assignRowNumbers(T node) {
        node.rowNumber = counter++;
        for (T child: node.children()) {
          assignRowNumbers(child);
        }
      }
    }.assignRowNumbers(getRootNode());
    return rowNumber;
  }

  /**
   * 「表示順序」番号を無効にする
   */
  protected void invalidateRowNumbers() {
    // If this node holds no number, the walk is skipped.
    if (rowNumber < 0) return;
    new Object() {
      private void clearRowNumbers(T node) {
        node.rowNumber = -1;
        for (T child: node.children()) {
          clearRowNumbers(child);
        }
      }
    }.clearRowNumbers(getRootNode());
  }
  
  /** ルートノードから自ノードまでのパスを得る */
  public String getFullPath(String separator) {
    if (parent == null) {
      return toString();
    } else {
      return parent.getFullPath(separator) + separator + toString();
    }
  }
  
  /**
   * 直下のノードから自ノードまでのパスを得る
   */
  public String getPathBelowRoot(final String separator) {
    // Example: for R > A > B and separator "/", B yields "A/B". The root is never added, so
    // calling this on the root returns an empty string.
    final StringBuilder builder = new StringBuilder();
    new Object() {
      public void appendAncestors(T tt) {
        if (tt == null || tt.getParent() == null) return;
        appendAncestors(tt.getParent());
        if (builder.length() > 0) builder.append(separator);
        builder.append(tt.toString());
      }
    }.appendAncestors((T)this);
    return builder.toString();
  }
  
  /**
   * ノードレベルインデントによる自ノードの文字列表現
   */
  public String toIndentedString(String indent) {
    int level = getLevel();
    String name = toString();
    StringBuilder buf = new StringBuilder(indent.length()*level + name.length());
    for (int i = 0; i < level; i++) buf.append(indent);
    buf.append(name);
    return buf.toString();
  }

  /**
   * 自分が指定のノードの子孫ならば真
   */
  public boolean isDescendantOf(T ancestor) {
    // The search starts from the parent, so a node is never its own descendant.
    for (T node = getParent(); node != null; node = node.getParent()) {
      if (node == ancestor) return true;
    }
    return false;
  }
  
}
