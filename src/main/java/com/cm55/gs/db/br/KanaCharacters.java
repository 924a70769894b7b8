/*
 * Sorts readings into the hiragana rows あ to わ plus a final catch-all 他. Builds a TreeNodeWrapper
 * tree of PersonView objects, keyed by characters of their readings, whose character nodes are
 * labelled with KanaCharacters instances. Also provides a comparator ordering NamedRecord by
 * reading, then by name.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.NamedRecord;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Comparator;

public class KanaCharacters {
   
  private static final Logger log = LoggerFactory.getLogger(KanaCharacters.class);
  
  // char->last name樹形図を作るための行スタートcharacterアレイ
  public static final char[] kanaRowStarts = 
    {'あ', 'か', 'さ', 'た' , 'な', 'は', 'ま', 'や', 'ら', 'わ', '他'};
  public static final int kanaRowCount = kanaRowStarts.length;

  private char character;
  private KanaCharacters(char c) {
    this.character = c;
  }
  
  
  public String toString() {
    return ""+character;
  }


  /**
   * Returns i when c lies in [kanaRowStarts[i], kanaRowStarts[i+1]); for example, く falls between
   * か and さ and gives 1. Characters below あ, or from 他 upward, give the last index, 10.
   */
  public static int kanaRowIndex(char c) {
      for (int i = 0; i < kanaRowCount-1; i++) {
        if (kanaRowStarts[i] <= c && c < kanaRowStarts[i+1]) { 
          return i;
        }
      }
      return kanaRowCount - 1;
    }  

  /**
   * 樹形図を構築します。
   * @param objects 氏名部分に対応したオブジェクト
   * @param rootName ルートに付ける名前
   */
  public static TreeNodeWrapper buildTree(final PersonView[] objects, String rootName) {
    TreeNodeWrapper root = new KanaTreeBuilder<PersonView, TreeNodeWrapper>() {
      // The tree is built from getName2 of each PersonView. This getOrCreateChild override always
      // creates and attaches a new node.
      protected String getYomi(PersonView pv) {return pv.getName2();}
      protected TreeNodeWrapper getRoot() {return new TreeNodeWrapper(rootName);}
      protected TreeNodeWrapper getOrCreateChild(TreeNodeWrapper parent, char c) {
        TreeNodeWrapper child = new TreeNodeWrapper(new KanaCharacters(c));
        parent.addChild(child);
        return child;
      }
      protected TreeNodeWrapper insert(TreeNodeWrapper parent, PersonView child) {
        TreeNodeWrapper childNode = new TreeNodeWrapper(child);
        parent.addChild(childNode);
        return childNode;
      }
    }.build(objects);
    
    
    return root;
  }
  
  
  public static final Comparator<NamedRecord> yomiComparator = new Comparator<NamedRecord>() {
    public int compare(NamedRecord o1, NamedRecord o2) {
      // Ties on name_yomi are broken by name.
      final int result = o1.name_yomi.compareTo(o2.name_yomi);
      if (result != 0) return result;
      return o1.name.compareTo(o2.name);
    }
  };
  

}
