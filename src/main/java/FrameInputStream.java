/*
 * Reads a framed compressed audio container from the player's input, decodes its frames to PCM and
 * hands samples between a decoding writer thread and a playback reader through the player's
 * circular sampleBuffer. readHeader parses and checks the header, then calls initBlocks, which
 * reads the optional block table, sizes the Block ring and reads the first frame. Each decodeFrame
 * call decodes one sub-block and calls readFrame once the frame's sub-block count runs out. When a
 * SoundLine exists, samples are stored as 16-bit little-endian and pushed by pumpAvailable;
 * otherwise they are resampled, mu-law encoded and pulled through read and readSample.
 * player.readPos counts buffered samples, while playedBytes (write side) and downloadedBytes (read
 * side) wrap modulo bufferSize.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class FrameInputStream extends FilterInputStream implements Source {
    public volatile int readCount = 0;
    /**
     * 1 marks that the last read found playback paused; the next successful bulk read then records
     * markCount and markTime and clears it.
     */
    public volatile int underrunFlag = 1;
    public volatile int markCount = 0;
    public volatile long markTime = Long.MAX_VALUE;
    /**
     * Value returned repeatedly while paused; Byte.MAX_VALUE is also what muted output uses.
     */
    public byte lastSample = Byte.MAX_VALUE;
    public boolean waiting = false;
    public Thread readerThread = null, writerThread = null;
    public boolean suspended = false;
    public boolean firstFrameDone = false;
    /**
     * Sized for the 26-byte VCS header; DNY2 headers use only the first 24 bytes.
     */
    public byte[] header = new byte[26];
    public int frameSize, channels, sampleRate, sourceRate, checksum;
    public double gain;
    public Decoder decoder;
    public short[] pcmBuffer;
    public byte[] rawBuffer;
    public int version = 3;
    public boolean headerSet = false, newHeader = false, versionAtLeast2 = false;
    public boolean muted = false;
    public StreamPlayer player;
    public int byteOffset = 0, totalBytes = 0, blockCount = 0, frameCounter = 0, samplesWritten = 0;
    public int accumulator = 0;
    public int reserved = 0, waitCount = 0;
    /**
     * Number of Block slots in the ring, fixed by initBlocks.
     */
    public int ringSlots;
    public volatile Block[] blocks;
    public volatile int writeIndex = 0;
    public volatile int readIndex = 0;
    public int savedPos;
    public int frameNumber = 0;
    public int spareA = 0;
    public int spareB = 0;
    public int sizeField, frameLen, crc;
    public boolean ready = false;
    public int cycleCount = 0;
    public short blockLength;
    public int spareC;
    public int spareD;
    
    public FrameInputStream(StreamPlayer player) {
        super(player.inputStream);
        this.player = player;
    }
    
    public synchronized void close() throws IOException {
        if (!suspended) {
            super.close();
            waiting = true;
            notifyAll();
        }
    }
    
    public synchronized int readSample() throws IOException {
        // After the writer thread dies, the loop allows 200 more 50 ms waits (about ten seconds)
        // before giving up.
        int retries = 200;
        
        if (player.paused)
            return lastSample;
            
        while (player.readPos < 1) {
            readerThread = Thread.currentThread();
            
            if (writerThread != null) {
                if (!writerThread.isAlive()) {
                    if (--retries < 0)
                        throw new IOException(unmaskString(""));
                }
            }
            
            // waiting is set by close, so an empty buffer after close reports end of stream.
            if (waiting) {
                return -1;
            }
            
            // Wakes a writer blocked in writeSample on a full buffer before this reader sleeps.
            notifyAll();
            
            try {
                wait(50);
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            
        }
        
        lastSample = player.sampleBuffer[player.downloadedBytes];
        
        if (muted)
            lastSample = Byte.MAX_VALUE;
            
        readCount++;
        player.readPos--;
        player.downloadedBytes++;
        // Wraps the read index; for example, bufferSize 8000 takes index 7999 back to 0.
        player.downloadedBytes %= player.bufferSize;
        
        return lastSample;
    }
    
  /**
   * The first byte comes from readSample and may block. The rest are copied without blocking, up
   * to min(readPos, len-1). For example, len 10 with 4 samples left after the first gives br 4 and
   * returns 5.
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    if (len < 1)
      return 0;
    
    if (player.readPos < 1 && waiting)
      return -1;
    
    // While paused, the whole request is filled with lastSample so playback holds a steady value
    // instead of blocking.
    if (player.paused) {
      underrunFlag = 1;
      int i=0;
      
      while (i<len)
        b[off+i++] = lastSample;
      
      return len;
    }
    
    b[off++] = (byte)readSample();
    len--;
    
    int br = (player.readPos < len) ? player.readPos : len;
    
    // Only the single blocking byte was available.
    if (br == 0)
      return 1;
    
    int a = br;
    
    if (len > 400)
      player.fastMode = true;
    
    while (a > 0) {
      // Splits the copy at the end of the circular buffer; with bufferSize 8000, downloadedBytes
      // 7990 and a 25, it copies 10 bytes and then 15 from index 0.
      int count = (a < player.bufferSize - player.downloadedBytes) ? a : player.bufferSize - player.downloadedBytes;

      if (muted) {
        for (int i=0; i<count; i++)
          b[off+i] = Byte.MAX_VALUE;
      }
      else
        System.arraycopy(player.sampleBuffer, player.downloadedBytes, b, off, count);

      a -= count;
      off += count;
      player.downloadedBytes += count;
      player.downloadedBytes %= player.bufferSize;
    }
    
    // Records the read count and time of the first read after a pause.
    if (underrunFlag == 1) {
      markCount = readCount;
      markTime = System.currentTimeMillis();
    }
    
    underrunFlag = 0;
    player.readPos -= br;
    readCount += br;
    
    lastSample = b[off-1];
    
    return br+1;
  }
  
  /**
   * Blocks while the buffer is full, waking the reader every second. It fails if the reader thread
   * has died, and returns without storing the byte once the stream is closed.
   */
  public synchronized void writeSample(byte b) throws IOException {
    writerThread = Thread.currentThread();
    
    while (player.readPos >= player.bufferSize) {
      if (readerThread != null) {
        if (!readerThread.isAlive())
          throw new IOException(unmaskString(""));
      }
      
      notifyAll();
      
      if (waiting)
        return;
        
      try {
        wait(1000);
      }
      catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
    }
    
    player.sampleBuffer[player.playedBytes] = b;
    player.readPos++;
    player.playedBytes++;
    player.playedBytes %= player.bufferSize;
  }
  
  /**
   * Keeps the flag used by the byte path and also applies it to the line's mute control when a
   * line exists.
   */
  public void setMuted(boolean muted) {
    this.muted = muted;
    if (player.bufferManager.output != null)
      player.bufferManager.setMuted(this.muted);
  }
  
  /**
   * Pushes as many buffered samples as the line can take without blocking. Counts are in samples,
   * and sampleBuffer offsets are doubled because each sample occupies two bytes. Returns 0 when
   * the line is full or paused, and -1 at the end of the stream.
   */
  public int pumpAvailable() {
    if (player.bufferManager.output != null) {
      int available = player.bufferManager.available();
      
      if (available < 1)
        return 0;
      
      if (player.readPos < 1 && waiting)
        return -1;
      
      if (player.paused) {
        underrunFlag = 1;
        return 0;
      }
      
      int br = (player.readPos < available) ? player.readPos : available;
      
      if (br == 0)
        return 1;
      
      int a = br;
      
      while (a > 0) {
        int count = (a < player.bufferSize - player.downloadedBytes) ? a : player.bufferSize - player.downloadedBytes;

        // Byte offset and length are twice the sample values, matching the two-byte layout written
        // by writeSample16.
        player.bufferManager.write(player.sampleBuffer, player.downloadedBytes*2, count*2);

        a -= count;
        player.downloadedBytes += count;
        player.downloadedBytes %= player.bufferSize;
      }
      
      if (underrunFlag == 1) {
        markCount = readCount;
        markTime = System.currentTimeMillis();
      }
      
      underrunFlag = 0;
      player.readPos -= br;
      readCount += br;
            
      return br;
    }
    return 0;
  }
  
  /**
   * Unlike writeSample, this waits on a full buffer without checking for close or a dead reader.
   */
  public synchronized void writeSample16(short sample) throws IOException {
    while (player.readPos >= player.bufferSize) {
      notifyAll();
      
      try {
        wait(1000);
      }
      catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
    }
    
    // Low byte first, which matches the little-endian 16-bit format SoundLine opens.
    player.sampleBuffer[player.playedBytes*2] = (byte)(sample & 0xFF);
    player.sampleBuffer[player.playedBytes*2 + 1] = (byte)((sample >> 8) & 0xFF);
    
    player.readPos++;
    player.playedBytes++;
    player.playedBytes %= player.bufferSize;
  }
  
  /**
   * Assembles four stream bytes least significant first.
   */
  private int readInt32(InputStream in) throws IOException {
    int x = 0;
    int shift = 0;
    
    for (int i=0; i<4; i++) {
      x |= in.read() << shift;
      shift += 8;
    }
    
    return x;
  }
  
  private int readInt16(InputStream in, boolean unsigned) throws IOException {
    int x = 0;
    int shift = 0;
    
    for (int i=0; i<2; i++) {
      x |= in.read() << shift;
      shift += 8;
    }
    
    // Sign-extends bit 15; for example, 0xFFFE becomes -2 when signed and stays 65534 when
    // unsigned.
    if (!unsigned) {
      if ((x & 0x8000) == 0x8000)
        x |= 0xFFFF0000;
    }
    
    return x;
  }
  
  public int readBigEndian16(byte[] b, int s) {
    // The masks drop the sign extension of Java bytes; for example, bytes 0x01, 0x2C give 300.
    return (((b[s] << 8) & 0x0000FF00) | ((b[s+1]) & 0x000000FF));
  }
  
  public int readBigEndian32(byte[] b, int s) {
    return (((b[s] << 24) & 0xFF000000) | ((b[s+1] << 16) & 0x00FF0000) | ((b[s+2] << 8) & 0x0000FF00) | ((b[s+3]) & 0x000000FF));
  }
  
  public int readLittleEndian16(byte[] b, int s) {
    return (((b[s+1] << 8) & 0x0000FF00) | ((b[s]) & 0x000000FF));
  }
  
  public int readLittleEndian32(byte[] b, int s) {
    return (((b[s+3] << 24) & 0xFF000000) | ((b[s+2] << 16) & 0x00FF0000) | ((b[s+1] << 8) & 0x0000FF00) | ((b[s+0]) & 0x000000FF));
  }
  
  /**
   * b must hold at least 26 bytes; headerSet makes readHeader and initBlocks skip reading the
   * header and block table from the stream.
   */
  public void setHeader(byte[] b) throws IOException {
    System.arraycopy(b, 0, header, 0, 26);
    headerSet = true;
  }
  
  public byte[] getHeader() throws IOException {
    byte[] copy = new byte[header.length];
    System.arraycopy(header, 0, copy, 0, 26);
    return copy;
  }
  
  public boolean readHeader() throws IOException {
    int count = 0;
    // Loops until 24 bytes are read or the stream ends, because a single read may return fewer.
    if (!headerSet)
      for (int n = 0; n < 24 && count != -1; n += count)
        count = in.read(header, n, 24 - n);
    
    if (header[0] == 'D' && header[1] == 'N' && header[2] == 'Y' && header[3] == '2')
      newHeader = false;
    else if (header[0] == 'V' && header[1] == 'C' && header[2] == 'S') {
      // The fourth byte is an ASCII digit; for example, 'VCS3' gives version 3, and only 1 to 4
      // are accepted.
      version = header[3] - '0';
      
      if (version < 1)
        return false;
      else if (version > 4)
        return false;
      else if (version < 2)
        versionAtLeast2 = false;
      else
        versionAtLeast2 = true;
      
      newHeader = true;
    }
    else
      return false;
    
    // VCS headers carry two more bytes, filling all 26.
    if (!headerSet && newHeader)
      for (int n = 24; n < 26 && count != -1; n += count)
        count = in.read(header, n, 26 - n);
    
    frameSize = readBigEndian16(header, 4);
    channels = header[6] & 0xFF;
    sampleRate = readBigEndian16(header, 7);
    sourceRate = readBigEndian16(header, 9);
    // The header byte is a gain in hundredths; for example, 150 gives 1.5.
    gain = 0.01*(header[11] & 0xFF);
    checksum = readBigEndian32(header, 12);
    
    // Offset of the fields that initBlocks reads from the header.
    byteOffset = 16;
    
    boolean x = (player.verdicts[0] != 0 || player.verdicts[1] != 0 || player.verdicts[2] != 0 || player.verdicts[3] != 0);
    
    if (version == 4) {
      // Folds the four verdict words into 16 bits by XOR. Version 4 needs this to equal checksum
      // with at least one non-zero verdict, while other versions need all verdicts to be zero.
      int ccb = player.verdicts[0] ^ player.verdicts[1] ^ player.verdicts[2] ^ player.verdicts[3];
      ccb = ((ccb >> 16) ^ ccb) & 0xFFFF;
      
      if (ccb != checksum || !x) {
        ErrorReporter.report(unmaskString(""));
        return false;
      }
    }
    else if (x) {
      ErrorReporter.report(unmaskString(""));
      return false;
    }
    
    decoder = new Decoder(frameSize, channels, sampleRate, gain, sourceRate);
    // rawBuffer holds up to twice frameSize bytes of one compressed sub-block, and pcmBuffer holds
    // frameSize decoded samples.
    rawBuffer = new byte[frameSize*2];
    pcmBuffer = new short[frameSize];
    
    return initBlocks();
  }
  
  public boolean initBlocks() throws IOException {
    if (newHeader) {
      // Reads four bytes but advances two here and two more below. frameLen therefore sits at 20
      // for VCS headers and at 18 for DNY2, and crc ends at 26 or 24, matching each header's
      // length.
      sizeField = readLittleEndian32(header, byteOffset);
      byteOffset += 2;
    }
    else
      sizeField = readBigEndian16(header, byteOffset);
    
    byteOffset += 2;
    
    frameLen = readLittleEndian16(header, byteOffset);
    byteOffset += 2;
    
    crc = readLittleEndian32(header, byteOffset);
    byteOffset += 4;
    
    if (!headerSet && version >= 3) {
      // The block table is an unsigned 16-bit count and size followed by one 32-bit little-endian
      // offset per block.
      player.blockCount = readInt16(in, true);
      player.blockSize = readInt16(in, true);
      
      player.blockOffsets = new int[player.blockCount];
      player.keyBlocks = new boolean[player.blockCount];
      
      for (int i=0; i<player.blockCount; i++) {
        player.blockOffsets[i] = readInt32(in);
        // the high bit carries a per-block flag
        
        if ((player.blockOffsets[i] & 0x80000000) != 0)
          player.keyBlocks[i] = true;
        else
          player.keyBlocks[i] = false;
          
        player.blockOffsets[i] &= 0x7FFFFFFF;
      }
    }
    
    if (frameLen > 0)
      ringSlots = (player.bufferSize/player.sampleRate)*1000/frameLen+player.bitrate/frameLen+1;
    
    // Also covers frameLen 0, which leaves ringSlots at its initial 0.
    if (ringSlots < 3)
      ringSlots = 3;
    
    blocks = new Block[ringSlots];
    
    for (int i=0; i<ringSlots; i++)
      blocks[i] = new Block();
    
    // Saved before readFrame advances writeIndex, so the first frame's slot gets position 0.
    int index = writeIndex;
    
    readFrame();
    blocks[index].position = 0;
    ready = true;
    
    return true;
  }
  
  /**
   * Adds frameLen plus a one-millisecond correction on selected calls of each three-call cycle,
   * tracked in cycleCount. For example, 33 gives 33, 33, 34 (total 100), and 41 gives 42, 42, 41
   * (total 125).
   */
  private int addFrameLength(int accumulator, int frameLen) {
    int s = accumulator + frameLen;
    
    cycleCount++;
    if (cycleCount == 3) {// add up the fractional milliseconds of frame lengths such as 33.3 or 41.7 ms
      cycleCount = 0;
      
      if (frameLen == 33 || frameLen == 83 || frameLen == 333)
        s++;
    }
    else if (frameLen == 41 || frameLen == 66 || frameLen == 166)
      s++;
      
    return s;
  }
  
  public boolean readFrame() throws IOException {
    int size;
    
    if (newHeader) {
      size = readInt32(in);
      
      if (size > 65536)
        System.out.println(unmaskString("")+size+unmaskString("")+byteOffset);
        
      // Together with the 4 added below, byteOffset advances 6 here (four size bytes and two flag
      // bytes), or 4 in the two-byte-size case.
      byteOffset += 2;
    }
    else
      size = readInt16(in, true);
    
    if (size < 0)
      return false;
    
    int flags = readInt16(in, true);
    // The low 14 bits give the number of sub-blocks that decodeFrame consumes from this frame.
    blockLength = (short)(flags & 0x3FFF);
    
    byteOffset += 4;
    // The loop below sleeps in 50 ms steps, counted in waitCount, until the reader side releases
    // the slot by clearing state 1.
    waitCount = 0;

      // wait until the slot has been consumed
      while (blocks[writeIndex].state == 1) {
        try {
          Thread.sleep(50);
          waitCount++;
        }
        catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
      }
    
    if (size < 0)
      return false;
    
    blocks[writeIndex].setSize(size);
    blocks[writeIndex].flags = flags;
    blockLength = (short)(blocks[writeIndex].flags & 0x3FFF);
    
    accumulator = addFrameLength(accumulator, frameLen);
    // Sample position of the frame, derived from frames decoded so far.
    blocks[writeIndex].position = frameCounter*frameSize/8;
    
    // A zero-size frame leaves the slot unmarked and writeIndex unchanged, so the slot is reused.
    if (size == 0)
      return true;
    
    byte[] data = blocks[writeIndex].data;
    int offset = 0, length = size;
    
    // The payload must fit the slot's buffer allocated by Block.setSize.
    if (data == null || length > data.length)
      throw new IOException(unmaskString(""));
    
    // Repeats reads until size bytes arrive, because a stream read may return fewer; the end of
    // stream fails the frame.
    while (length > 0) {
      int count = in.read(data, offset, length);
      
      if (count == -1) {
        System.out.println(unmaskString("")+frameNumber+unmaskString("")+offset+unmaskString("")+length);
        throw new IOException(unmaskString(""));
      }
      
      byteOffset += count;
      length -= count;
      offset += count;
    }
      
    if (version == 4) {
      // Processes 32-byte steps and stops 16 bytes before the end; for example, 100 bytes gives
      // steps at 0, 32 and 64.
      int limit = offset - 16;
      
      for (int destOfs=0; destOfs<limit; destOfs += 32) {
        Scrambler.scramble(data, player.verdicts, destOfs+4, 0, 17);
        Scrambler.scramble(data, player.verdicts, destOfs, 0, 17);
      }
    }
    
    // With exactSeek, frames whose top two flag bits are set are not committed until one frame has
    // been accepted, so the slot is refilled by the next frame.
    if (player.exactSeek && (flags & 0xC000) != 0 && !firstFrameDone)
      return true;
    
    firstFrameDone = true;
    // State 1 marks the slot as filled; readFrame waits on it before reusing the slot after
    // writeIndex wraps.
    blocks[writeIndex].state = 1;
    
    frameNumber++;

    writeIndex++;
    writeIndex %= ringSlots;
    
    return true;
  }
  
  // reads raw bytes straight from the underlying stream
  public int readRaw(byte[] b) throws IOException {
    return in.read(b);
  }
  
  /**
   * Each call consumes one sub-block: a length byte, then length-1 payload bytes. A length of 0 or
   * 1 produces a frame of silence. When the frame's sub-block count reaches zero, the next frame
   * header is read.
   */
  public boolean decodeFrame() throws IOException {
    int length;
    
      if (blockLength > 0) {
        length = in.read();
        
        blockCount++;
        byteOffset++;
        totalBytes += length;
          
        if (length > 1) {
          int count = 0, offset = 0, remaining = length - 1;
          
          if (rawBuffer == null || remaining > rawBuffer.length)
            throw new IOException(unmaskString(""));
            
          while (remaining > 0) {
            count = in.read(rawBuffer, offset, remaining);
              
            if (count == -1) {
              System.out.println(unmaskString("")+blockCount+unmaskString("")+totalBytes+unmaskString("")+length+unmaskString("")+offset+unmaskString("")+remaining);
              throw new IOException(unmaskString(""));
            }
              
            byteOffset += count;
            remaining -= count;
            offset += count;
          }
            
          if (version == 4) {
            int limit = offset - 16;
              
            for (int destOfs=0; destOfs<limit; destOfs += 32) {
              Scrambler.scramble(rawBuffer, player.verdicts, destOfs+4, 0, 17);
              Scrambler.scramble(rawBuffer, player.verdicts, destOfs, 0, 17);
            }
          }
            
          // Decodes decoder.frameSamples samples from rawBuffer into pcmBuffer.
          decoder.decode(decoder.frameSamples, rawBuffer, pcmBuffer);
        }
        else {
          for (int i=0; i<decoder.frameSamples; i++)
            pcmBuffer[i] = 0;// nothin' doin'
        }
          
        if (player.bufferManager.output != null) {
          // Waits until frameSize samples fit, pushing to the line meanwhile so the buffer drains
          // even without a separate reader.
          while ((player.readPos + frameSize > player.bufferSize) && !player.paused) {
            try {
              pumpAvailable();
                
              Thread.sleep(200);
            }
            catch (InterruptedException e) {
              throw new InterruptedIOException();
            }
          }
            
          for (int i=0; i<frameSize; i++)
            writeSample16(pcmBuffer[i]);
            
          samplesWritten += decoder.frameSamples;
        }
        else
          samplesWritten += resampleAndWrite(pcmBuffer);// to 8Khz mulaw
          
        // frameCounter feeds the next block position computed in readFrame.
        frameCounter++;
      }
    
    // Also runs when blockLength is already zero, so a frame with no sub-blocks advances straight
    // to the next frame.
    if (--blockLength <= 0)
      return readFrame();
    
    return true;
  }
  
  /**
   * Picks the nearest lower source sample for each output sample, so position is
   * i*sourceRate/player.sampleRate. For example, 160 samples at 16000 Hz last 0.01 s and yield 80
   * outputs at 8000 Hz, taken from indices 0, 2, 4 and so on. Returns the output count.
   */
  public int resampleAndWrite(short[] samples) throws IOException {
    double seconds = (double)samples.length/sourceRate;
    double srcRate = 1.0d/sourceRate;
    double dstRate = 1.0d/player.sampleRate;
    
    int outputLength = (int)(seconds*player.sampleRate);
    
    if (player.slowLink) // skip writing the samples
      return outputLength;
      
    try {
      // Waits for frameSize samples of room, and writeSample blocks further if outputLength
      // exceeds it.
      while (player.readPos + frameSize > player.bufferSize && !player.paused) {
        try {
          Thread.sleep(200);
        }
        catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
      }
      
      int position = 0;
      
      for (int i=0; i<outputLength; i++) {
        position = (int)((dstRate*i)/srcRate);
        writeSample(encodeMuLaw(samples[position]));
      }
    }
    catch (IOException e) {
      System.out.println(unmaskString(""));
      throw e;
    }
    
    return outputLength;
  }
  
  /**
   * Mu-law encoding: extract the sign, clip the magnitude to 32635 and add the bias.
   * player.logTable then gives the exponent from bits 7 to 14, and the next four bits after the
   * exponent give the mantissa. The packed byte is finally complemented.
   */
  private byte encodeMuLaw(int sample) {
    int sign = 0;
    
    if (sample < 0) {
      sample = -sample;
      sign = 0x80;
    }
    
    if (sample > 32635)
      sample = 32635;
    
    sample += 0x84;// 132
    
    byte exponent = player.logTable[(sample >> 7) & 0xFF];
    int mantissa = (sample >> (exponent+3)) & 0x0F;
    
    int inverted = ~(sign | (exponent << 4) | mantissa) & 0xFF;
    
    // A result of 0 is replaced by 2.
    if (inverted == 0)
      inverted = 2;
    
    return (byte)inverted;
  }
/**
 * XORs each character with the five-character mask, cycling through it by index; applying it twice
 * restores the input.
 */
private static String unmaskString(String what) {
  char mask[] = { '9', '.', 'y', '&', 'm', };
  char guts[] = what.toCharArray();
  for (int c=0; c<guts.length; c++)
    guts[c] ^= mask[c % mask.length];
  return new String(guts);
  }
} // end class
