/*
 * Loads the application's PNG icons from the classpath folder /com/cm55/gs/gui/images/ and caches
 * them by file name in one JFace ImageRegistry. Commonly used icons are exposed as static fields,
 * filled when the class is initialized. Repeated getImage calls for one name return the same
 * Image.
 */
package com.cm55.gs.swt;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class Icons {

  public static final Image depotIcon = getImage("depot.png");
  public static final Image arrboxIcon = getImage("arrbox.png");
  public static final Image buildingIcon = getImage("building.png");

  public static final Image personRedIcon = getImage("person_red.png");
  public static final Image personIcon = getImage("person.png");
  public static final Image mailboxIcon = getImage("mailbox.png");
  
  public static final Image personGroupIcon = getImage("person_group.png");
  public static final Image personGroupRedIcon = getImage("person_group_red.png");
  
  public static final Image supplierIcon = getImage("supplier.png");
  public static final Image supplierRedIcon = getImage("supplier_red.png");
  public static final Image makerIcon = getImage("maker.png");
  public static final Image makerRedIcon = getImage("maker_red.png");
  
  public static final Image areaIcon = getImage("area.png");
  public static final Image goodsIcon = getImage("goods.png");
  public static final Image goodsRedIcon = getImage("goods_red.png");
  public static final Image shelfIcon = getImage("shelf.png");
  public static final Image groupIcon = getImage("group.png");
  public static final Image packageIcon = getImage("package.png");
  
  public static final Image classIcon = getImage("class.png");
  
  /**
   * Checks the registry first. On a miss, it registers a descriptor for the resource URL and reads
   * the image back, so the registry creates and holds the Image.
   */
  public static Image getImage(String name) {
    ensureRegistry();
    Image result = registry.get(name);
    if (result != null) return result;
    // The leading slash makes the path resolve from the classpath root; Image.class only supplies
    // the class loader.
    URL url = Image.class.getResource("/com/cm55/gs/gui/images/" + name);
    ImageDescriptor desc = ImageDescriptor.createFromURL(url);
    registry.put(name, desc);
    return registry.get(name);
  }

  /**
   * Declared after the icon fields and given no initializer, so the registry that ensureRegistry
   * creates while those fields load is kept. An explicit "= null" here would run after them and
   * drop that registry.
   */
  static private ImageRegistry registry;
  
  /**
   * Must run on a thread that has an SWT Display, as the no-argument ImageRegistry constructor
   * requires one.
   */
  private static void ensureRegistry() {
    if (registry != null) return;
    registry = new ImageRegistry();
  }
}
