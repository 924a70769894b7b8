/*
 * Builds a selection menu of every TimeSlot, taken in the order findAllSorted returns them. Each
 * entry is labelled with tsl_name. recs and labels are built in the same order, so addItems pairs
 * each record with its label by index under the top menu.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.timeslot.TimeSlot.TimeSlotStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

/**
 * 時間帯選択メニュー
 */
public class TimeSlotChooser extends SelectionDialog<TimeSlot> {
  
  public TimeSlotChooser(Shell parent, Session session) {
    super(parent);
    TimeSlotStore store = (TimeSlotStore)session.getRelated(TimeSlot.class);
    TimeSlot[] recs = store.findAllSorted();
    String[] labels = new Converter<TimeSlot, String>(String.class) {
      @Override
      public String convert(TimeSlot e) {
        return e.tsl_name;
      }
    }.toTypedArray(recs);
    addItems(createTopMenu(), recs, labels);
  }
}
