/*
 * Builds the rows of a hierarchical sales summary under one class-tree node. The constructor walks
 * the subtree once, collecting every item id and indexing each id to the nodes that list it;
 * callers then fetch rows per item through rowsForItem or rowFor and accumulate sales into them.
 * sumRows, run once and also triggered by listRows, adds each node's children into its row, and
 * listRows flattens the tree into display order up to a chosen depth. A node only gets a row when
 * it or one of its descendants had data.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 売れ筋情報中の「行」を表す。行あるいは階層がその下に複数の子供行を持つ。行が集計のレベルを表しているとき、これを子供行の合計とすることができる。
 */
class SumRowBuilder {

  private static final Logger log = LoggerFactory.getLogger(SumRowBuilder.class);
  
  /** 集計の親Node */
  private final Node topNode;
  
  /** ソースとなるItemのItemIdのコレクション */
  private Set<Long> itemIds = new HashSet<>();
  
  /** ItemIdからClassNodeへのインデックス */
  private MultiMap<Long, Node> nodeIndex = new MultiMap<>(Node.class);
  
  /** ClassNodeから、その行の集計値を一旦記録しておく領域 */
  private Map<Node, SalesRow> rowByNode = new HashMap<>();
  
  /** 不特定顧客の行を表す。不特定顧客は階層の外に存在する。*/
  private SalesRow unspecifiedRow;
  
  /** このNodeが子を持つ場合に、その行の合計、つまりこのノードが集計代表データである場合、 このノード全体の集計データが必要となる。Nodeからその集計行への写像 */
  private Map<Node, SalesRow> childRowByNode = new HashMap<>();
  
  /** 集計済。行を取得するより前に既に集計済か */
  private boolean summed;
  
  /**
   * コンストラクタ
   */
  SumRowBuilder(Node topNode) {
    this.topNode = topNode;
    // 再帰的にItemIdが抽出されるようにする。また、ItemIdに対するClassNodeのインデックスも作る。
    new Object() {
      void collect(Node node) {
        // Nodeに関するitemIdをItemIdの集合に加える
        Set<Long> nodeIds = node.getItemIdSet();
        itemIds.addAll(nodeIds);
        // ItemId→ClassNodeインデックスにも加える
        for (Long itemId: nodeIds) nodeIndex.put(itemId, node);
        // 子供について再帰
        for (Node child: node.getChildArray()) collect(child);
      }
    }.collect(topNode);
  }
  
  /**
   * 集計対象となった親ノードを取得する。
   * @return このビルダが所有する親ノード
   */
  public Node getTopNode() {
    return topNode;
  }
  
  /**
   * 商品IDの集合を取得する。
   * @return このビルダが所有する商品ID。新しい集合がコピーされて返される。
   */
  public Set<Long> getItemIds() {
    return new HashSet<>(itemIds); 
  }

  /**
   * 指定された商品IDに該当し、本ビルダの対象となるNodeの行を新しい配列として取得する。
   * @param itemId 商品ID
   * @return 該当する行の配列
   */
  SalesRow[] rowsForItem(Long itemId) {
    // Rows are created lazily by rowFor, so calling this marks every matching node as having data.
    Node[] nodes = nodeIndex.getArray(itemId);
    SalesRow[] rows = new SalesRow[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];
      rows[i] = rowFor(node);
    }
    return rows;
   }
    
  /**
   * 指定されたノードから、その集計データの記録領域を取得する。
   */
  public SalesRow rowFor(Node node) {
    SalesRow row = rowByNode.get(node);
    if (row == null) {
      // Name carries the one-based level, so a level 2 node named X becomes "3.X"; the stored
      // level is relative to topNode, making the top row 0.
      row = new SalesRow((node.getLevel() + 1) + "." + node.getName());
      row.withLevel(node.getLevel() - topNode.getLevel());
      rowByNode.put(node, row);
    }
    return row;
  }
  
  /**
   * 不特定顧客行を取得する。
   * @return 不特定顧客の行
   */
  public SalesRow unspecifiedCustomerRow(String name) {
    // Created on the first call and reused afterwards; level 1 puts it at the same indent as the
    // top node's children.
    if (unspecifiedRow != null) return unspecifiedRow;
    unspecifiedRow = new SalesRow(name);
    unspecifiedRow.withLevel(1);
    return unspecifiedRow;
  }
  
  /**
   * レベルごとの階層構造に基づく行のリストを取得する。<br/>
   * なお、集計レベルが0の場合は、不特定顧客の集計欄は表示されない。
   * @param expandLevel 集計レベル。負の場合は全レベル、レベル指定の場合は、topNodeからの相対。
   * @return 行のリスト
   */
  public List<SalesRow> listRows(int expandLevel) {
    sumRows();
    List<SalesRow> rowList = new ArrayList<>();
    new Object() {
      void addRows(Node node, int level) {
        // level<0なら無条件、level>= 0の時は無限に再帰が起きないようにする、0はtopNodeのみを表示
          
        // levelが展開レベルを超えているなら何もしない（0ならば、level0のみ展開しlevel1以下は展開しない）
        if (expandLevel >= 0 && expandLevel < level) return;
          
        // このノードの行を追加
        SalesRow row = rowByNode.get(node);
        if (row != null) rowList.add(row);

        // 子供についても再帰
        for (Node child: node.getChildArray()) addRows(child, level + 1);
    
        // 子供についての追加
        if (expandLevel >= 0) { 
          // レベル指定があり、「さらに」は１レベルのみ
          if (level + 1 > expandLevel) return;
        }
        row = childRowByNode.get(node);
        if (row != null) rowList.add(row);
              
      }
    }.addRows(topNode, 0);
    
    // The unspecified-customer row goes last, only under a root node and only when more than the
    // top row is shown.
    if (topNode.getLevel() == 0 && unspecifiedRow != null && expandLevel != 0) rowList.add(unspecifiedRow);
    return rowList;
  }
  
  /**
   * 行の集計を行う。
   */
  public void sumRows() {
    // Summing runs once; amounts added to rows after the first call are not rolled up again.
    if (summed) return;
    summed = true;
    
    if (log.isTraceEnabled()) log.trace("sumRows");
    new Object() {
      
      /**
       * 指定されたNodeとそのすべての子孫を再帰的に集計する。
       * @return trueであればこのノードに何らかの売上があるか、またはこのノードの子孫で売上があることを示す。falseの場合は行をこれ以上継続する必要が無い。
       */
      boolean sumNode(Node node) {
        
        SalesRow thisRow = rowByNode.get(node);
        
        // すべての子について、同じことを再帰的に行う。
        boolean childValueExists = false;
        for (Node child: node.getChildArray()) {
          // Every child is visited because |= does not short-circuit, so all descendants hold
          // their totals before this node adds them.
          childValueExists |= sumNode(child);
        }
       
        // ルートノードの場合は、「不特定顧客」の存在ゆえ、この結果はtrueとする
        if (node.getLevel() == 0 && unspecifiedRow != null) childValueExists = true; 
        
        // この段階で、このノード自体にも子にも売上が無い場合は何もしない
        if (thisRow == null && !childValueExists) return false;
       
        // このノード自体の行が無い場合（子孫にのみ売上がある場合）、thisRowを作成する。
        if (thisRow == null) {
          assert childValueExists;
          thisRow = new SalesRow((node.getLevel() + 1) + "." + node.getName());
          thisRow.withLevel(node.getLevel() - topNode.getLevel());
          rowByNode.put(node, thisRow);
        }
        
        // このノード自体に売上がある場合、子に売上が無ければそのままとする。
        // 子にも売上がある場合は、このノード自体の分を別名の行として複製し、
        // thisRowは子の合計を加えた合計行とする。
        else {
          if (!childValueExists) return true;
          // With both own sales and descendant sales, the own sales are copied into a row one
          // level deeper, e.g. a level 1 node A gets "3.【他】A", and the original row becomes the
          // node total.
          SalesRow cloned = (SalesRow)thisRow.clone();
          cloned.setName((node.getLevel() + 2) + ".【他】" + node.getName());
          cloned.withLevel(cloned.getLevel() + 1);
          childRowByNode.put(node, cloned);
        }
        
        // このノードまたはその子のいずれかに何らかの売上がある。
        assert childValueExists;
        
        // このノードが持つ行に、その子の集計データを追加する。
        for (Node child: node.getChildArray()) {
          SalesRow childRow = rowByNode.get(child);
          if (childRow != null) {
            log.isTraceEnabled();
            thisRow.accumulate(childRow);
            log.isTraceEnabled();
          }
        }
        
        // topNodeが0の場合、「不特定顧客」の集計データを追加する
        if (node.getLevel() == 0 && unspecifiedRow != null) {
          thisRow.accumulate(unspecifiedRow);
        }
        return true;
      }
    }.sumNode(topNode);
  }
  
}
