// Stand-in for the old JDK class sun.audio.AudioPlayer, gone from the JDK: a thread that plays the
// 8 kHz mu-law bytes of the streams handed to start(), in turn, through javax.sound.sampled.
// The thread ends when no line can be opened.
package sun.audio;

import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer extends Thread
{
  public static final AudioPlayer player = new AudioPlayer();

  private final Vector streams = new Vector();

  private AudioPlayer()
  {
    super("Audio Player");
    setDaemon(true);
    start();
  }

  public synchronized void start(InputStream stream)
  {
    this.streams.addElement(stream);
    notifyAll();
  }

  public synchronized void stop(InputStream stream)
  {
    this.streams.removeElement(stream);
  }

  public void run()
  {
    try {
      AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
      SourceDataLine line = AudioSystem.getSourceDataLine(format);
      line.open(format);
      line.start();
      byte[] codes = new byte[400];
      byte[] samples = new byte[800];
      while (true) {
        InputStream stream;
        synchronized (this) {
          while (this.streams.isEmpty())
            wait();
          // Only the first queued stream plays until it ends, where the JDK class mixed all
          // started streams together.
          stream = (InputStream)this.streams.firstElement();
        }
        int count = stream.read(codes);
        if (count < 0)
          stop(stream);
        for (int i = 0; i < count; i++) {
          int u = ~codes[i] & 0xFF;
          int sample = ((u & 0x0F) << 3) + 0x84 << ((u >> 4) & 0x07);
          sample = (u & 0x80) != 0 ? 0x84 - sample : sample - 0x84;
          samples[(2 * i)] = ((byte)sample);
          samples[(2 * i + 1)] = ((byte)(sample >> 8));
        }
        if (count > 0)
          line.write(samples, 0, 2 * count);
      }
    }
    catch (Exception e) {
      // no line, or the stream broke: nothing more can play
    }
  }
}
