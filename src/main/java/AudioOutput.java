/*
 * Plays audio through a SoundLine when one can be opened and otherwise falls back to the sun.audio
 * AudioPlayer. The constructor can open the line right away. open records a failed line by setting
 * disabled and dropping output. The stream methods then pick a route by checking output for null.
 * The plain pass-through methods (available, write, start, close and others) dereference output
 * without a check, so they need a successfully opened line.
 */
import java.io.InputStream;

import sun.audio.AudioPlayer;

public class AudioOutput {
  public boolean disabled = false;
  public SoundLine output = null;
  
  public AudioOutput(boolean disabled, int bufferSeconds, boolean open) {
    this.disabled = disabled;
    
    try {
      if (open)
        open(disabled, bufferSeconds);
    }
    catch (Exception e) {
      System.out.println(unmaskString(""));
      e.printStackTrace();
    }
  }
  
  public void open(boolean disabled, int bufferSeconds) {
    try {
      System.out.println(unmaskString("")+System.getProperty(unmaskString("")));
      output = new SoundLine(disabled, bufferSeconds);
      // disabled now follows the line's own failure flag and overrides the argument, so a line
      // that could not be obtained turns this instance off.
      this.disabled = output.failed;
      if (this.disabled)
        output = null;
    }
    catch (Exception e) {
      // Any other exception also disables output, and output keeps whatever value it already had.
      this.disabled = true;
    }
  }
  
  public int available() {
    return output.available();
  }
  
  public int queued() {
    return output.queued();
  }
  
  public int addQueued(int buffered) {
    // Adds the line's queued sample count only when a usable line exists; for example, buffered
    // 100 with 30 queued returns 130, and with no line it returns 100 unchanged.
    if (!disabled && output != null)
      buffered += queued();
      
    return buffered;
  }
  
  public int write(byte[] out, int offset, int len) {
    return output.write(out, offset, len);
  }
  
  public int setMuted(boolean muted) {
    return output.setMuted(muted);
  }
  
  public void start() {
    output.start();
  }
  
  public void close() {
    output.close();
  }

  public void pause() {
    output.stop();
  }
  
  public long getFramePosition() {
    return output.getPosition();
  }
  
  public void startStream(InputStream i) {
    try {
      if (!disabled) {
        if (output != null)
          start();
        else
          AudioPlayer.player.start(i);
      }
    }
    catch (SecurityException e) {
    }
  }
  
  public void stopStream(InputStream i) {
    try {
      if (!disabled) {
        if (output != null)
          close();
        else
          AudioPlayer.player.stop(i);
      }
    }
    catch (SecurityException e) {
    }
  }
  
  public void playStream(FrameInputStream f, boolean paused) {
    try {
      if (!disabled) {
        if (output != null) {
          if (paused)
            pause();
          else
            start();
        }
        else if (!paused) {
          // While suspended is true, FrameInputStream.close does nothing, so the stream survives
          // this stop and can be started again on the next line.
          f.suspended = true;
          AudioPlayer.player.stop(f);
          f.suspended = false;
          
          AudioPlayer.player.start(f);
        }
      }
    }
    catch (SecurityException e) {
    }
  }
  /**
   * XORs each character with the five-character mask, cycling through it by index modulo 5;
   * applying it twice restores the input.
   */
  private static String unmaskString(String what) {
  char mask[] = { '(', 'k', 'x', 'F', '8', };
  char guts[] = what.toCharArray();
  for (int c=0; c<guts.length; c++)
    guts[c] ^= mask[c % mask.length];
  return new String(guts);
  }
} // end class
