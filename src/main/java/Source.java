// A source of the clip: FrameInputStream and StreamPlayer implement it.
public interface Source
{
}
