/*
 * Base for summary reports whose rows are the nodes of a class tree. The caller sets the tree, the
 * node to sum under and the display level; build makes a SumRowBuilder for that node, lets the
 * subclass fill its rows through fillData, and lists the rows down to the level.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

/**
 * 分類ツリーのノードを行とする集計
 */
public abstract class ClassifiedSummary extends SummaryReport {

  /** 分類ツリー */
  protected ClassTree classTree;

  /** 集計対象ノード。nullのときはツリーのルート */
  protected Node currentNode;

  /** 表示レベル。負の場合は全レベル */
  protected int level = -1;

  protected ClassifiedSummary(Session session, ElementList elements, String title) {
    super(session, elements, title);
  }

  public void setClassTree(ClassTree value) {
    classTree = value;
    currentNode = null;
    reset();
  }

  public ClassTree getClassTree() {
    return classTree;
  }

  public void setCurrentNode(Node value) {
    currentNode = value;
    reset();
  }

  public Node getCurrentNode() {
    return currentNode;
  }

  public void setLevel(int value) {
    level = value;
    reset();
  }

  public int getLevel() {
    return level;
  }

  @Override
  protected void build(ProgressInfo progRoot) {
    if (classTree == null) {
      rows = new ArrayList<SalesRow>();
      return;
    }
    SumRowBuilder builder = new SumRowBuilder(currentNode != null ? currentNode : classTree.getRoot());
    fillData(progRoot, builder);
    rows = builder.listRows(level);
  }

  /** 集計データをビルダの行に加える */
  protected abstract void fillData(ProgressInfo progRoot, SumRowBuilder nodeCounter);
}
