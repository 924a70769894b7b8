/*
 * The goods export of EzsManager on a database made as the standalone start makes it (the server from
 * scripts/firebird.sh): a goods image with an alpha channel, as a PNG often has, is written out as
 * its JPEG beside the goods' master line.
 */
package com.cm55.third.export;

import static org.junit.Assert.assertTrue;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsRecord;
import com.cm55.gs.orm.Session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EzsManagerTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("ezs-export");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  @Test
  public void imageWithAlphaIsWrittenAsJpeg() throws Exception {
    Session session = AppContext.database.openSession(null);
    try {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      Goods goods = goodsStore.newRecord();
      goods.gds_code = goodsStore.nextCode();
      goods.gds_name = "棚札用商品";
      goods.setJanString("4901234567894");
      goods.gds_height = 10;
      goods.gds_width = 20;
      goods.gds_depth = 30;
      goods.write(null);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png);
      ((GoodsRecord.GoodsImageDao) session.getRelated(GoodsRecord.class)).saveImage(goods.f_id, png.toByteArray());

      EzsManager manager = new EzsManager(session);
      manager.setConverter(s -> s);
      EzsManager.Setting setting = manager.getSetting();
      setting.homeDir = Files.createTempDirectory("ezs").toString();
      manager.setSetting(setting);
      manager.addGoods(new Long[] { goods.f_id });
      manager.export(null);

      assertTrue(new File(setting.homeDir, "BMP/4901234/56789410.jpg").exists());
    } finally {
      session.close();
    }
  }
}
