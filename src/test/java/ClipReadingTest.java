/*
 * Feeds clips from ClipBuilder straight to a StreamPlayer's FrameInputStream through an in-memory
 * stream, with no applet, graphics or progress bar. The tests check the header of each format
 * version, the bytes each audio packet reads back as, and validateSource's result for a local code
 * base, a web code base and a key that fails its check.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

// Clip headers, the audio path of the old audio player, and the licence rules, on the player's own classes.
public class ClipReadingTest
{
  StreamPlayer player(byte[] clip) throws Exception
  {
    // The player gets null for its applet, graphics and progress handler, with a width and height
    // of 0; its input stream and buffer are then set by hand.
    StreamPlayer player = new StreamPlayer(null, new URL("file:/clips/"), new URL("file:/clips/index.html"), new Vector(), "clip.vcs", null, null, 0, 0, 0, 0, null, false, 10, 0, 1, false, false, false, 0, "");
    player.inputStream = new ByteArrayInputStream(clip);
    player.buffer = new FrameInputStream(player);
    return player;
  }

  @Test
  void readsEveryHeaderVersionAndRefusesOthers() throws Exception
  {
    for (String magic : new String[] { "VCS1", "VCS2", "VCS3", "DNY2" }) {
      // Builds 4 pictures 500 ms apart with keyEvery 2, so pictures 0 and 2 are key pictures,
      // which gives [true, false, true, false].
      StreamPlayer player = player(ClipBuilder.build(magic, 4, 500, 2, false));
      assertTrue(player.buffer.readHeader(), magic);
      assertEquals(500, player.buffer.frameLen, magic);
      Block first = player.buffer.blocks[0];
      assertEquals(1, first.state, magic);
      assertEquals(ClipBuilder.colour(0), ImageIO.read(new ByteArrayInputStream(first.data)).getRGB(0, 0) & 0xFFFFFF, magic);
      // Only VCS3 and DNY2 carry a block table, since ClipBuilder writes one for DNY2 and for
      // magics from VCS3 up.
      if (!magic.startsWith("VCS") || magic.compareTo("VCS3") >= 0) {
        assertEquals(4, player.blockCount, magic);
        assertEquals(500, player.blockSize, magic);
        // The first record follows the header (24 bytes for DNY2, 26 otherwise), then 4 bytes of
        // count and interval and 4 table entries of 4 bytes each, so VCS3 gives 26 + 4 + 16 = 46.
        assertEquals((magic.equals("DNY2") ? 24 : 26) + 4 + 16, player.blockOffsets[0], magic);
        assertTrue(player.blockOffsets[1] > player.blockOffsets[0], magic);
        assertEquals("[true, false, true, false]", Arrays.toString(player.keyBlocks), magic);
      }
    }
    // version 4 needs the licence words
    for (String magic : new String[] { "VCS4", "VCS5", "XXXX" })
      assertFalse(player(ClipBuilder.build(magic, 4, 500, 2, false)).buffer.readHeader(), magic);
  }

  @Test
  void packetsComeOutAsMuLawSilenceAndMute() throws Exception
  {
    // One picture with interval 100 ms holds 100 × 8 / 200 = 4 packets of 200 tone samples, enough
    // for the three reads below.
    StreamPlayer player = player(ClipBuilder.build("VCS3", 1, 100, 1, true));
    player.bufferManager = new AudioOutput(false, 3, false);
    FrameInputStream buffer = player.buffer;
    assertTrue(buffer.readHeader());
    byte[] expected = new byte[ClipBuilder.FRAME_SIZE];
    for (int i = 0; i < expected.length; i++)
      expected[i] = (byte)ClipBuilder.tone(i);
    byte[] out = new byte[ClipBuilder.FRAME_SIZE];
    // The first packet reads back as the tone's first 200 mu-law codes, exactly as ClipBuilder
    // wrote them.
    assertTrue(buffer.decodeFrame());
    assertEquals(out.length, buffer.read(out));
    assertArrayEquals(expected, out);

    // After setAutoPlay(true) the next packet reads as 0x7F in every byte, which Decoder.expand
    // turns into 0.
    player.setAutoPlay(true);
    assertTrue(buffer.decodeFrame());
    assertEquals(out.length, buffer.read(out));
    Arrays.fill(expected, (byte)0x7F);
    assertArrayEquals(expected, out);

    player = player(ClipBuilder.build("VCS3", 1, 100, 1, false));
    player.bufferManager = new AudioOutput(false, 3, false);
    assertTrue(player.buffer.readHeader());
    assertTrue(player.buffer.decodeFrame());
    assertEquals(out.length, player.buffer.read(out));
    // A clip without a tone has one-byte packets, and a frame of it reads back as 0xFF in every
    // byte, which also decodes to 0.
    Arrays.fill(expected, (byte)0xFF);
    assertArrayEquals(expected, out);
  }

  @Test
  void onlyAClipOnThisMachineOrAValidKeyPassesTheLicence() throws Exception
  {
    StreamPlayer player = player(new byte[0]);
    long now = System.currentTimeMillis();
    // Expected results: 1 for a file: code base without a key, -1 for an http one, and 0 for an
    // http one with a 40-hex key that fails its check.
    assertEquals(1, player.validateSource(now, new URL("file:/clips/"), null));
    assertEquals(-1, player.validateSource(now, new URL("http://localhost/clips/"), null));
    assertEquals(0, player.validateSource(now, new URL("http://localhost/clips/"), "K:0123456789abcdef0123456789abcdef01234567"));
    // A failed key leaves the first four verdicts at zero.
    assertEquals("[0, 0, 0, 0]", Arrays.toString(Arrays.copyOf(player.verdicts, 4)));
  }
}
