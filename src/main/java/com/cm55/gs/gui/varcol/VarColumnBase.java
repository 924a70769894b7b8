/*
 * Base for a column source: subclasses supply the available columns, their selection tree and the
 * persistence of saved arrays, using the session set through setSession. It also sorts ids by
 * several columns, building a comparator per column and reporting through a progress tree.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.orm.Session;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * クラス群をカラムに扱うための抽象クラス。
 *
 */
public abstract class VarColumnBase {

  private static final Logger LOG = LoggerFactory.getLogger(VarColumnBase.class);
  
  public void setSession(Session session) {
    this.session = session;
  }
  /**
   * Must be set through setSession before loadArrays or saveArrays run, since both read it.
   */
  protected Session session;


  /**
   * VarColumn型の配列を得る。
   */
  abstract public VarColumn<?, ?>[] getColumns();
  
  /**
   * カラム情報(注釈)に基づき、ColumnSetを生成する。
   */
  abstract public ColumnSet createRoot(VarColContext ctx);
  
  /**
   * 配列群をロードする
   */
  abstract public List<VarColArray> loadArrays();
  
  /**
   * 配列群を保存する
   */
  abstract public void saveArrays(List<VarColArray> list);
  
  /**
   * ID値
   */
  abstract public Long getId();
  abstract public void setId(Long id);
  

  
  
  
  /**
   * 指定のcolumnsでIDsをソートするのか?デフォルトではしないし許可されない。
   */
  public boolean isSortable(ProgressInfo progRoot, VarColumn<?,?>[] columns) {
    return false;
  }
  
  /**
   * このVarColumnベースで、指定のVarColumnでソート出来るのなら実施する。
   * @param progRoot 進捗状況を関知する場合
   * @param columns 要素
   * @param ids ソートすべきID群
   */
  protected void sortIds(ProgressInfo progRoot, VarColumn<?,?>columns[], Long[] ids) {
    if (LOG.isTraceEnabled()) LOG.trace("sortIdsByColumns " + columns.length + ", " + ids.length);
    if (progRoot == null) progRoot = new ProgressInfo();
    // One progress unit per column for loading its comparator, plus one for the sort itself.
    var progArray = progRoot.addChild(null, columns.length + 1);
    
    // ソート順を定めるcomparator配列。
    @SuppressWarnings("unchecked")
    var comparators = new Comparator[columns.length]; 
    
    for (var i = 0; i < comparators.length; i++) {
      comparators[i] = columns[i].comparatorFor(progArray.addChild(null, 1), ids);        
    }      
    if (LOG.isTraceEnabled()) LOG.trace("got comparator");
    
    // ソート時に内部でさらに何回かComparatorを参照されることがあるが構わない。
    // よってO(logn * n)よりはちょっと大目にみる
    var count = (int) Math.round(ids.length * Math.log(ids.length) / Math.log(2) - (ids.length - 1));
    if (count <= 0) count = 1;
    if (LOG.isTraceEnabled()) LOG.trace("ids:" + ids.length + ", count:" + count);
    
    var counter = progArray.addChild(null, count);
    Arrays.sort(ids, new Comparator<Long>() {
      public int compare(Long a, Long b) {
        if (LOG.isTraceEnabled()) LOG.trace("compare " + a + ", " + b);
        counter.inc();

        // 順次比較してゆく
        var r = 0;
        for (var i = 0; i < comparators.length; i++) {
          // Columns are tried in order and the first non-zero result decides, negated for
          // descending columns. If every result is zero, the ids count as equal.
          r = comparators[i].compare(a, b);
          if (r != 0) {
            if (columns[i].isDescending()) return -r;
            return r;
          }
        }
        return r;
      }
    });
    if (LOG.isTraceEnabled()) LOG.trace("end of sort");
    progRoot.done();
  }
  
}
