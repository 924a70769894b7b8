/*
 * Wraps a complete audio file's bytes with a display title and a duration in seconds. The duration
 * is computed once, from the format Java Sound detects, when the bytes are loaded by loadFile,
 * loadStream or fromBytes. toStream later plays the bytes back.
 */
package com.cm55.gs.db.sound;

import com.cm55.gs.audio.AudioSource;
import com.cm55.util.FileUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Persistent
public class SoundData implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private static final Logger logger = LoggerFactory.getLogger(SoundData.class);
  
  /**
   * Starts empty; only loadFile and setTitle give it a real value, so sounds built by loadStream
   * or fromBytes keep the empty title until set.
   */
  private String title = "";

  /** 秒数 */
  public final float seconds;
  
  /** データ */
  public final byte[] data;

  /**
   * Private, so instances come only from fromBytes; the array is stored as given, not copied, and
   * the whole file (header included) is kept.
   */
  private SoundData(String title, float seconds, byte[] data) {
    this.title = title;
    this.seconds = seconds;
    this.data = data;
  }

  /** タイトルセット */
  public void setTitle(String title) { this.title = title; }
  
  /** タイトル取得 */
  public String getTitle() { return title; }
  
  public String describe() {
    return String.format("%s、 %.2f 秒、%dバイト", title, seconds, data.length);
  }

  /**
   * Hands over the same array held in data, so the stream and this object share those bytes.
   */
  public AudioSource toStream() {
    return new AudioSource.ByteArraySource(data);
  }

  @Override
  public String toString() {
    return title + ", " + seconds + ", " + data.length;
  }

  /**
   * Returns null when the reader yields no bytes or fromBytes yields null; otherwise the title
   * becomes the file's bare name.
   */
  public static SoundData loadFile(File file, int maxSize) throws Exception {
    byte[] fileData = FileUtils.readFileBytes(file, maxSize);
    if (fileData == null) return null;
    SoundData soundData = fromBytes(fileData);
    if (soundData == null) return null;
    soundData.title = file.getName();
    return soundData;
  }

  public static SoundData loadStream(InputStream in, int maxSize) throws Exception {
    byte[] streamData = FileUtils.readStreamBytes(in, maxSize);
    return fromBytes(streamData);
  }

  /**
   * AudioSystem.getAudioInputStream throws UnsupportedAudioFileException when the bytes are not an
   * audio file format it can parse.
   */
  public static SoundData fromBytes(byte[] data) throws Exception {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    AudioInputStream aIn = AudioSystem.getAudioInputStream(in);
    AudioFormat aFormat = aIn.getFormat();
    // Duration is frames divided by frames per second, e.g. 88200 frames at 44100 Hz gives 2.0
    // seconds.
    return new SoundData("", aIn.getFrameLength() / aFormat.getFrameRate(), data);   
  }
}
