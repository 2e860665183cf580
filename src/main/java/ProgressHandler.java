import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

// The bar along the bottom of the applet: the buffered or downloaded part, a text over it and the time.
public class ProgressHandler extends Canvas
{
  public float fraction = 0.0F;
  public String text = "";
  public String timeText = "";

  public void update(float fraction)
  {
    this.fraction = fraction;
    repaint();
  }

  public void updateTime(int time, int duration, String text)
  {
    this.timeText = text;
    repaint();
  }

  public void paint(Graphics g)
  {
    int width = getSize().width;
    int height = getSize().height;
    g.setColor(Color.gray);
    // fraction is the share of the width filled, so 0.5 fills half.
    g.fillRect(0, 0, (int)(width * this.fraction), height);
    g.setColor(getForeground());
    FontMetrics metrics = g.getFontMetrics();
    // Centres the text: height 16, ascent 12 and descent 3 give baseline 12.
    int baseline = (height + metrics.getAscent() - metrics.getDescent()) / 2;
    g.drawString(this.text, 4, baseline);
    // Right-aligned, 4 px in.
    g.drawString(this.timeText, width - 4 - metrics.stringWidth(this.timeText), baseline);
  }
}
