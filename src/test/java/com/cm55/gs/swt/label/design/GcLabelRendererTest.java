/*
 * The label preview: a general (SWT) label design is rendered with a model and laid out on a GC,
 * each text placed at its millimetre position. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.label.design;

import static org.junit.Assert.*;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelStatus;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * Each test parses a label design from XML, renders it with a model into a LabelStatus, then lays
 * the status's root element out on a GC over a 200x200 off-screen image and checks the pixel
 * bounds of the resulting Drawer.
 */
public class GcLabelRendererTest {

  @Test
  public void previewPlacesTextAtItsPosition() throws Exception {
    LabelDesign design = new LabelDesign();
    design.setXml(
      "<report>\n" +
      " <freeLayout>\n" +
      "  <text position=\"10,20\" string=\"${goods.name}\"/>\n" +
      " </freeLayout>\n" +
      "</report>\n");
    Map<String, Object> goods = new HashMap<>();
    // The model is nested maps: the outer key goods holds a map whose key name is what
    // ${goods.name} in the design resolves to.
    goods.put("name", "りんご");
    Map<String, Object> model = new HashMap<>();
    model.put("goods", goods);
    // Render errors come back as a string on the status rather than as an exception, so a null
    // error string is checked before the layout step relies on the root element.
    LabelStatus status = design.getPrintContext().render(model);
    assertNull(status.getErrorString());

    Display display = Display.getDefault();
    Image image = new Image(display, 200, 200);
    // The GC draws on the image, and both are disposed in finally because SWT graphics resources
    // are not freed by garbage collection.
    GC gc = new GC(image);
    try {
      GcLabelRenderer renderer = design.createPreviewFor();
      // With scale 1.0 a millimetre becomes dpi / 25.4 pixels, so the expected x is computed from
      // the display's own horizontal DPI.
      Drawer drawer = renderer.realize(display, gc, 1.0).realize(status.getRootElement());
      int dpiX = display.getDPI().x;
      // At 96 dpi, 10 mm gives 960 / 25.4 = 37.8, rounded to 38; the tolerance of 1 absorbs
      // rounding in the renderer.
      assertEquals(Math.round(dpiX * 10 / 25.4), drawer.getX(), 1);
      assertTrue(drawer.getWidth() > 0);
    } finally {
      gc.dispose();
      image.dispose();
    }
  }

  @Test
  public void textLeftOfAnEarlierOneKeepsBothInTheBounds() throws Exception {
    LabelDesign design = new LabelDesign();
    design.setXml(
      "<report>\n" +
      " <freeLayout>\n" +
      "  <text position=\"30,20\" string=\"右\"/>\n" +
      "  <text position=\"10,20\" string=\"左\"/>\n" +
      " </freeLayout>\n" +
      "</report>\n");
    LabelStatus status = design.getPrintContext().render(new HashMap<String, Object>());
    Display display = Display.getDefault();
    Image image = new Image(display, 200, 200);
    GC gc = new GC(image);
    try {
      GcLabelRenderer renderer = design.createPreviewFor();
      Drawer drawer = renderer.realize(display, gc, 1.0).realize(status.getRootElement());
      int dpiX = display.getDPI().x;
      // The left edge comes from the second text at 10 mm even though the first text declared sits
      // at 30 mm, so the bounds take the minimum x, not the first one; at 96 dpi the right edge
      // must pass 113 pixels.
      assertEquals(Math.round(dpiX * 10 / 25.4), drawer.getX(), 1);
      // 右の文字の終わりまで含む
      assertTrue(drawer.getX() + drawer.getWidth() > Math.round(dpiX * 30 / 25.4));
    } finally {
      gc.dispose();
      image.dispose();
    }
  }
}
