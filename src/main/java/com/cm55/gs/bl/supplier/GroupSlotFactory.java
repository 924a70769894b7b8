/*
 * Lazily builds and caches buying-group slots keyed by group id, in a map the caller passes in. On
 * first request it loads the group through the builder's session.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;

import java.util.Map;

class GroupSlotFactory {
  
  /**
   * 仕入・コンストラクタ
   */
  GroupSlotFactory(DebtModel builder, Map map) {
    this.builder = builder;
    this.groupSlotMap = map;
  }

  private final Map groupSlotMap;

  
  /**
   * グループIdから購入スロットを得る。無ければ作成して登録する
   */
  public DebtModel.GroupSlot getOrCreateSlot(Long groupId) {
    DebtModel.GroupSlot slot = (DebtModel.GroupSlot)groupSlotMap.get(groupId);
    if (slot != null) return slot;

    BuyingGroup group = (BuyingGroup)builder.session.getById(groupId);
    // Slots are inner instances of the builder, so each one is bound to it. Because a slot is
    // stored before returning, a repeated id returns the cached slot and loads the group only
    // once.
    slot = builder.new GroupSlot(group);
    groupSlotMap.put(groupId, slot);
    return slot;
  }

  final DebtModel builder;
  
}
