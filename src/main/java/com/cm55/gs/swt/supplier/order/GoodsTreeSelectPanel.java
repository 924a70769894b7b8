/*
 * Lets the user narrow goods to one node of a goods class tree, or fall back to a "none" state.
 * initialize creates the tree selector, and showTree then hands it the tree. The select button
 * opens the selector, and the picked node flows into showNodeGoods, which gathers every goods ID
 * under it. Both the pick and the "none" path update the two labels, set goodsIds and fire a
 * ChangeEvent.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.classtree.QuickSelector;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.util.Bound;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;

public class GoodsTreeSelectPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(GoodsTreeSelectPanel.class);

  //////////////////////////////////////////////////////////////////////
  //
  // GUI部品

  /** このパネル全体を入れるグループ */
  @Bound public Group group;

  /** なしボタン */
  @Bound public Button nothingCheck;
  
  /** 選択ボタン */
  @Bound public Button selectButton;

  /** 選択された品分類の説明が表示されるラベル */
  @Bound public Label2 descLabel;

  /** 選択された品分類ボタンの商品数のラベル */
  @Bound public Label2 goodsLabel;

  // 商品分類選択器
  protected QuickSelector treeSelector;

  // 選択されている商品ID
  protected Set<Long> goodsIds;
  
  /**
   * コンストラクタ
   */
  public GoodsTreeSelectPanel() {
    panelItem = new FormItem(this, 
      new LabeledItem("group", "", 
      new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[] {
         new ButtonItem2("nothingCheck","なし","nothing"),
         new ButtonItem("selectButton","選択","selection")
       }),
       new LabelItem("descLabel", ""),
       new LabelItem("goodsLabel", "            ")// 初期表示は空白
     ))
    );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initialize()  {
    // Built on the panel's shell; showTree and selection both use it, so neither may run before
    // initialize.
    treeSelector = new QuickSelector(getShell());
    // ラベルを右詰にする
    goodsLabel.setAlignment(SWT.RIGHT);
    // チェックを付ける
    nothingCheck.setSelection(true);
  }

  private final void clearState() {}
  
    /**
   * 商品分類ツリーを表示
   * @param title　グループのタイトル
   * @param ct 商品分類データ
   */
  public void showTree(String title, ClassTree ct) {
    group.setText(title);
    treeSelector.setClassTree(ct);
  }

  /**
   * なしが選ばれた
   * @param e
   */
  public void nothing(SelectionEvent e) {
    // A click that unchecks the box is undone at once, so the check itself can't leave "none";
    // only a node pick in showNodeGoods clears it.
    if (!nothingCheck.getSelection()) {
      nothingCheck.setSelection(true);
      return;
    }
    descLabel.setText("");
    goodsLabel.setText("");
    // null, not an empty set, marks that no class is chosen.
    goodsIds = null;
    dispatch(new ChangeEvent());
  }
 
  /**
   * 選択ボタンが押された。選択ウィンドウを表示する
   * @param e
   */
  public void selection(SelectionEvent e) {
    // The popup opens below the select button, and the picked node reaches showNodeGoods through
    // the callback.
    treeSelector.show(selectButton, SWT.DOWN, new SelectionCallback<Node>() {
      @Override public void accept(Node node) {
        showNodeGoods(node);
      }      
    });
  }

  /**
   * 品分類選択。
   * 選択されたノード配下の商品数を表示する
   * @param node 品分類ノード
   */
  protected void showNodeGoods(Node node) {
    if (node == null) {
      nothingCheck.setSelection(true);
      nothing(null);
      return;
    }
      
    // ノードパスに「＞」を設定して表示する
    descLabel.setText(node.getFullPath("＞"));
       
    // A fresh set per pick keeps IDs from an earlier node out, and the HashSet drops IDs found
    // under more than one node: a node holding IDs 1 and 2 with a child holding 2 and 3 yields {1,
    // 2, 3}, and the label shows "3 件".
    goodsIds = new HashSet<Long>();
    // The anonymous helper lets collect call itself; the recursion goes as deep as the subtree.
    new Object() {
      protected void collect(Node node) {
        // ノード配下の商品IDを追加する
        for (Long id: node.getItemIds()) {
          goodsIds.add(id);
        }
        // ノードの下にも商品がある可能性があるので、すべての子を再帰的に追加する
        for (Node child: node.getChildArray()) {
          collect(child);
        }
      }   
    }.collect(node);

    goodsLabel.setText(goodsIds.size() + " 件");

    // チェックを外す
    nothingCheck.setSelection(false);
    // Fired only after the labels, goodsIds and the check are all updated, so a listener sees a
    // consistent state.
    dispatch(new ChangeEvent());
  }
  
  /**
   * Carries no data; it only signals that the selection changed.
   */
  public static class ChangeEvent {
  }
  
}
