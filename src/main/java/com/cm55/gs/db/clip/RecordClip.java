/*
 * Generic serializable list of slots, one per record. Each slot carries a time, an id and a
 * selection flag, and renders itself as row strings. Selection lives on the slots themselves, so
 * clearSelection and getSelectionIndices walk slotList to reset or collect it.
 */
package com.cm55.gs.db.clip;

import com.cm55.util.Persistent;
import com.cm55.util.ETime;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * レコードクリップ
 *
 * 各レコードに相当するスロットからなるリストを保持する。
 */
@Persistent
public class RecordClip<S extends RecordClip.Slot> 
implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * スロットリスト
   */
  public ArrayList<S> slotList = new ArrayList<S>();
  
  /**
   * スロット
   */
  @Persistent
  public abstract static class Slot implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * 時刻
     */
    public ETime time;
    
    /**
     * id
     */
    public Long id;
    
    /**
     * 選択されているか
     */
    public boolean selection;
    
    protected Slot(Long id) {
      this.id = id;
    }
    
    abstract public String[] toRowValues();
    
  }
  
  /**
   * 選択をクリアする
   */
  public void clearSelection() {
    for (S s: slotList) s.selection = false;
  }
  
  /**
   * 選択されている行を取得する
   */
  public int[] getSelectionIndices() {
    // Counts the selected slots first so the array can be sized exactly, then fills it with their
    // positions in ascending order. With nothing selected, an empty array is returned.
    int count=0;
    for (S s: slotList) if (s.selection) count++;
    int[] indices = new int[count];
    int index=0;
    for (int i=0;i<slotList.size();i++) if (slotList.get(i).selection) indices[index++] = i;
    return indices;
  }
  
  @Override
  public String toString() {
    return "RecordClip:"+slotList.size();
  }
}
