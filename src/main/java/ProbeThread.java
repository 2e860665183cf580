import sun.audio.AudioPlayer;

// Stays alive as long as the old audio player runs, that is, as long as it can play.
public class ProbeThread extends Thread
{
  public void run()
  {
    try {
      // Returns only when the audio player's thread ends, or on interrupt.
      AudioPlayer.player.join();
    }
    catch (InterruptedException e) {
    }
  }
}
