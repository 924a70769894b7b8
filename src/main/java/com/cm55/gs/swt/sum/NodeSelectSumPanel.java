/*
 * Pairs a classification node selector with a SalesSumPanel2 that displays a ClassifiedSummary,
 * and adds a display-level selector and a red warning label. Subclasses can use the protected
 * no-argument constructor and call buildPanel later. setSummary must be called before any
 * selection or level event arrives, because both listeners write into summary. Either event
 * updates the summary, resets the display and then calls onReset, which subclasses may override.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.Colors;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.summary.ClassifiedSummary;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.NodeSelectPanel;
import com.cm55.gs.swt.classtree.NodeSelectPanel.NodeSelectEvent;
import com.cm55.gs.swt.sum.DisplayLevelPanel.LevelValue;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Label;

/**
 * 分類ツリーを選択し、それに基づいて集計を表示する。
 */
public class NodeSelectSumPanel extends BasePanel {
  
  private static final Logger log = LoggerFactory.getLogger(NodeSelectSumPanel.class);

  private DisplayLevelPanel levelPanel;
  
  /** 分類選択パネル */
  protected NodeSelectPanel nodeSelectPanel;
  
  /** 表示パネル */
  protected SalesSumPanel2<ClassifiedSummary> sumPanel;
  
  /** 
   * 集計対象モデル。
   */
  protected ClassifiedSummary summary;

  /**
   * 警告ラベル
   */
  @Bound public Label warningLabel;

  /**
   * Leaves every field unset, so a subclass must call buildPanel and setSummary itself.
   */
  protected NodeSelectSumPanel() {}
  
  public NodeSelectSumPanel(NodeSelectPanel nodeSelectPanel, Item addItem) {
    buildPanel(nodeSelectPanel, addItem);
  }
  
  
  /**
   * The level panel and the warning label are each wrapped in their own FormItem and passed into
   * SalesSumPanel2, which places them inside its own layout. A reset that starts inside the
   * summary panel is forwarded to this class's onReset, so subclasses see those resets too.
   */
  protected void buildPanel (NodeSelectPanel nodeSelectPanel, Item addItem) {
    addChildren(levelPanel = new DisplayLevelPanel());

    // パネル構築
    addChildren(this.nodeSelectPanel = nodeSelectPanel);
    
    Item upperItem = new FormItem(this, new ActionItem(levelPanel.getPanelItem()));

    Item warningItem = new FormItem(this, new SpacerItem("warningLabel",""));

    addChildren(sumPanel = new SalesSumPanel2<ClassifiedSummary>(upperItem, warningItem, addItem) {
      @Override
      protected void onReset() {
        NodeSelectSumPanel.this.onReset();
      }
    });
    
    // The node selector and the summary panel share the width in the ratio 20 to 80.
    panelItem = new FormItem(this, new HorizontalLayout(new Item[] { new LabeledItem(null, "分類選択",
      nodeSelectPanel.getPanelItem()), sumPanel.getPanelItem() }, new int[] { 20, 80 }));
    
  }

  /**
   * Stores the summary and also makes it the display model, then returns this so calls can be
   * chained.
   */
  protected NodeSelectSumPanel setSummary(ClassifiedSummary summary) {
    this.summary = summary;
    sumPanel.setModel(summary);
    return this;
  }
  
  @Override
  protected void initialize() {
    warningLabel.setForeground(Colors.COLOR_RED);
    
    nodeSelectPanel.addListener(
      NodeSelectEvent.class,
      new Object() {
        @EventHandler
        public void processEvent(NodeSelectEvent e) {
          if (log.isTraceEnabled()) log.trace("nodeSelectPanel event "+e);
          summary.setClassTree(e.classTree);
          // Only the first selected node becomes the current node; when nothing is selected, the
          // previous current node stays.
          if (e.nodes.length > 0) summary.setCurrentNode(e.nodes[0]);
          // The level is read again from the level panel so the summary matches the shown level
          // after a tree change.
          summary.setLevel(levelPanel.getLevel());
          sumPanel.reset();
          // This reads the tree back from the summary, which was set from the event just above.
          if (summary.getClassTree().ctr_duplicatable) {
            warningLabel.setText("※重複可能分類です。合計値が重複しているため正しくありません");
          } else {
            warningLabel.setText("");
          }
          onReset();
        }
      });

    // 表示レベルが変更になった
    levelPanel.addListener(LevelValue.class, new Object() {
      @EventHandler 
      public void processEvent(LevelValue e) {
        summary.setLevel(e.level);
        sumPanel.reset();
        onReset();
      }
    });
  };

  /**
   * A hook that does nothing by default; it runs after every reset started here or inside the
   * summary panel.
   */
  protected void onReset() {}

}
