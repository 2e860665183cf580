/*
 * Moves pictures from the player's block ring into a two-slot queue and draws each one when the
 * playback clock reaches its position. Each pass does one step: it skips an emptied head slot
 * while the queue is not empty, or else loads the ready block into the free tail slot, or else
 * draws the head slot once it is due, or else sleeps 10 ms. A ring block whose state is 1 is
 * ready, and setting it back to 0 and advancing readIndex returns it to the stream.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

// Takes the queued pictures off the player's ring in order and shows each one when the clock reaches it.
public class PlaybackTimer extends Thread
{
  public StreamPlayer player;
  public volatile boolean stopped = false;
  public Image[] images = new Image[2];
  public int[] positions = new int[2];
  public boolean[] blockFlags = new boolean[2];
  public volatile int blockIndex = 0;
  public volatile int bufferHead;
  public volatile int bufferTail;

  public PlaybackTimer(StreamPlayer player, String name, int bufferHead, int bufferTail)
  {
    super(name);
    this.player = player;
    this.bufferHead = bufferHead;
    this.bufferTail = bufferTail;
  }

  public void startTimer()
  {
    start();
  }

  public void stopTimer()
  {
    this.stopped = true;
  }

  public void run()
  {
    try {
      while (!this.stopped) {
        FrameInputStream buffer = this.player.buffer;
        // When head equals tail and the head slot is free, the queue is empty, so the head is not
        // moved.
        if ((!this.blockFlags[this.bufferHead]) && (this.bufferHead != this.bufferTail))
        {
          // a slot emptied by a seek
          this.bufferHead = ((this.bufferHead + 1) % this.blockFlags.length);
        }
        else if ((buffer != null) && (buffer.blocks != null) && (!this.blockFlags[this.bufferTail]) && (buffer.blocks[buffer.readIndex].state == 1))
        {
          Block block = buffer.blocks[buffer.readIndex];
          Image image = Toolkit.getDefaultToolkit().createImage(block.data);
          MediaTracker tracker = new MediaTracker(this.player.applet);
          tracker.addImage(image, 0);
          // Blocks until the image is fully loaded, so the later drawImage shows all of it; an
          // interrupt here ends the thread through the catch.
          tracker.waitForID(0);
          this.images[this.bufferTail] = image;
          this.positions[this.bufferTail] = block.position;
          this.blockFlags[this.bufferTail] = true;
          this.blockIndex = this.bufferTail;
          this.bufferTail = ((this.bufferTail + 1) % this.blockFlags.length);
          // The block is handed back only after its picture is loaded and its position copied.
          block.state = 0;
          buffer.readIndex = ((buffer.readIndex + 1) % buffer.ringSlots);
        }
        else if ((this.blockFlags[this.bufferHead]) && (this.player.getPlaybackTime() >= this.positions[this.bufferHead]))
        {
          Graphics g = this.player.overlayGraphics;
          if (g != null)
            g.drawImage(this.images[this.bufferHead], this.player.overlayX, this.player.overlayY, this.player.overlayWidth, this.player.overlayHeight, this.player.applet);
          // Drops the shown image, so the slot holds no reference while it is free.
          this.images[this.bufferHead] = null;
          this.blockFlags[this.bufferHead] = false;
          this.bufferHead = ((this.bufferHead + 1) % this.blockFlags.length);
        }
        else
          Thread.sleep(10L);
      }
    }
    catch (InterruptedException e) {
    }
  }
}
