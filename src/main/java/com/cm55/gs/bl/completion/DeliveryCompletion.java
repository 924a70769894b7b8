/*
 * Completing a delivery as the delivery completion panel does it: the delivery's goods, each with
 * the quantity delivered and the quantity brought back with its reason, then completion in one
 * pass. All of it is DeliveryCompletedModel, whose slots the panel sees as Slot.
 */
package com.cm55.gs.bl.completion;

import com.cm55.gs.bl.delivery.DeliveryCompletedModel;
import com.cm55.gs.db.delivery.Delivery;

/**
 * 配送完了（DeliveryCompletedModel）
 */
public class DeliveryCompletion extends DeliveryCompletedModel {

  public DeliveryCompletion(Delivery delivery) {
    super(delivery);
  }

  public int size() {
    return getSlotCount();
  }
}
