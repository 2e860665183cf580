// Expands audio packets of G.711 mu-law, channels interleaved, into 16-bit samples.
public class Decoder
{
  public int frameSamples;
  public int channels;
  public double gain;

  public Decoder(int frameSize, int channels, int sampleRate, double gain, int sourceRate)
  {
    this.frameSamples = frameSize;
    this.channels = channels;
    this.gain = gain;
  }

  /**
   * Writes one mono value per sample into pcm[0..samples-1]; raw must hold samples × channels
   * bytes, with the channels interleaved.
   */
  public void decode(int samples, byte[] raw, short[] pcm)
  {
    for (int i = 0; i < samples; i++) {
      int sum = 0;
      for (int c = 0; c < this.channels; c++)
        sum += expand(raw[(i * this.channels + c)]);
      // The sum is divided as an int before gain is applied, so stereo values -100 and 101 sum to
      // 1 and give 0.
      int sample = (int)(sum / this.channels * this.gain);
      if (sample > 32767)
        sample = 32767;
      else if (sample < -32768)
        sample = -32768;
      pcm[i] = ((short)sample);
    }
  }

  private static int expand(byte code)
  {
    int u = ~code & 0xFF;
    // The + binds before the <<, so the mantissa plus the bias 0x84 is shifted by the exponent;
    // codes 0xFF and 0x7F both give 132, so they decode to 0.
    int sample = ((u & 0x0F) << 3) + 0x84 << ((u >> 4) & 0x07);
    return (u & 0x80) != 0 ? 0x84 - sample : sample - 0x84;
  }
}
