import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundLine {
  public SourceDataLine line = null;
  public int bufferSize;
  public byte[] buffer = new byte[4096];
  public boolean failed = false;
  
  public SoundLine(boolean disabled, int bufferSeconds) {
    try {
      AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000f, 16, 1, 2, 8000f, false);
      DataLine.Info info = new DataLine.Info(class$javax$sound$sampled$SourceDataLine == null ? class$javax$sound$sampled$SourceDataLine = classForName(unmaskString("")) : class$javax$sound$sampled$SourceDataLine, format);
      if (!AudioSystem.isLineSupported(info))
        System.out.println(unmaskString("")+info+unmaskString(""));
        
      line = (SourceDataLine)AudioSystem.getLine(info);
      bufferSize = bufferSeconds * (int)format.getSampleRate();
      line.open(format, bufferSize);
      bufferSize = line.getBufferSize();
    }
    catch (LineUnavailableException e) {
      System.out.println(unmaskString(""));
      failed = true;
    }
  }
  
  public int available() {
    return line.available()/2; 
  }
  
  public int queued() {
    return (bufferSize - line.available())/2;
  }
  
  public int write(byte[] out, int offset, int len) {
    int written = line.write(out, offset, len);
    if (written != len)
      System.out.println(offset+""+len+unmaskString("")+written);
    
    return written;
  }
  
  public int setMuted(boolean muted) {
    if (line.isControlSupported(BooleanControl.Type.MUTE))
      ((BooleanControl)line.getControl(BooleanControl.Type.MUTE)).setValue(muted);
    return 1;
  }
  
  public void start() {
    if (line != null)
      line.start();
  }
  
  public void close() {
    if (line != null) {
      line.flush();
      line.stop();
      line.close();
      line = null;
    }
  }
  
  public void stop() {
    if (line != null)
      line.stop();
  }

  public long getPosition() {
    if (line != null)
      return line.getFramePosition();
      
    return -1;
  }

  public static Class class$javax$sound$sampled$SourceDataLine;

  public static Class classForName(String string) {
    try {
      return Class.forName(string);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
private static String unmaskString(String what) {
  char mask[] = { '"', 'i', '\u000E', '\u0015', '\u0003', };
  char guts[] = what.toCharArray();
  for (int c=0; c<guts.length; c++)
    guts[c] ^= mask[c % mask.length];
  return new String(guts);
  }
} // end class
