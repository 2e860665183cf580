import java.applet.Applet;
import java.awt.Graphics;

// Paints the player's status line over the picture area.
public class TextOverlay
{
  public static void draw(Applet applet, Graphics g, int x, int y, int width, int height, String text)
  {
    if (g == null)
      return;
    // Clears the area first so earlier text does not show through.
    g.setColor(applet.getBackground());
    g.fillRect(x, y, width, height);
    g.setColor(applet.getForeground());
    g.drawString(text, x + 4, y + height - 4);
  }
}
