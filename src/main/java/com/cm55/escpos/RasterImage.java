/*
 * Turns an image, decoded by ImageIO or given directly, into a one-bit raster. load thresholds
 * each pixel's luminance and packs each row into bytes with the leftmost pixel in the top bit,
 * where a set bit means black. Rows are padded to whole bytes and stored one after another in a
 * single array.
 */
package com.cm55.escpos;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * 画像(monochroma)を表現する。各行はbit単位でバイトに詰めて保持される。
 * 
 *
 */
public class RasterImage {

  private static final Logger log = Logger.forClass(RasterImage.class);
  
  private int width;
  private int bytesPerRow;
  private int pixelHeight;
  private byte[] bits;

  public int getWidth() {return width;}
  public int getBytesPerRow() {return bytesPerRow;}
  public int getPixelHeight() {return pixelHeight;}
  /**
   * Returns the internal array itself, so changes made through it alter this image.
   */
  public byte[] getImageData() {return bits;}

  public RasterImage(byte[] bytes) throws IOException {
    var in = new ByteArrayInputStream(bytes);
    try {
      load(read(in));
    } finally {
      in.close(); 
    }
  }
  
  public RasterImage(File file) throws IOException {
    var in = new FileInputStream(file);
    try {
      load(read(in));
    } finally {
      in.close();
    }
  }
  
  /**
   * The stream is left open, and the caller keeps ownership of it.
   */
  public RasterImage(InputStream in) throws IOException {
    load(read(in));
  }

  private static BufferedImage read(InputStream in) throws IOException {
    var image = ImageIO.read(in);
    if (image == null) throw new IOException("Unsupported or empty image data");
    return image;
  }
  
  public RasterImage(BufferedImage bufferedImage) {
    load(bufferedImage);
  }

  private void load(BufferedImage bufferedImage) {
    
    // 画像から用意する。BufferedImageからbit単位にrasterへ流し込む。
    this.width = bufferedImage.getWidth();
    this.pixelHeight = bufferedImage.getHeight();
    
    // データ領域を獲得
    this.bytesPerRow = (width + 7) / 8; 
    // Rows round up to whole bytes: width 10 gives bytesPerRow 2, with the last six bits of each
    // row left as zero padding.
    this.bits = new byte[bytesPerRow * pixelHeight];
    Arrays.fill(bits, (byte)0x00);     
    
    // 各ピクセルについて
    for (int y = 0; y < pixelHeight; y++) {
      for (int x = 0; x < width; x++) {
        // new Color(int) takes only the RGB bits, so alpha is ignored and a transparent pixel
        // counts by its stored color.
        var color = new Color(bufferedImage.getRGB(x, y));
        // 0.298912 * R + 0.586611 * G + 0.114478 * B  
        var gray = 0.298912 * color.getRed()+ 0.586611 * color.getGreen()+ 0.114478 * color.getBlue();
        // Pixels darker than mid-gray become black: pure red gives about 76 and turns black, while
        // pure green gives about 150 and stays white.
        if (gray < 128.0) {
          // 黒
          setBlackPixel(x,y);
        } 
      }
    }
  }
  
  /** 黒ピクセルを指定する */
  private void setBlackPixel(int x, int y) {
    
    // bit単位からbyteとbitに分解
    var byteOffset = x / 8;
    // Example: x = 10 gives byte 1 of the row and mask 0x80 >>> 2 = 0x20.
    var byteMask = (0x80 >>> (x % 8));
    
    // このビットをOR
    bits[y * bytesPerRow + byteOffset] = (byte)(bits[y * bytesPerRow + byteOffset] | byteMask);
  }
  
  @Override
  public String toString() {
    var buf = new StringBuilder();
    var index = 0;
    for (var y = 0; y < pixelHeight; y++) {
      for (var x = 0; x < bytesPerRow; x++) {
        var c = (bits[index++] & 0xff);
        buf.append(String.format("%02XH ", c));
      }
      buf.append("\n");
    }
    return buf.toString();
  }
  
}
