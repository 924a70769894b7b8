/*
 * Holds the on/off choice for each SystemFeature and exposes it as a tree of FunctionNode objects.
 * Only enabledMap is persisted, keyed by feature name. The tree and nodeMap are transient, so they
 * are built lazily by buildTree on the first getRoot or getNode call, including after
 * deserialization. Only leaves keep entries in enabledMap, and a parent's state is derived from
 * its children.
 */
package com.cm55.gs;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.util.MultiMap;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * システム設定
 */
@Persistent
public class SysConfig implements Serializable, Cloneable {
  private static final Logger                    log = LoggerFactory.getLogger(SysConfig.class);

  private static final long                      serialVersionUID = 1L;
  
  // 構成するSystemFeatureのenum値文字列Map
  private Map<String, Boolean> enabledMap = new HashMap<String, Boolean>();
  
  // 以下は永続化されないデータ
  private transient FunctionNode root;
  /**
   * Null until buildTree runs, so read it only through getNode.
   */
  private transient Map<SystemFeature, FunctionNode> nodeMap;
  
  /**
   * A non-static inner class, so each node is tied to the SysConfig that built it and reads and
   * writes that instance's enabledMap.
   */
  public class FunctionNode {
    public final SystemFeature function;
    private FunctionNode parent;
    private FunctionNode []children = new FunctionNode[0];
    
    protected FunctionNode(SystemFeature func) {
      this.function = func;
    }
    
    public String getTitle() {
      return function.title;
    }
    
    public String getLabel() {
      return "";
    }
    
    
    public FunctionNode getParent() {
      return parent;
    }
    
    public FunctionNode [] getChildren() {
      return children;
    }
    
    public boolean isLeaf() {
      if (children.length == 0) return true;
      return false;
    }
    
    /**
     * A leaf stores the value under its feature name. An inner node stores nothing itself and
     * pushes the value down to every leaf beneath it.
     */
    public void setEnabled(boolean value) {
      if (log.isTraceEnabled()) log.trace(function + " setEnabled " + value);
      if (isLeaf()) {
        SysConfig.this.enabledMap.put(function.toString(), value);
        return;
      }
      for (FunctionNode child: children) child.setEnabled(value);
    }
    
    /**
     * A leaf with no stored entry counts as enabled. An inner node is enabled if any child is,
     * e.g. GOODS_ATTR reports false only when its single child GOODS_LIMIT is stored as false.
     */
    public boolean getEnabled() {
      if (isLeaf()) {
        Boolean value = SysConfig.this.enabledMap.get(function.toString());
        if (value == null) value = true;
        return value;
      }
      for (FunctionNode child: children) {
        if (child.getEnabled()) return true;
      }
      return false;
    }
    
    public FunctionNode []  getEnabledLeaves() {
      final List<FunctionNode> leaves = new ArrayList<FunctionNode>();
      new Object() {
        private void collect(FunctionNode node) {
          if (node.isLeaf()) {
            if (node.getEnabled()) leaves.add(node);
            return;
          }
          for (FunctionNode child: node.children) collect(child);
        }
      }.collect(this);
      return leaves.toArray(new FunctionNode[0]);
    }
    
    /**
     * Prints null for inner nodes and for leaves that were never set, even though getEnabled
     * treats such a leaf as true.
     */
    public String toString() {
      return function.toString() + ", " + enabledMap.get(function.toString());
    }
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  //   機能の木構造関連処理
  //
  //////////////////////////////////////////////////////////////////////
  public FunctionNode getRoot() {
    buildTree();
    return root;
  }
  
  public FunctionNode getNode(SystemFeature func) {
    buildTree();
    return nodeMap.get(func);
  }
  
  private void buildTree() {
    if (root != null) return;
    
    // ノードを作成し、nodeMapに登録
    nodeMap = new HashMap<SystemFeature, FunctionNode>();
    for (SystemFeature feature: SystemFeature.values()) {
      FunctionNode node = new FunctionNode(feature);
      // The first enum constant becomes the root, so SystemFeature must declare ALL_FUNCTIONS
      // first.
      if (root == null) root = node;
      nodeMap.put(feature, node);
    }
    
    // 親子関係をノードに付与する
    MultiMap<FunctionNode, FunctionNode> childrenMap = new MultiMap<FunctionNode, FunctionNode>(FunctionNode.class);
    for (SystemFeature func: SystemFeature.values()) {
      FunctionNode node = nodeMap.get(func);
          
      // 親を取得しnodeに設定
      SystemFeature parentFunc = func.parent;
      if (parentFunc != null) {
        FunctionNode parent = nodeMap.get(parentFunc);
        node.parent = parent;
      
        // parentのchildren用リストに連ねる
        childrenMap.put(parent, node);
      }
    }
    
    // 子関係の設定
    for (FunctionNode parent: childrenMap.keySet()) {
      // Nodes that never got a child are absent from childrenMap, so they keep their empty array
      // and stay leaves.
      parent.children = childrenMap.getArray(parent);
    }
    
    // enabledMapに従ってenabledを設定
    new Object() {
      // Walks top-down, so a value stored on an inner node overwrites its leaves' entries before
      // they are read. For example, with GOODS_ATTR stored false and GOODS_LIMIT stored true,
      // GOODS_LIMIT ends up false.
      private void enable(FunctionNode node) {
        Boolean value = enabledMap.get(node.function.toString());
        if (value != null) node.setEnabled(value);
        for (FunctionNode child: node.children) enable(child);
      }
    }.enable(root);
    
    // enabledMapの不整合を解消
    new Object() {
      // Runs after the enable pass has spread inner-node values to the leaves, leaving only leaf
      // entries in enabledMap.
      private void disable(FunctionNode node) {
        if (node.isLeaf()) return;
        enabledMap.remove(node.function.toString());
        for (FunctionNode child: node.children) disable(child);
      }
    }.disable(root);
    
  }

  /**
   * The copy gets its own enabledMap, and its tree is built afresh on first use.
   */
  public Object clone() {
    try {
      SysConfig copy = (SysConfig)super.clone();
      copy.enabledMap = new HashMap<String, Boolean>(enabledMap);
      copy.root = null;
      copy.nodeMap = null;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
  

  /**
   * Uses root directly, so the tree must already be built through getRoot or getNode. Each level
   * is indented by one more space.
   */
  public void dumpTree(final Logger log) {
    new Object() {
      private void dump(String indent, FunctionNode node) {
        log.trace(indent + node);
        for (FunctionNode child: node.children) {
          dump(" " + indent, child);
        }
      }
    }.dump("", root);
    
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  //  ロード処理
  //
  //////////////////////////////////////////////////////////////////////
  
  /** シングルトンインスタンス */
  public static SysConfig instance;
  
  /**
   * シングルトンのSysConfigが存在しない場合に作成する。
   */
  public static void load() {
    
    // すでに存在する場合はなにもしない。
    if (instance != null) return;
    
    // sysconfigをデータベースから取得する。
    Session session = AppContext.database.openSession(null);
    // The session is closed even if loading throws. In that case instance stays null, so a later
    // load call tries again.
    try {
      instance = DbUtil.getInstance(session, SysConfig.class, true);
    } finally {
      session.close();
    }
  }

  /**
   * 機能が「提供する」に設定されているか。設定はロードされていなければロードする。
   */
  public static boolean isEnabled(SystemFeature func) {
    load();
    return instance.getNode(func).getEnabled();
  }

  public static boolean isAllowed(SystemFeature func) {
    return true;
  }
  
}
