/*
 * Shows the lock trace in a form with two parts: a grid with one row per table known to
 * LockTracer, and a text area listing locked preference names. initialize registers changed as a
 * listener on the injected LockTracer and defines the grid columns. Each ChangedEvent makes
 * changed refresh the shared lockTables snapshot on the UI thread. Commit events also raise a
 * warning dialog for tables changed without a lock or not table-locked when they should be.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.swt.lock.LockTracer.ChangedEvent;
import com.cm55.gs.swt.lock.LockTracer.TableLockInfo;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Set;

import org.eclipse.swt.graphics.Color;

public class LockStatusPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(LockStatusPanel.class);

  @Bound
  public Grid lockGrid;

  @Bound
  public TextItem prefArea;

  /**
   * Snapshot from getLockedTables, replaced on each change. Every column reads element row of it,
   * so the grid row count is set from its length right after it is replaced.
   */
  private TableLockInfo[] lockTables;

  public LockStatusPanel() {
    // The grid item splits its width between the grid and the text area with weights 50 and 50.
    // The FieldItem names match the @Bound fields lockGrid and prefArea.
    Item lockItem = new LabeledItem(null, "ロック状態", new GridItem(
        new Item[] {
            new FieldItem("lockGrid", Grid.class),
            new FieldItem("prefArea", TextItem.class)
        }, new int[] {50, 50}));
    panelItem = new FormItem(this, lockItem);
  }

  @Override
  protected void initialize() {
    LockTracer lockTracer = InjectorHolder.get(LockTracer.class);
    // Registers this panel's changed method by name for ChangedEvent. The grid and text area are
    // only filled once the tracer dispatches an event.
    lockTracer.addListener(ChangedEvent.class, this, "changed");

    /*
     * どのテーブルのロックかを示すカラム 
     */
    lockGrid.setColumns(new Column[] {
        new Column("テーブル", null) {
          @Override
          protected String getText(int row) {
            return lockTables[row].tableClass.getSimpleName();
          }
        },

        new TextColumn("ﾃｰﾌﾞﾙﾛｯｸ", "ﾃｰﾌﾞﾙﾛｯｸ  ") {
          @Override
          protected String getText(int row) {
            return lockTables[row].locked ? "○" : "";
          }
        },

        new NumberColumn("ロック数", "ロック数  ") {
          @Override
          protected Number getNumber(int row) {
            return lockTables[row].getLockedCount();
          }
        },

        new NumberColumn("更新数", "更新数　") {
          @Override
          protected Number getNumber(int row) {
            return lockTables[row].getUpdatedCount();
          }
        },

        new NumberColumn("削除数", "削除数　") {
          @Override
          protected Number getNumber(int row) {
            return lockTables[row].getDeletedCount();
          }
        },

        new NumberColumn("ミス数", "ミス数　　") {
          @Override
          protected Number getNumber(int row) {
            return lockTables[row].getUnlockedChangeCount();
          }

          // Red marks rows with at least one update or delete on a record id that was not locked.
          // A table-locked row always yields 0 and so stays black.
          @Override
          protected Color getForeground(int row) {
            return lockTables[row].getUnlockedChangeCount() > 0 ? Colors.COLOR_RED : Colors.COLOR_BLACK;
          }
        },

        new NumberColumn("挿入数", "挿入数　") {
          @Override
          protected Number getNumber(int row) {
            return lockTables[row].getInsertedCount();
          }
        }
    });

  }

  @EventHandler
  public void changed(final ChangedEvent event) {
    if (logger.isTraceEnabled()) logger.trace("changed TrxPropagateTracer.ChangedEvent " + event);
    // The tracer dispatches from inside its synchronized methods, so the widget work is posted
    // through invokeLater. The tracer is queried when the runnable runs, so the panel shows the
    // state at that moment.
    MessageDialogs.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The panel may be closed before the posted runnable runs, so disposed widgets are not
        // touched.
        if (getShell().isDisposed()) return;
        lockTables = event.tracer.getLockedTables();
        lockGrid.setRowCount(lockTables.length);

        // getLockedPreferences returns a copy; the names go one per line, in HashSet iteration
        // order.
        Set<String> lockedPrefs = event.tracer.getLockedPreferences();
        StringBuilder buf = new StringBuilder();
        for (String s: lockedPrefs) {
          buf.append(s+"\n");
        }
        prefArea.setText(buf.toString());  
        
        // コミットではないなら警告メッセージは必要ない
        if (!event.commit) return;

        // Warnings are collected per table and shown together in one dialog.
        StringBuilder buf2 = new StringBuilder();
        // 警告が必要テーブルの情報があれば警告
        for (TableLockInfo info: lockTables) {
          // SettingsStore rows never produce a warning, even if they match either rule.
          if (info.tableClass == SettingsStore.class) continue; // このテーブルは警告しない
          // Example: ids 1 and 2 updated with only 2 locked gives a count of 1, so one line
          // reporting an update without a lock is added.
          if (info.getUnlockedChangeCount() > 0) {
            buf2.append(info.tableClass.getSimpleName()+"：ロック無し更新あり\n");
          }
          if (info.needsTableLock()) {
            buf2.append(info.tableClass.getSimpleName()+"：テーブルロックミス\n");
          }
        }
        
        // The dialog appears only when at least one table matched, so a commit with no problems
        // stays silent.
        if (buf2.length() > 0) MessageDialogs.showWarning(getShell(), buf2.toString());
      }
    });
  }

}
