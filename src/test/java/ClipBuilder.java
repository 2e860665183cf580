import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Builds clips in the player's format: a picture, a PNG of one colour, every `interval` ms,
// each followed by its audio packets of G.711 mu-law, a 440 Hz tone or silent one-byte packets.
public class ClipBuilder
{
  public static final int FRAME_SIZE = 200;

  // picture n is drawn in this colour
  public static int colour(int picture)
  {
    // Steps the hue by 0.618 so neighbouring pictures differ; the mask drops alpha.
    return Color.HSBtoRGB(picture * 0.618F, 0.8F, 0.9F) & 0xFFFFFF;
  }

  // the picture whose colour this is, or -1
  public static int picture(int rgb)
  {
    for (int n = 0; n < 100; n++)
      if (colour(n) == (rgb & 0xFFFFFF))
        return n;
    return -1;
  }

  // magic: VCS1..VCS4 or DNY2; every keyEvery-th picture starts its block with a key picture
  public static byte[] build(String magic, int pictures, int interval, int keyEvery, boolean tone) throws IOException
  {
    boolean old = magic.equals("DNY2");
    boolean table = old || magic.compareTo("VCS3") >= 0;
    // 8000 samples a second is 8 per ms: 250 ms gives 2000 samples, which is 10 packets of 200.
    int packets = interval * 8 / FRAME_SIZE;
    ByteArrayOutputStream records = new ByteArrayOutputStream();
    int[] offsets = new int[pictures];
    // The header is 24 bytes for DNY2 and 26 otherwise. The table adds 4 plus 4 per picture, so
    // with 4 pictures the records start at 46.
    int start = (old ? 24 : 26) + (table ? 4 + 4 * pictures : 0);
    int sample = 0;
    for (int n = 0; n < pictures; n++) {
      boolean key = n % keyEvery == 0;
      // The top bit marks a key picture; + binds before |.
      offsets[n] = start + records.size() | (key ? 0x80000000 : 0);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 64; x++)
        image.setRGB(x % 8, x / 8, colour(n));
      ImageIO.write(image, "png", png);
      little(records, png.size(), old ? 2 : 4);
      // Pictures that are not key pictures set 0xC000 over the packet count.
      little(records, packets | (key ? 0 : 0xC000), 2);
      png.writeTo(records);
      for (int p = 0; p < packets; p++) {
        // A length byte: 201 before a 200-byte tone packet, 1 for an empty one.
        records.write(tone ? FRAME_SIZE + 1 : 1);
        for (int i = 0; tone && i < FRAME_SIZE; i++)
          records.write(tone(sample++));
      }
    }
    ByteArrayOutputStream clip = new ByteArrayOutputStream();
    clip.write(magic.getBytes("US-ASCII"));
    big(clip, FRAME_SIZE, 2);
    clip.write(1);
    big(clip, 8000, 2);
    big(clip, 8000, 2);
    clip.write(100);
    big(clip, 0, 4);
    if (old)
      big(clip, records.size(), 2);
    else
      little(clip, records.size(), 4);
    little(clip, interval, 2);
    little(clip, 0, 4);
    if (table) {
      little(clip, pictures, 2);
      little(clip, interval, 2);
      for (int n = 0; n < pictures; n++)
        little(clip, offsets[n], 4);
    }
    records.writeTo(clip);
    return clip.toByteArray();
  }

  // the mu-law code of the tone's sample n
  public static int tone(int n)
  {
    int sample = (int)(8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
    int sign = sample < 0 ? 0x80 : 0;
    sample = Math.min(Math.abs(sample), 32635) + 0x84;
    int exponent = 31 - Integer.numberOfLeadingZeros(sample >> 7);
    // Sample 0: 0 + 132 gives exponent 0 and mantissa 0, so code 0xFF.
    return ~(sign | exponent << 4 | sample >> exponent + 3 & 0x0F) & 0xFF;
  }

  private static void little(ByteArrayOutputStream out, int value, int bytes)
  {
    for (int i = 0; i < bytes; i++)
      out.write(value >> 8 * i);
  }

  private static void big(ByteArrayOutputStream out, int value, int bytes)
  {
    for (int i = bytes - 1; i >= 0; i--)
      out.write(value >> 8 * i);
  }
}
