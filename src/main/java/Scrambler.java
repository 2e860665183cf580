import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

// The licence key check, and the descrambling of version-4 clips with the four licence words.
public class Scrambler
{
  public String seed;

  public Scrambler(String seed)
  {
    this.seed = seed;
  }

  // A key is five words in hex: the four licence words, then a check of the seed, the clip's host and the words.
  public double compute(String key, String url, int[] verdicts)
  {
    // Verdicts are zeroed first, so a key of the wrong length or not in hex leaves them 0. After
    // parsing they hold the four words whether or not the check matches.
    verdicts[0] = verdicts[1] = verdicts[2] = verdicts[3] = 0;
    if (key.length() != 40)
      return 0.0D;
    try {
      int[] words = new int[5];
      for (int i = 0; i < 5; i++)
        words[i] = (int)Long.parseLong(key.substring(i * 8, i * 8 + 8), 16);
      MessageDigest digest = MessageDigest.getInstance("SHA");
      digest.update((this.seed + new URL(url).getHost().toLowerCase()).getBytes());
      byte[] bytes = new byte[16];
      for (int i = 0; i < 4; i++)
        writeInt(bytes, i * 4, words[i]);
      digest.update(bytes);
      byte[] hash = digest.digest();
      for (int i = 0; i < 4; i++)
        verdicts[i] = words[i];
      // Only the first four bytes of the SHA-1 digest are compared.
      if (readInt(hash, 0) == words[4])
        return Math.log(new Date().getTime()) + 1398.0D;
    }
    catch (NumberFormatException e) {
    }
    catch (MalformedURLException e) {
    }
    catch (NoSuchAlgorithmException e) {
    }
    return 0.0D;
  }

  // Undoes the scrambling of the 8 bytes at offset: XTEA deciphering with words[first..first+3] as the key.
  public static void scramble(byte[] data, int[] words, int offset, int first, int rounds)
  {
    int v0 = readInt(data, offset);
    int v1 = readInt(data, offset + 4);
    int delta = 0x9E3779B9;
    // Wraps modulo 2^32: 32 rounds start sum at 0xC6EF3720.
    int sum = delta * rounds;
    for (int i = 0; i < rounds; i++) {
      v1 -= ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + words[(first + (sum >>> 11 & 3))]);
      sum -= delta;
      v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + words[(first + (sum & 3))]);
    }
    writeInt(data, offset, v0);
    writeInt(data, offset + 4, v1);
  }

  private static int readInt(byte[] data, int offset)
  {
    return (data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF;
  }

  private static void writeInt(byte[] data, int offset, int value)
  {
    for (int i = 0; i < 4; i++)
      data[(offset + i)] = ((byte)(value >> 24 - i * 8));
  }
}
