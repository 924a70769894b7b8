/*
 * A record of a person's household change, holding the person, the household, the date and the
 * address as text. MoveTracker writes one such row for each call and deletes a person's rows.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 世帯変更に関する記録。
 *
 */
@Table2(
  tableName="br_house_track",
  schema="世帯変更の記録",
  entityType=HouseTrackTable.MoveTracker.class,
  sequence="hst"
)
public class HouseTrackTable extends Record {

  private static final Logger log = LoggerFactory.getLogger(HouseTrackTable.class);
  
  @Column(references=Person.class,description="対象個人ID")
  public Long hst_person_id;
  
  @Column(description="世帯ＩＤ")
  public Long hst_household_id;
  
  @Column(description="世帯変更日付")
  public EDate hst_date;

  @Column(size=100,description="旧世帯住所")
  public String hst_old_address;

  public static class MoveTracker extends Store<HouseTrackTable> {
    
    public MoveTracker(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  
    /**
     * 世帯変更を記録する
     */
    public HouseTrackTable recordChange(EDate date, Long personId, Long householdId) { 
      
      // The household and its location are dereferenced without checks, so both must exist.
      Household household = (Household)session.getById(householdId);
      Location location = household.getLocation();
      
      HouseTrackTable rec = newRecord();
      rec.hst_date = date;
      rec.hst_person_id = personId;
      rec.hst_household_id = householdId;
      // The address is captured as text from the household's location at the moment of recording,
      // with missing lines giving empty strings. Later edits to the location do not alter this
      // row.
      rec.hst_old_address = location.getAddress1() + location.getAddress2();
      rec.write(null);
      return rec;
    }
  
    /**
     * 世帯移動履歴を削除する
     */
    public void deleteForPerson(Long personId) {
      if (log.isTraceEnabled()) log.trace("deleteForPerson " + personId);
      // Deletes every row whose hst_person_id equals personId, with the id concatenated into the
      // condition text.
      deleteWhere(null, "hst_person_id="+personId);
    }
  
    public void deleteForHousehold(Long householdId) {
  
    }
  
  }
  
}
