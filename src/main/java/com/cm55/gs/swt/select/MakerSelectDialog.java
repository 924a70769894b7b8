/*
 * Pop-up menu for picking a maker: one cascade per kana row (あ, か, … 他) by the maker's reading,
 * holding that row's makers in reading order. Opened with open(control, position, callback) like
 * the other SelectionDialog menus.
 */
package com.cm55.gs.swt.select;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.TreeMenu;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Shell;

/**
 * メーカー選択メニュー
 */
public class MakerSelectDialog extends TreeMenu<Maker> {

  public MakerSelectDialog(Shell parent, Session session) {
    super(parent);
    Maker.MakerStore makerStore = session.getStore(Maker.class);
    Maker[] makers = makerStore.getAll(null);
    String[] yomis = new String[makers.length];
    Integer[] order = new Integer[makers.length];
    for (int i = 0; i < makers.length; i++) {
      yomis[i] = makers[i].getYomi();
      order[i] = i;
    }
    Arrays.sort(order, Comparator.comparing((Integer i) -> yomis[i]));

    TreeNodeWrapper root = new TreeNodeWrapper("メーカー");
    TreeNodeWrapper[] rows = new TreeNodeWrapper[KanaCharacters.kanaRowCount];
    for (int r = 0; r < rows.length; r++) {
      root.addChild(rows[r] = new TreeNodeWrapper("" + KanaCharacters.kanaRowStarts[r]));
    }
    for (Integer i: order) {
      int r = KanaCharacters.kanaRowIndex(yomis[i].isEmpty() ? '他' : yomis[i].charAt(0));
      rows[r].addChild(new TreeNodeWrapper(makers[i]));
    }
    populate(root, object -> object instanceof Maker, false);
  }
}
