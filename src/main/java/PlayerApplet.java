/*
 * Lays out the applet as a progress bar along the bottom and a picture area above it. It reads the
 * page parameters and hands them to a StreamPlayer, which draws on the applet's own Graphics. The
 * browser's start and stop resume and stop the player. A mouse press toggles pause only when the
 * player is interactive, and event 105 pauses the player.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

// The applet on the page: reads its parameters, creates the player and its progress bar, and drives them.
public class PlayerApplet extends Applet
{
  public StreamPlayer player;
  public ProgressHandler progressHandler;

  public void init()
  {
    int width = getSize().width;
    // The bottom 16 pixels go to the progress bar and the player draws in the rest, so a
    // 64-pixel-high applet leaves 48.
    int height = getSize().height - 16;
    this.progressHandler = new ProgressHandler();
    setLayout(null);
    add(this.progressHandler);
    this.progressHandler.setBounds(0, height, width, 16);

    Vector allowedPrefixes = new Vector();
    StringTokenizer tokenizer = new StringTokenizer(getParameter("allowed", ""), ", ");
    while (tokenizer.hasMoreTokens())
      allowedPrefixes.addElement(tokenizer.nextToken().toLowerCase());

    this.player = new StreamPlayer(this, getCodeBase(), getDocumentBase(), allowedPrefixes, getParameter("clip", "clip.vcs"), getParameter("config"), getGraphics(), 0, 0, width, height, this.progressHandler, flag("interactive"), number("connections", 10), number("bitrate", 0), number("buffer", 4), flag("preload"), flag("loop"), flag("mute"), number("display", 1), getParameter("suffix", ""));
    // this JVM has Java Sound
    this.player.verified = true;
  }

  public void start()
  {
    this.player.resume();
  }

  public void stop()
  {
    this.player.stop();
  }

  // the pictures are drawn straight onto the applet: a repaint keeps them
  public void update(Graphics g)
  {
    paint(g);
  }

  public boolean mouseDown(Event event, int x, int y)
  {
    if (this.player.interactive)
      this.player.togglePause();
    return true;
  }

  public boolean action(Event event, Object what)
  {
    if (event.id == 105) {
      this.player.setPaused(true);
      return true;
    }
    return super.action(event, what);
  }

  private String getParameter(String name, String value)
  {
    String parameter = getParameter(name);
    return parameter == null ? value : parameter;
  }

  private boolean flag(String name)
  {
    // A missing parameter, or any value other than true in any case, gives false.
    return "true".equalsIgnoreCase(getParameter(name));
  }

  private int number(String name, int value)
  {
    // A missing parameter parses its default; a non-numeric value makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(getParameter(name, "" + value));
  }
}
