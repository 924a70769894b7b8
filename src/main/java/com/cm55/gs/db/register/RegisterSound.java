/*
 * A named pair of register sounds, one played on entering an item and one on accepting a sale,
 * stored in gs_regi_sound as the title and the serialized Data.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.sound.SoundData;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;

import java.io.Serializable;

/**
 * レジサウンド
 */
@Table2(tableName="gs_regi_sound", entityType=RegisterSound.RegisterSoundDao.class, sequence="rsd", comment="レジサウンド")
public class RegisterSound extends Record {

  @Column(size=80, comment="タイトル")
  public String rsd_title;

  @Column(comment="サウンドデータ")
  public byte[] rsd_data;

  /** 登録音・確定音 */
  public static class Data implements Serializable {
    private static final long serialVersionUID = 1L;
    public SoundData enter;
    public SoundData accept;
  }

  public Data getData() {
    if (rsd_data == null) return null;
    return ByteCodec.deserialize(rsd_data);
  }

  public void setData(Data data) {
    rsd_data = data == null ? null : ByteCodec.serialize(data);
  }

  @Override
  public String toString() {
    return rsd_title;
  }

  public static class RegisterSoundDao extends Store<RegisterSound> {
    public RegisterSoundDao(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
