/*
 * Lists inventory move records for one day, optionally limited to one move type, and loads them
 * lazily on first access. Changing the date or type, or deleting a record, clears the cached
 * array, so the next getCount, getMove or delete call queries again. Row indexes are valid only
 * until such a reset.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 *
 * ある日付の商品移動の一覧を提供する
 *
 */
public class MoveHistoryModel
{
  private static final Logger log = LoggerFactory.getLogger(MoveHistoryModel.class);

  /** セッション*/
  private Session session;

  /** 移動日 */
  private EDate date;

  /**
   * 移動種別。nullのときはすべて
   */
  private InventoryMove.MoveType moveType;

  /**
   * 移動レコード。nullは未読み込み
   */
  private InventoryMove[] moves;

  /**
   * コンストラクタ。
   */
  public MoveHistoryModel(Session session)
  {
    this.session = session;
    date = new EDate();
  }

  /**
   * 移動日を設定する。
   * モデルの状態は初期化される。
   */
  public void setDate(EDate date)
  {
    this.date = date;
    moves = null;
  }

  /**
   * 移動日を取得する
   */
  public EDate getDate()
  {
    return date;
  }

  /**
   * 移動種別を取得する
   */
  public InventoryMove.MoveType getMoveType()
  {
    return moveType;
  }

  /**
   * 移動種別を設定する
   */
  public void setMoveType(InventoryMove.MoveType value)
  {
    moveType = value;
    moves = null;
  }

  /**
   * レコード数を得る
   */
  public int getCount()
  {
    load();
    return moves.length;
  }

  /**
   * レコードを得る
   */
  public InventoryMove getMove(int index)
  {
    load();
    return moves[index];
  }

  /**
   * レコードを削除する。成功するとtrue、失敗するとfalseを返す
   */
  public boolean delete(int row)
  {
    load();
    try {
      moves[row].delete(null);
      // Clearing the cache after a successful delete makes the next access reload, so indexes
      // shift onto the remaining records.
      moves = null;
      return true;

    } catch (DbException e) {
      // On failure the cached array is kept unchanged.
      return false;
    }
  }

  /**
   * 移動レコードを読み込む。
   * 読み込み済みの場合は何もせずに返る
   */
  protected void load()
  {
    if (moves != null) return;

    // 移動日の開始と終わり
    ETime midnight = new ETime(0,0,0);
    // The window is half-open: it runs from midnight of the date up to, but not including,
    // midnight of the next day, so a move at exactly midnight belongs to the later day.
    ETimestamp start = new ETimestamp(date , midnight);
    ETimestamp end = new ETimestamp(date.plusDays(1), midnight);

    // 該当のレコードを取得する
    InventoryMove.InventoryMoveStore store = session.getRelated(InventoryMove.class);
    Session.Where where = new Session.Where();
    where.andWhere("?<=ivm_timestamp and ivm_timestamp<?");
    // The type is matched by its enum ordinal, so the stored column value depends on the order of
    // the constants in MoveType.
    if (moveType != null) where.andWhere("ivm_type="+moveType.ordinal());
    moves = store.getRecordsByQuery(null, "select f_id from gs_inventory_move "+where+" order by ivm_timestamp", new Object[] { start, end });
  }
}
