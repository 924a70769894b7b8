/*
 * Plays audio sources one after another on a single background thread, which the first call to
 * play creates and starts. Callers hand sources to a bounded queue that holds five. The thread
 * takes each source in turn, decodes it through the Java Sound API, and streams it to an output
 * line until the data ends.
 */
package com.cm55.gs.audio;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * 音声プレイヤー。
 * <p>簡単に使える音声プレイヤーを提供します。
 * AudioPlayer.play(AudioSource)とするだけで音声が出力されます。
 * 
 * @see AudioSource
 */
public class AudioPlayer extends Thread {

  private static final Logger log = LoggerFactory.getLogger(AudioPlayer.class);
    
  // シングルトン
  private static AudioPlayer instance;
        
  /** 指定された音源を再生する */
  public synchronized static void play(AudioSource source) {
    if (source == null) return;
    if (instance == null) {
      instance = new AudioPlayer();
      instance.start();
    }
    instance.enqueue(source);    
  }
    
  private static final int QUEUE_CAPACITY = 5;
    
  // 再生キュー。ただしキューに入れられるかどうかは問題にしない。
  private ArrayBlockingQueue<AudioSource> queue = new ArrayBlockingQueue<AudioSource>(QUEUE_CAPACITY);  
    
  /** スレッド処理 */
  @Override
  public void run() {
    while (true) {
      AudioSource nextSource;
      try {
        // Blocks until a source is queued; an interrupt ends the thread.
        nextSource = queue.take();
      } catch (InterruptedException e) {
        return;
      }
      try {
        playSource(nextSource);
      } catch (Exception ex) {
        // A failing source is only printed, so playback continues with the next queued one.
        ex.printStackTrace();
      }
    }
  }
    
  /** 再生する音声をキューに入れる */
  private void enqueue(AudioSource source) {
    // offer returns false without blocking when five sources are already waiting, so the extra
    // source is silently dropped.
    queue.offer(source);
  }

  private void playSource(AudioSource source) throws Exception {

    InputStream in = source.getInputStream();
    try {
      AudioInputStream aIn = AudioSystem.getAudioInputStream(in);
      try {
        AudioFormat aFormat = aIn.getFormat();
        if (log.isTraceEnabled()) {
          log.trace("frameRate " + aFormat.getFrameRate());
          log.trace("frameLegth " + aIn.getFrameLength());
          float seconds = (float)aIn.getFrameLength() / aFormat.getFrameRate();
          log.trace("seconds " + seconds);
        }
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, aFormat);
        SourceDataLine line = (SourceDataLine)AudioSystem.getLine(info);
        line.open(aFormat);
        try {
          line.start();
          byte[] abData = new byte[1024];
          while (true) {
            int nBytesRead = aIn.read(abData, 0, abData.length);
            if (nBytesRead < 0) break;
            if (log.isTraceEnabled()) log.trace("bytes " + nBytesRead);
            line.write(abData, 0, nBytesRead);
          }
          // drain waits until the buffered bytes have been played, and only then is the line closed.
          line.drain();
        } finally {
          line.close();
        }
      } finally {
        aIn.close();
      }
    } finally {
      in.close();
    }
  }
}
