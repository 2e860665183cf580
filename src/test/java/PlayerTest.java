/*
 * Opens PlayerApplet in an AppletHost window on a clip that is either written to a temporary
 * folder or served over HTTP from localhost, with getGraphics drawing into a 64 × 48 off-screen
 * image. await polls the pixel at (32, 16), maps its colour back to a picture number through
 * ClipBuilder.picture and records each change in seen. It fails when a picture appears before the
 * clip time reaches it. The applet's action is wrapped to record event ids, so tests can check for
 * 104 then 102 at the end and for 105 on stopAt. After each test, close stops the applet, disposes
 * the window and stops any server.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;

// What the player does, through the applet as the browser stand-in opens it, on clips on this machine or on a local web server.
public class PlayerTest
{
  /**
   * Picture n is due at n × 250 ms of clip time, so picture 4 is due at 1000 ms.
   */
  static final int INTERVAL = 250;

  @TempDir
  File folder;
  HttpServer server;
  Frame frame;
  PlayerApplet applet;
  StreamPlayer player;
  /**
   * The applet opens at 64 × 64, and the bottom 16 pixels go to the progress bar, which leaves 64
   * × 48 for pictures.
   */
  final BufferedImage screen = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
  /**
   * events holds boxed event ids, and seen holds picture numbers in the order they first appeared.
   */
  final Vector events = new Vector();
  final Vector seen = new Vector();

  URL save(byte[] clip) throws Exception
  {
    // Returns the folder as a file: URL, which serves as both the document base and the code base.
    Files.write(new File(this.folder, "clip.vcs").toPath(), clip);
    return this.folder.toURI().toURL();
  }

  // serves the clip in small pieces, `pause` ms apart: the header's first 25 bytes in pieces of 5
  URL serve(byte[] clip, int pause) throws Exception
  {
    this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    this.server.createContext("/clip.vcs", exchange -> {
      // The full length is sent up front, then the body follows in pieces.
      exchange.sendResponseHeaders(200, clip.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // The pieces start at 0, 5, 10, 15 and 20, each 5 bytes long; from offset 25 on, each
        // piece is 128 bytes, with the last one cut to what remains.
        for (int i = 0, n = 5; i < clip.length; i += n, n = (i < 25) ? 5 : 128) {
          out.write(clip, i, Math.min(n, clip.length - i));
          out.flush();
          Thread.sleep(pause);
        }
      }
      catch (InterruptedException e) {
      }
    });
    this.server.start();
    return new URL("http://localhost:" + this.server.getAddress().getPort() + "/");
  }

  // opens a page at codeBase with the applet on clip.vcs; parameters as name, value pairs
  void open(URL codeBase, String... parameters)
  {
    Hashtable table = new Hashtable();
    table.put("clip", "clip.vcs");
    // Defaults to a buffer of 1, not the applet's 4; later name and value pairs can override clip
    // and buffer.
    table.put("buffer", "1");
    for (int i = 0; i < parameters.length; i += 2)
      table.put(parameters[i], parameters[(i + 1)]);
    this.applet = new PlayerApplet() {
      public Graphics getGraphics()
      {
        return PlayerTest.this.screen.createGraphics();
      }

      public boolean action(Event event, Object what)
      {
        // The id is boxed to an Integer, so count finds it with Collections.frequency of the
        // autoboxed int.
        PlayerTest.this.events.addElement(event.id);
        return super.action(event, what);
      }
    };
    // AppletHost.open runs init and start before returning, so the player exists on the next line.
    this.frame = new AppletHost(codeBase, codeBase, table).open(this.applet, 64, 64);
    this.player = this.applet.player;
  }

  // waits until done, noting each picture drawn and that the clock had reached it
  void await(String what, BooleanSupplier done) throws Exception
  {
    // Each await gives up after two minutes.
    long end = System.currentTimeMillis() + 120000L;
    while (true) {
      int picture = ClipBuilder.picture(this.screen.getRGB(32, 16));
      // A picture is recorded only when it differs from the last one seen; a colour that belongs
      // to no picture gives -1 and is skipped.
      if ((picture >= 0) && ((this.seen.isEmpty()) || (!this.seen.lastElement().equals(picture)))) {
        long clock = this.player.getPlaybackTime();
        // A clock of 0 is accepted; otherwise position plus clock must have reached the picture's
        // time, for example 1000 ms for picture 4.
        assertTrue((clock == 0) || (this.player.position + clock >= picture * INTERVAL), "picture " + picture + " drawn early");
        this.seen.addElement(picture);
      }
      if (done.getAsBoolean())
        return;
      assertTrue(System.currentTimeMillis() < end, "waited too long for " + what);
      Thread.sleep(5L);
    }
  }

  int count(int event)
  {
    return Collections.frequency(this.events, event);
  }

  Object last()
  {
    return this.seen.isEmpty() ? null : this.seen.lastElement();
  }

  // picture n or a later one is on the screen
  boolean reached(int picture)
  {
    // The cast is needed because seen is a raw Vector whose elements are boxed picture numbers.
    return (!this.seen.isEmpty()) && ((Integer)this.seen.lastElement() >= picture);
  }

  void clearScreen()
  {
    // Clearing the image and seen lets the next picture drawn count as new even if it was the one
    // already shown.
    this.screen.createGraphics().clearRect(0, 0, 64, 48);
    this.seen.removeAllElements();
  }

  void click()
  {
    // A press at (10, 10) with one click; the applet handles it in mouseDown, which toggles pause
    // only when interactive is true.
    this.applet.dispatchEvent(new MouseEvent(this.applet, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 10, 10, 1, false));
  }

  @AfterEach
  void close()
  {
    this.applet.stop();
    this.frame.dispose();
    if (this.server != null)
      this.server.stop(0);
  }

  @Test
  void playsAClipFromItsPage() throws Exception
  {
    // Twelve key pictures 250 ms apart, each followed by tone packets.
    open(save(ClipBuilder.build("VCS3", 12, INTERVAL, 1, true)));
    await("picture 3", () -> reached(3));
    int position = this.player.getCurrentPosition();
    assertTrue(this.player.getBufferedBytes() > 0);
    await("picture 6", () -> reached(6));
    assertTrue(this.player.getCurrentPosition() > position);
    await("the end", () -> count(102) > 0);
    // The whole run raises exactly two events, 104 then 102, and ends on picture 11.
    assertEquals(Arrays.asList(104, 102), this.events);
    assertEquals(11, last());
    for (int i = 1; i < this.seen.size(); i++)
      assertTrue((Integer)this.seen.elementAt(i) > (Integer)this.seen.elementAt(i - 1), "pictures in order: " + this.seen);
  }

  @Test
  void stopEndsPlayback() throws Exception
  {
    open(save(ClipBuilder.build("VCS3", 12, INTERVAL, 1, false)));
    await("picture 1", () -> reached(1));
    this.applet.stop();
    assertEquals(Arrays.asList(104, 102), this.events);
    // After stop, the player's worker field is null.
    assertEquals(null, this.player.worker);
  }

  @Test
  void loopPlaysTheClipAgain() throws Exception
  {
    // Four pictures with loop on, so picture 3 is the highest and the clip starts again after it.
    open(save(ClipBuilder.build("VCS3", 4, INTERVAL, 1, false)), "loop", "true");
    // a picture drawn after a later one, and the second 104
    await("the second pass", () -> (count(104) == 2) && (this.seen.size() > 1) && ((Integer)last() < (Integer)Collections.max(this.seen)));
    assertEquals(3, Collections.max(this.seen));
    // With loop on, the end event 102 never comes.
    assertEquals(0, count(102));
  }

  @Test
  void stopAtPausesThePlayer() throws Exception
  {
    open(save(ClipBuilder.build("VCS3", 20, INTERVAL, 1, false)));
    this.player.stopAt = 1.0D;
    await("event 105", () -> count(105) > 0);
    assertTrue(this.player.paused);
    // 1000 / INTERVAL is 4, so the check takes stopAt 1.0 as one second and needs the player to
    // have drawn past picture 4 before pausing.
    assertTrue((Integer)last() > 1000 / INTERVAL);
  }

  @Test
  void aClickPausesAndResumes() throws Exception
  {
    open(save(ClipBuilder.build("VCS3", 20, INTERVAL, 1, false)), "interactive", "true");
    await("picture 2", () -> reached(2));
    long clock = this.player.getPlaybackTime();
    click();
    assertTrue(this.player.paused);
    // While paused, getPlaybackTime reads 0.
    assertEquals(0, this.player.getPlaybackTime());
    Object shown = last();
    // Waits four intervals, 1000 ms, during which the shown picture must not change.
    long end = System.currentTimeMillis() + 4 * INTERVAL;
    await("the pause", () -> System.currentTimeMillis() > end);
    assertEquals(shown, last());
    click();
    assertFalse(this.player.paused);
    assertTrue(this.player.getPlaybackTime() >= clock);
    await("the next picture", () -> reached((Integer)shown + 1));
    // and after the end
    await("the end", () -> count(102) > 0);
    // A click after the end pauses the player again.
    click();
    assertTrue(this.player.paused);
  }

  @Test
  void seeksToTheBlockOfTheTarget() throws Exception
  {
    // keyEvery 3 makes pictures 0, 3, 6 and 9 key pictures.
    open(save(ClipBuilder.build("VCS3", 12, INTERVAL, 3, false)));
    await("picture 1", () -> reached(1));
    // The seek to 1100 ms expects picture 4, and the exact seek to 1850 ms expects picture 6.
    seek(4 * INTERVAL + 100, false, 4);
    seek(7 * INTERVAL + 100, true, 6);
    this.player.setPaused(false);
    await("picture 7", () -> reached(7));
    assertTrue(this.player.getCurrentPosition() >= 7 * INTERVAL);
  }

  // seeks while paused: the first picture drawn is `expected`
  void seek(int target, boolean exact, int expected) throws Exception
  {
    // Pausing first and clearing the screen make the first picture recorded the one the seek
    // draws.
    this.player.setPaused(true);
    clearScreen();
    this.player.seek(target, exact);
    await("a picture after the seek", () -> !this.seen.isEmpty());
    assertEquals(expected, last());
  }

  @Test
  void preloadDownloadsTheClipFirst() throws Exception
  {
    Vector progress = new Vector();
    // The clip arrives in pieces 40 ms apart with preload on, so the download lasts long enough to
    // sample its progress.
    open(serve(ClipBuilder.build("VCS3", 12, INTERVAL, 1, false), 40), "preload", "true");
    await("the download", () -> {
      // Samples the progress bar's fraction on each poll until the player reports downloaded.
      progress.addElement(this.applet.progressHandler.fraction);
      return this.player.downloaded;
    });
    // With preload on, no picture is drawn before the download completes.
    assertTrue(this.seen.isEmpty());
    // At least one sample must fall strictly between 0.1 and 0.9, so the bar moved in steps rather
    // than jumping straight to full.
    assertTrue(progress.stream().anyMatch(value -> ((Float)value > 0.1F) && ((Float)value < 0.9F)), "progress " + progress);
    assertTrue((Float)Collections.max(progress) > 0.99F);
    await("picture 2", () -> reached(2));
    // Seeking to 2000 ms, not exact, draws picture 8.
    seek(8 * INTERVAL, false, 8);
  }

  @Test
  void aClipPlaysInFullFromThisMachineAndATrialFromAWebServerEvenWithLoop() throws Exception
  {
    // One hundred pictures 250 ms apart make a 25-second clip, which plays through to picture 99
    // from a local file.
    byte[] clip = ClipBuilder.build("VCS3", 100, INTERVAL, 1, false);
    open(save(clip));
    await("the end", () -> count(102) > 0);
    assertEquals(99, last());
    // Closes by hand before reopening; @AfterEach closes the second applet again.
    close();
    this.events.removeAllElements();
    clearScreen();
    open(serve(clip, 0), "loop", "true");
    await("the end", () -> count(102) > 0);
    assertEquals(Arrays.asList(104, 102), this.events);
    // The allowed stop runs from picture 76 (20000 ms / 250 less 4) up to 98, and the run ends
    // with 104 then 102 even though loop is on.
    assertTrue(((Integer)last() >= 20000 / INTERVAL - 4) && ((Integer)last() < 99), "stopped at picture " + last());
  }
}
