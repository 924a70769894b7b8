/*
 * Holds encoded image bytes and decodes them with ImageIO on first request, caching the
 * BufferedImage for later calls; a read failure surfaces as a RuntimeException.
 */
package com.cm55.ui.swing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.cm55.ui.Picture;

public class ImageData2 implements Picture {
  
  private byte[]bytes;
  
  private BufferedImage image;
  
  public ImageData2(byte[]bytes) {
    this.bytes = bytes;    
  }
  
  public BufferedImage getBufferedImage() {
    if(image==null) {      
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      try {
        // ImageIO.read returns null when no reader accepts the bytes; the cache then stays empty,
        // and the next call decodes again.
        image = ImageIO.read(in);        
      } catch(IOException ex) {
        throw new RuntimeException(ex);
      }
    }
    return image;
  }

}
