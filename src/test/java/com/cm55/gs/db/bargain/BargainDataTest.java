/*
 * Rules of a bargain's goods list that the bargain editors rest on: one row per real goods, members
 * of an assembly once each, the order by flyer number, and the warning that blocks saving; and the
 * list's 複写, which stores a copy with the same point multiplier.
 */
package com.cm55.gs.db.bargain;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.tspan.DateAndTimes;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.DateTimeSpan;
import com.cm55.gs.db.tspan.TimeSpan;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Session;
import com.cm55.util.ByteCodec;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

import org.junit.Test;

/**
 * Tests the goods list and span rules of BargainData in memory, plus one copy stored in a
 * standalone database. Each test builds its own BargainData, and goods are created with data.new,
 * so they belong to the list that later holds them. The list is checked through its counters,
 * indexOf, validate and sortByFlyerNumber. A MapCodec and ByteCodec round trip checks that goods,
 * special discounts and spans read back from the stored bytes.
 */
public class BargainDataTest {

  @Test
  public void realGoodsOnceEach() {
    BargainData data = new BargainData();
    assertTrue(data.addAbstractGoods(data.new RealGoods(10L)));
    assertTrue(data.addAbstractGoods(data.new RealGoods(20L)));
    // A second RealGoods for goods 10 is refused and the count stays at 2. indexOf then finds a
    // fresh RealGoods(20L) at index 1, so lookup goes by goods id rather than by the same object.
    assertFalse(data.addAbstractGoods(data.new RealGoods(10L)));
    assertEquals(2, data.getGoodsCount());
    assertEquals(1, data.indexOf(data.new RealGoods(20L)));
  }

  @Test
  public void assemblyMembersAndWarning() {
    BargainData data = new BargainData();
    BargainData.SetGoods set = data.new SetGoods();
    set.name = "セットA";
    data.addAbstractGoods(set);
    // validate returns the warning text while the set has no members, and null once it has one.
    assertEquals("セット：セットA：構成商品がありません", data.validate());
    assertNull(set.addGoods(5L, 2));
    // Adding goods 5 again returns non-null and adds no member: the single member keeps the item
    // count 2 from the first add.
    assertNotNull(set.addGoods(5L, 1));
    assertEquals(1, set.getMemberCount());
    assertEquals(2, set.getMemberAt(0).itemCount);
    assertNull(data.validate());
  }

  @Test
  public void sortByFlyerNumberPutsMissingLast() {
    BargainData data = new BargainData();
    BargainData.RealGoods a = data.new RealGoods(1L);
    BargainData.RealGoods b = data.new RealGoods(2L);
    BargainData.RealGoods c = data.new RealGoods(3L);
    b.flyerNumber = "01";
    c.flyerNumber = "02";
    data.addAbstractGoods(a);
    data.addAbstractGoods(c);
    data.addAbstractGoods(b);
    // Only a has no flyer number, so the order after sorting is b ("01"), c ("02"), then a.
    data.sortByFlyerNumber();
    assertSame(b, data.getAbstractGoods(0));
    assertSame(c, data.getAbstractGoods(1));
    assertSame(a, data.getAbstractGoods(2));
  }

  @Test
  public void storedFormReadsBack() {
    BargainData data = new BargainData();
    BargainData.RealGoods real = data.new RealGoods(7L);
    real.discountValue = 98;
    data.addAbstractGoods(real);
    BargainData.MixGoods mix = data.new MixGoods();
    mix.name = "よりどり";
    mix.addGoods(8L, 1);
    data.addAbstractGoods(mix);
    data.addSpan(new DateAndTimes(new DateSpan(new EDate(2026, 12, 24)),
        new TimeSpan.Array(new TimeSpan(new ETime(10, 0, 0), new ETime(12, 0, 0)))));
    data.setSpecialDiscount(0, 0, 88);
    // The data is written with MapCodec and read back with ByteCodec, so these checks compare what
    // actually comes back from the stored form.
    BargainData read = ByteCodec.deserialize(MapCodec.serializeToBytes(data));
    assertEquals(2, read.getGoodsCount());
    assertEquals(Integer.valueOf(98), read.getAbstractGoods(0).discountValue);
    assertEquals(Integer.valueOf(88), read.getSpecialDiscount(0, 0));
    assertEquals("ミックス：よりどり", read.getAbstractGoods(1).getTitle());
    // Spans have no equality checked here, so they are compared through toString.
    assertEquals(data.getSpan(0).toString(), read.getSpan(0).toString());
  }

  @Test
  public void specialDayInsideThePeriodJoinsItsSpans() {
    BargainData data = new BargainData();
    DateSpan period = new DateSpan(new EDate(2026, 12, 20), new EDate(2026, 12, 31));
    // The period covers December 20 to 31, all day. The special span added next, December 24 to
    // 27, lies wholly inside it.
    data.dateTimeSelection.dateSelectionArray = new DateSelection.Array(
        new DateSelection(period, DateSelection.SelectionType.ALL_DAY, 0));
    data.addSpan(new DateAndTimes(new DateSpan(new EDate(2026, 12, 24), new EDate(2026, 12, 27)), new TimeSpan.Array()));
    // Asking for 30 days from the 20th gives one span equal to the whole period: the special days
    // merge into it instead of adding a second span.
    DateTimeSpan.DateTimeSpanArray spans = data.getDateTimeSpans(new DateSpan(new EDate(2026, 12, 20), 30));
    assertEquals(1, spans.size());
    assertEquals(new DateTimeSpan(period), spans.get(0));
  }

  @Test
  public void copyKeepsThePointMultiplier() throws Exception {
    // createStandalone leaves the new database in AppContext.database, which the session below and
    // the closing finally block both use.
    TestDatabases.createStandalone("bargain-copy");
    Session session = AppContext.database.openSession(null);
    try {
      Bargain bargain = ((Bargain.BargainStore) session.getRelated(Bargain.class)).newRecord();
      bargain.bgn_title = "三倍特売";
      bargain.bgn_rewards_sale = 3;
      bargain.setBargainData(new BargainData());
      bargain.write(null);
      // The copy is made before the commit, so the query after the commit reads the copy's stored
      // row and finds the multiplier 3.
      Long copyId = bargain.copy().f_id;
      session.commit(null);
      assertEquals(3, session.queryInt("select bgn_rewards_sale from gs_bargain where f_id=" + copyId));
    } finally {
      session.close();
      AppContext.database.close();
    }
  }
}
