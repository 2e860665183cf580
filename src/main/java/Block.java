// A slot of the picture ring: FrameInputStream fills it, PlaybackTimer shows and frees it.
public class Block
{
  /**
   * 1 marks a filled slot; PlaybackTimer resets it to 0.
   */
  public volatile int state = 0;
  public int position;
  public int flags;
  public byte[] data;

  public void setSize(int size)
  {
    this.data = new byte[size];
  }
}
