/*
 * Plays one audio file on its own thread, so the caller only constructs the player and calls
 * start. run opens the file as an audio stream and opens a source line in the stream's format. It
 * then pans the line hard left or right when the line supports panning, and copies the stream to
 * the line in chunks until the end of the stream. Any failure is logged and ends the thread early.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import unnamed.StringDecoder;

/**
 * Usage:
 * 
 * AudioPlayer player = new AudioPlayer("/path/to/sound.wav", PanSide.LEFT);
 * player.start();
 *
 */
public class AudioPlayer extends Thread {
  /**
   * Each read moves at most 524288 bytes (512 × 1024) from the stream to the line.
   */
  private final int BUFFER_SIZE = 512 * 1024;
  private String path;
  private PanSide pan;
  
  public AudioPlayer (String path) {
    this.path = path;
    // With CENTER the pan control is never touched, so the line keeps its own default.
    pan = PanSide.CENTER;
  }
  
  public AudioPlayer (String path, PanSide pan) {
    this.path = path;
    this.pan = pan;
  }
  
  @Override
  public void run(){
    
    // A missing file is logged and run returns before any audio line is opened.
    File personal = new File(path);
    if (!personal.exists()) {
      PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + path);
      return;
    }

    AudioInputStream audioStream = null;
    try {
      audioStream = AudioSystem.getAudioInputStream(personal);
    } catch (UnsupportedAudioFileException e) {
      PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
      return;
    } catch (IOException e) {
      PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
      return;
    }

    AudioFormat audioFormat = audioStream.getFormat();

    DataLine.Info dataLineInfo = null;
    dataLineInfo = new DataLine.Info(SourceDataLine.class, audioFormat);

    SourceDataLine sourceLine = null;
    try {
      sourceLine = (SourceDataLine)AudioSystem.getLine(dataLineInfo);
      sourceLine.open(audioFormat);
    } catch (LineUnavailableException e) {
      PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
      return;
    } catch (Exception e) {
      PerfLog.log2(PerfLog.ERROR, this,  e.getMessage(), e);
      return;
    }

    // Pan is only applied when the line supports it
    if (sourceLine.isControlSupported(FloatControl.Type.PAN)) {
      FloatControl pan = (FloatControl)sourceLine.getControl(FloatControl.Type.PAN);
      // Pan runs from -1.0 (full left) to 1.0 (full right).
      if (this.pan  == PanSide.RIGHT) {
        pan.setValue(1.0f);
      } else if (this.pan  == PanSide.LEFT) {
        pan.setValue(-1.0f);
      }
    }

    sourceLine.start();

    int nBytesRead = 0;
    byte[] abData = new byte[BUFFER_SIZE];
    try {
      // read returns -1 only at the end of the stream, and a read of 0 bytes writes nothing and
      // loops again.
      while (nBytesRead != -1) {
        nBytesRead = audioStream.read(abData, 0, abData.length);
        if (nBytesRead >= 0)
          sourceLine.write(abData, 0, nBytesRead);
      }
    } catch (IOException e) {
      PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
      return;
    } finally {
      // drain waits until the queued data has played, so close does not cut off the end of the
      // sound; this runs after a normal end and after an IOException alike.
      sourceLine.drain();
      sourceLine.close();
    }
  }
}
