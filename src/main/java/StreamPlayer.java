/*
 * Plays a stream fetched from a URL relative to `baseUrl`, decoding it frame by frame through
 * `FrameInputStream` into an `AudioOutput`, and reports progress and elapsed time to an overlay,
 * the browser status bar and an optional `ProgressHandler`. `startPlayback` creates a
 * `PlaybackTimer` and a worker thread that runs `run()`. `run()` validates the source, optionally
 * preloads the whole resource, opens the stream (from the start, or at a block offset when
 * seeking), pre-fills the buffer, then decodes and throttles until the data ends or `stopFlag` is
 * set. It repeats while `looping` is set and `status` stays 1. `seek`, `stop` and `togglePause`
 * run on other threads and talk to the worker through the volatile `stopFlag`, `position` and the
 * shared `buffer` counters; `cleanup` closes the buffer and notifies the applet with event ids
 * 102, 103 or 104.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class StreamPlayer extends Frame
  implements Runnable, Source
{
  /**
   * When true, `getPlaybackTime` reads the frame position from `bufferManager`, `checkEnvironment`
   * skips its probes, and a seek reopens through `URLConnection` unless `forceReload` is set.
   */
  public boolean verified = false;
  public boolean forceReload = false;
  public boolean fastMode = false;
  public Thread worker = null;
  public boolean active = false;
  public AudioOutput bufferManager = null;
  /**
   * Filled by `Scrambler.compute`. `validateSource` zeroes the first four entries on failure and
   * sets them to 1 when only the host check fails.
   */
  public int[] verdicts = new int[16];
  public String cookie = "";
  public double stopAt = 0.0D;
  public int displayFlags = 1;
  public ProgressHandler progressHandler;
  public boolean useCache = true;

  public boolean downloaded = false;
  public String relativeUrl;
  public String suffix;
  public URL baseUrl;
  public URL pageUrl;
  public Vector allowedPrefixes;
  public String config;
  public int contentLength = 0;

  public long startTime = 0L;

  /**
   * 1 means validated or playable, 0 means rejected or trial expired, and -1 means no keys were
   * supplied. `run` repeats only while this is 1.
   */
  public int status = 1;
  /**
   * Set to 1 by `stop`, `seek`, `cleanup` and trial expiry, and polled by every wait loop in
   * `run`. It is volatile so the worker thread sees writes made from other threads.
   */
  public volatile int stopFlag = 0;
  public volatile int overlayWidth;
  public volatile int overlayHeight;
  public volatile int lastSeek;
  public volatile int seekCount;
  public int connectionCount = 10;
  public int bitrate;
  public volatile boolean finished = false;
  public volatile int overlayX;
  public volatile int overlayY;
  public Graphics overlayGraphics;
  public boolean preload;
  public boolean looping;
  public boolean muted;
  public boolean interactive;
  public Applet applet;
  public boolean errored;
  public byte[] headerBytes = null;
  public int blockCount; public int blockSize; public int[] blockOffsets; public boolean[] keyBlocks;
  public boolean seeking = false;
  public boolean exactSeek = true;
  /**
   * Offset where the currently opened stream starts, in the same units as `getPlaybackTime`.
   * Seeking sets it to a block boundary, and `run` resets it to 0 after each pass.
   */
  public int position = 0;
  public int peakPosition = 0;
  /**
   * Copied from the timer by `seek` and handed to the next `PlaybackTimer` so timer state survives
   * the restart.
   */
  public int savedBufferHead = 0;
  public int savedBufferTail = 0;
  public double playRate = 0.0D;
  public PlaybackTimer timer = null;
  public boolean slowLink = false;
  public InputStream inputStream;
  public FrameInputStream buffer = null;
  /**
   * Bytes per second of decoded data. With `bufferSeconds` of 4 the buffer is 32000 bytes, and
   * counts divided by 8 give milliseconds.
   */
  public final int sampleRate = 8000;
  public byte[] logTable = new byte[256];
  /**
   * Sized to `bufferSize` here; `run` doubles it when the audio output exists.
   */
  public byte[] sampleBuffer;
  public int bufferSeconds;
  public int bufferSize;
  public int downloadedBytes;
  public int playedBytes;
  public int readPos;
  public int totalRead;
  public boolean paused = false;

  public StreamPlayer(Applet applet, URL baseUrl, URL pageUrl, Vector allowedPrefixes, String relativeUrl, String config, Graphics overlayGraphics, int overlayX, int overlayY, int overlayWidth, int overlayHeight, Object progressHandler, boolean interactive, int connectionCount, int bitrate, int bufferSeconds, boolean preload, boolean looping, boolean muted, int displayFlags, String suffix)
  {
    this.applet = applet;
    this.suffix = suffix;
    this.displayFlags = displayFlags;
    this.overlayGraphics = overlayGraphics;
    this.overlayX = overlayX;
    this.overlayY = overlayY;
    this.overlayWidth = overlayWidth;
    this.overlayHeight = overlayHeight;
    // The handler is passed as `Object` and cast here, so any other type throws
    // `ClassCastException` at construction.
    this.progressHandler = ((ProgressHandler)progressHandler);
    this.muted = muted;
    this.interactive = interactive;
    // Values below 2 are raised to 2, so passing 0 still yields 2.
    this.connectionCount = (connectionCount < 2 ? 2 : connectionCount);
    this.bitrate = bitrate;
    this.preload = preload;
    this.looping = looping;
    this.bufferSize = (bufferSeconds * this.sampleRate);
    this.sampleBuffer = new byte[this.bufferSize];
    this.bufferSeconds = bufferSeconds;
    this.relativeUrl = relativeUrl;
    this.baseUrl = baseUrl;
    this.pageUrl = pageUrl;
    this.allowedPrefixes = allowedPrefixes;
    this.config = config;

    // logTable[n] holds floor(log2(n)) for n >= 1
    int i = 0;
    // Trace: when `m` is 2, entries 0 and 1 get 0; when `m` is 4, entries 2 and 3 get 1; the last
    // pass fills 128 through 255 with 7. Entry 0 therefore holds 0.
    int j = 0;
    int m = 2;
    while (m <= 256)
    {
      while (i < m)
        this.logTable[(i++)] = ((byte)j);
      m <<= 1;
      j++;
    }
  }

  /**
   * Stores the mute flag and forwards it to a live buffer. With no buffer yet, `run` applies it
   * when it creates the next one.
   */
  public void setAutoPlay(boolean muted)
  {
    this.muted = muted;
    if (this.buffer != null)
      this.buffer.setMuted(this.muted);
  }

  /**
   * Returns elapsed playback in milliseconds, or 0 when there is no buffer or the slow-link clock
   * is paused. `l1` comes from decoded bytes (`readCount` / 8, plus 150 once anything is read).
   * `l2` comes from `markCount` / 8 plus wall-clock time since `markTime`. Both are scaled by a
   * constant just below 1 unless `fastMode` is set. Example in `fastMode` with `readCount` 80000:
   * `l1` is 10000 + 150 = 10150 ms.
   */
  public long getPlaybackTime() {
    long l = 0L;
    if ((this.buffer == null) || (this.buffer.markTime == Long.MAX_VALUE))
      return l;
    double d1 = 0.9985022466300549D;
    double d2 = 0.9985022466300549D;
    if (this.fastMode) {
      d2 = d1 = 1.0D;
    }
    long l1 = (long)(d1 * this.buffer.readCount) / 8L + (this.buffer.readCount > 0 ? 150 : 0);
    long l2 = (long)(d1 * this.buffer.markCount) / 8L + (long)(d2 * (System.currentTimeMillis() - this.buffer.markTime));

    // A ready buffer on a normal link uses the output's frame position when verified, the smaller
    // estimate in `fastMode`, or else the byte count. Otherwise only the clock estimate is
    // available.
    if ((this.buffer.ready) && (!this.slowLink))
    {
      if (this.verified) {
        l = this.bufferManager.getFramePosition() / 8L + 150L;
      }
      else if (this.fastMode)
      {
        if (l2 < l1)
          l = l2;
        else
          l = l1;
      }
      else
        l = l1;
    }
    else
      l = l2;

    return l;
  }

  /**
   * Adds the stream's start offset to elapsed time and records the highest value ever returned in
   * `peakPosition`. Example: `position` 30000 plus 2000 elapsed gives 32000.
   */
  public int getCurrentPosition() {
    int current = this.position + (int)getPlaybackTime();
    if (current > this.peakPosition)
      this.peakPosition = current;
    return current;
  }

  /**
   * Returns the buffer's `blockCount`, or -1 before a buffer exists.
   */
  public int getBufferedBytes()
  {
    if (this.buffer != null) {
      return this.buffer.blockCount;
    }
    return -1;
  }

  /**
   * Picks one of five texts: no worker or buffer; paused before any read with `status` 1; paused
   * before any read otherwise; paused after reading; playing.
   */
  public String getStatusText()
  {
    if ((this.worker == null) || (this.buffer == null)) {
      return unscramble("");
    }
    if (this.paused) {
      if (this.buffer.readCount == 0)
        if (this.status == 1)
          return unscramble("");
        else
          return unscramble("");
      return unscramble("");
    }
    return unscramble("");
  }

  public void startPlayback()
  {
    // The timer must exist before the worker starts, because `run` reads `timer.stopped` during
    // pre-fill.
    if (this.timer == null) {
      this.timer = new PlaybackTimer(this, unscramble(""), this.savedBufferHead, this.savedBufferTail);
      this.timer.startTimer();
    }
    if (this.worker == null) {
      // The worker always starts paused; `resume` clears the flag afterwards.
      this.paused = true;
      this.worker = new Thread(this, unscramble(""));
      this.worker.start();
    }
  }

  public synchronized void resume()
  {
    startPlayback();

    this.paused = false;
  }

  /**
   * Only toggles when the requested state differs, so repeated calls with the same value do
   * nothing.
   */
  public void setPaused(boolean paused) {
    if (this.paused != paused)
      togglePause();
  }

  public void togglePause()
  {
    // The flag flips even with no buffer, so the state set here applies to the next stream.
    this.paused = (!this.paused);
    if (this.buffer == null)
      return;
    if (this.bufferManager != null) {
      this.bufferManager.playStream(this.buffer, this.paused);
      this.buffer.pumpAvailable();
    }
    if (!this.paused) {
      if (this.slowLink)
        this.buffer.markTime = System.currentTimeMillis();
    }
    else if (this.slowLink) {
      this.buffer.markCount += (int)(System.currentTimeMillis() - this.buffer.markTime) * 8;
      this.buffer.markTime = Long.MAX_VALUE;
    }
  }

  /**
   * Stops the timer, halts output, sets `stopFlag` and sleeps 100 ms so the worker can notice
   * before the buffer is closed. If closing throws, `buffer` stays set.
   */
  private void cleanup() {
    if (this.timer != null) {
      this.timer.stopTimer();
      this.timer = null;
    }
    if (this.buffer != null) {
      if ((!this.slowLink) && (this.bufferManager != null))
        this.bufferManager.stopStream(this.buffer);
      try {
        this.stopFlag = 1;
        Thread.sleep(100L);
        this.buffer.close();
        this.buffer = null;
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // During a seek no event is sent, so the applet sees no end or error between the old and new
      // stream. Otherwise it gets 103 after an error or 102.
      if (!this.seeking) {
        Event event = new Event(this.applet, this.errored ? 103 : 102, null);
        this.applet.action(event, null);
      }
    }
  }

  public void stop()
  {
    // The flag is set before stopping the thread, then the reference is dropped so `startPlayback`
    // will create a fresh worker.
    if (this.worker != null) {
      this.stopFlag = 1;
      this.worker.stop();
      this.worker = null;
    }
    cleanup();
  }

  /**
   * Bit 0 draws the text in a 16-pixel strip at the bottom of the overlay rectangle; bit 1 writes
   * the browser status bar. A value of 3 does both.
   */
  public void showStatus(String text) {
    if ((this.displayFlags & 0x1) == 1)
      TextOverlay.draw(this.applet, this.overlayGraphics, this.overlayX, this.overlayY + this.overlayHeight - 16, this.overlayWidth, 16, text);
    if ((this.displayFlags & 0x2) == 2)
      this.applet.showStatus(text);
  }

  public void run()
  {
    boolean failed = false;
    try {
      this.totalRead = 0;
      this.readPos = 0;
      this.playedBytes = 0;
      this.downloadedBytes = 0;

      // playback limit in ms when the source could not be validated
      long trialLimit = 0L;

      // A source that fails validation still sets `status` to 1, so playback proceeds, but capped
      // at 20000 ms by `trialLimit`.
      if (validateSource(new Date().getTime(), this.baseUrl, this.config) != 1) {
        this.status = 1;
        trialLimit = 20000L;
      }
      do {
        this.errored = false;
        showStatus(unscramble(""));
        try
        {
          URL url = new URL(this.baseUrl, this.relativeUrl);
          // Preloading downloads the whole resource once through `readRaw` with percent progress.
          // `downloaded` makes later loop passes skip it.
          if ((this.preload) && (!this.downloaded)) {
            int received = -1;
            byte[] chunk = new byte[2048];
            int count = 0;
            int lastPercent = -1;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(this.useCache);
            this.contentLength = connection.getContentLength();
            this.inputStream = connection.getInputStream();
            this.buffer = new FrameInputStream(this);
            showStatus(unscramble(""));
            do {
              // Percent uses `received` before this chunk is added, and `received` starts at -1.
              // Example: 100000 of 200000 bytes gives 50.
              int percent = (int)((float)received / this.contentLength * 100.0F);
              received += count;
              if (percent != lastPercent)
              {
                String progress = unscramble("") + percent + "";
                if (this.progressHandler != null) {
                  this.progressHandler.update((float)received / this.contentLength);
                  this.progressHandler.text = progress;
                }
                showStatus(unscramble("") + progress + unscramble("") + received + "");
                lastPercent = percent;
              }
              count = this.buffer.readRaw(chunk);
            }while (count != -1);

            showStatus(unscramble(""));
            this.downloaded = true;
            this.buffer.close();
            this.buffer = null;
            this.useCache = true;
          }

          // A seek with a known header and an in-range `position` reopens at that block's byte
          // offset. Otherwise the resource is opened from the start.
          if ((this.seeking) && (this.headerBytes != null))
            if ((this.position >= 0) && (this.position < this.blockCount * this.blockSize))
            {
              String host = url.getHost();
              int port = url.getPort();
              // A URL without an explicit port yields -1, so the raw socket connects to 80.
              if (port == -1) {
                port = 80;
              }
              // A local (empty-host) or preloaded resource is read from the start and skipped up
              // to the block offset.
              if ((host.length() <= 0) || (this.preload))
              {
                URLConnection connection = url.openConnection();
                connection.setUseCaches(this.useCache);
                this.contentLength = connection.getContentLength();
                this.inputStream = connection.getInputStream();
                byte[] chunk = new byte[1024];
                int skipped = 0;
                // Skips in 1024-byte reads while more than a chunk remains, then byte by byte.
                // Example for offset 2500 with full reads: 2048 by chunks, then 452 single reads.
                while (skipped + 1024 < this.blockOffsets[(this.position / this.blockSize)]) {
                  skipped += this.inputStream.read(chunk);
                }
                while (skipped < this.blockOffsets[(this.position / this.blockSize)]) {
                  this.inputStream.read();
                  skipped++;
                }
              } else if ((!this.verified) || (this.forceReload)) {
                // Each pass re-reads the page cookie, opens a new socket and sends a request built
                // from the file path, block offset, host and cookie. A credential prompt sends
                // control back here with the new cookie.
                retry:
                while (!failed) {
                  String prompt = unscramble("");
                  try {
                    String documentCookie = readBrowserCookie();
                    int start = documentCookie.indexOf(unscramble("")) + 11;
                    // `indexOf` returns -1 when the marker is missing, and -1 + 11 = 10, so 10
                    // means no cookie was found.
                    if (start != 10) {
                      int end = documentCookie.indexOf("", start);
                      if (end == -1) {
                        end = documentCookie.length();
                      }
                      this.cookie = (unscramble("") + documentCookie.substring(start, end) + unscramble(""));
                    }
                  }
                  catch (Exception e) {
                  }
                  Socket socket = new Socket(host, port);
                  String request = unscramble("") + url.getFile() + unscramble("") + unscramble("") + this.blockOffsets[(this.position / this.blockSize)] + unscramble("") + unscramble("") + url.getHost() + unscramble("") + this.cookie + unscramble("") + unscramble("");

                  this.inputStream = socket.getInputStream();
                  OutputStream outputStream = socket.getOutputStream();
                  outputStream.write(request.getBytes());
                  outputStream.flush();

                  String statusLine = readLine(this.inputStream);
                  String responseStatus = unscramble("");
                  // A status line without the expected marker marks failure, but the headers are
                  // still read.
                  if (statusLine.indexOf(unscramble("")) == -1) {
                    failed = true;
                  }
                  else {
                    responseStatus = statusLine;
                  }
                  while (true)
                  {
                    String header = readLine(this.inputStream);
                    // A line shorter than 3 characters ends the headers. The saved status line
                    // then decides between success (break), a credential prompt, or failure.
                    if (header.length() < 3) {
                      if ((responseStatus.indexOf(unscramble("")) <= 0) && (responseStatus.indexOf(unscramble("")) <= 0)) {
                        if (responseStatus.indexOf(unscramble("")) > 0) {
                          break;
                        }
                        socket.close();
                        failed = true;
                        continue retry;
                      }
                      // the server asks for credentials
                      PromptDialog dialog = new PromptDialog(new Frame(), prompt);
                      if (dialog.value != null) {
                        // The entered value becomes the new cookie and is also passed to the page
                        // script; a cancelled dialog (null) ends in failure.
                        this.cookie = (unscramble("") + dialog.value + unscramble(""));
                        try {
                          evalScript(unscramble("") + dialog.value + unscramble(""));
                        }
                        catch (Exception e) {
                        }
                        socket.close();
                        continue retry;
                      }
                      socket.close();
                      failed = true;
                      continue retry;
                    }
                    int lengthIndex = header.toLowerCase().indexOf(unscramble(""));
                    if (lengthIndex >= 0) {
                      this.contentLength = Integer.parseInt(header.substring(lengthIndex + 16));
                    }
                    int promptIndex = header.toLowerCase().indexOf(unscramble(""));
                    if (promptIndex >= 0) {
                      // Replaces the default prompt text with the remainder of the matching
                      // header.
                      prompt = header.substring(promptIndex + 30);
                    }
                  }
                  break;
                }
                // Failure sends event 102 and leaves the outer loop, going straight to `cleanup`.
                if (failed)
                {
                  Event event = new Event(this.applet, 102, null);
                  this.applet.action(event, null);
                  break;
                }

                // The response length covers only the bytes after the offset, so the offset is
                // added back to get the full resource length.
                this.contentLength += this.blockOffsets[(this.position / this.blockSize)];
              } else {
                URLConnection connection = url.openConnection();
                // The offset is sent as a request property, and caching is off so a partial
                // response is not taken from the cache.
                connection.setRequestProperty(unscramble(""), unscramble("") + this.blockOffsets[(this.position / this.blockSize)] + "");

                connection.setUseCaches(false);

                connection.connect(); this.inputStream = connection.getInputStream();
                System.out.println(this.inputStream);
              }
            }
            else {
              URLConnection connection = url.openConnection();
              connection.setUseCaches(this.useCache);
              this.contentLength = connection.getContentLength();
              this.inputStream = connection.getInputStream();
            }
          else {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(this.useCache);
            this.contentLength = connection.getContentLength();
            this.inputStream = connection.getInputStream();
          }

          this.buffer = new FrameInputStream(this);
          this.buffer.muted = this.muted;
          // A stream that begins mid-resource lacks its header, so the one saved from the earlier
          // pass is reused. The seek is then complete.
          if ((this.seeking) && (this.headerBytes != null)) {
            this.buffer.setHeader(this.headerBytes);
            this.seeking = false;
          }
          // Example with `bufferSize` 32000 and a `frameSize` of 320: `halfBuffer` is 16000 and
          // `fillTarget` is 31680.
          if (this.buffer.readHeader()) {
            int halfBuffer = this.bufferSize / 2;
            int fillTarget = this.bufferSize - this.buffer.frameSize;
            int mark = 0;
            this.headerBytes = this.buffer.getHeader();
            this.slowLink = (!checkEnvironment());
            this.bufferManager = new AudioOutput(this.slowLink, 3, this.verified);
            // `AudioOutput` may disable itself; the link is then treated as slow and timed by the
            // clock.
            this.slowLink = this.bufferManager.disabled;

            if (this.bufferManager.output != null) {
              this.sampleBuffer = new byte[this.bufferSize * 2];
            }

            // Pre-fill decodes until the written count is within one frame of `fillTarget`, or the
            // data ends.
            while ((this.buffer.decodeFrame()) && (this.buffer.samplesWritten < fillTarget - this.buffer.frameSize)) {
              String progress = unscramble("") + 100 * this.readPos / fillTarget + "";

              if (!this.timer.stopped) {
                showStatus(unscramble("") + progress);
              }
              if (this.progressHandler != null) {
                this.progressHandler.update((float)this.readPos / fillTarget);
                this.progressHandler.text = progress;
              }
            }
            if (this.progressHandler != null) {
              this.progressHandler.update(1.0F);
            }
            showStatus(unscramble(""));

            // Re-checked after pre-fill because `checkEnvironment` can change its answer over
            // time.
            this.slowLink = ((this.slowLink) || (!checkEnvironment()));
            this.buffer.savedPos = this.buffer.readIndex;
            this.applet.repaint();
            if (!this.slowLink)
              this.bufferManager.startStream(this.buffer);
            else synchronized (this) { // after resume() has unpaused
              // On a slow link nothing plays, so the counters are set to make the clock estimate
              // run up to `blockCount` plus 5000. The clock starts only if already unpaused;
              // otherwise `togglePause` starts it.
              this.buffer.markCount = 1;
              this.buffer.readCount = ((this.buffer.blockCount + 5000) * 8);
              if (!this.paused) {
                this.buffer.markTime = System.currentTimeMillis();
              }

            }

            // Event 104 tells the applet playback has begun.
            this.applet.action(new Event(this.applet, 104, null), null);

            this.buffer.setMuted(this.muted);
            long checkLimit = 20000L;
            long lastShown = -1L;
            this.stopFlag = 0;

            // Decodes one frame per pass and pumps queued data to the output.
            while ((this.stopFlag == 0) && (this.buffer.decodeFrame())) {
              this.buffer.pumpAvailable();

              // Throttles while more than 7/8 of the buffer is queued (28000 of 32000). It breaks
              // out when elapsed playback passes the bytes read.
              while ((this.stopFlag == 0) && 
                (!this.slowLink) && (this.bufferManager.addQueued(this.readPos) > halfBuffer * 7 / 4))
              {
                this.buffer.pumpAvailable();
                long current = getCurrentPosition() * 8;
                if (current - this.position * 8 > this.buffer.readCount) {
                  break;
                }
                // The time text is redrawn only when `current` crosses a 4096 boundary. `current`
                // is milliseconds times 8, so 12500 ms gives 100000, and 100000 / 8000 is 12
                // seconds.
                if (lastShown >> 12 != current >> 12) {
                  showTime(current / this.sampleRate);
                  lastShown = current;
                }
                Thread.sleep(10L);
              }

              showTime(getCurrentPosition() / 1000);
              // The trial limit fires once: playback stops, `status` drops to 0 so looping ends,
              // and the limit is cleared.
              if ((trialLimit > 0L) && (getCurrentPosition() > trialLimit)) {
                this.status = 0;
                this.stopFlag = 1;
                ErrorReporter.report(unscramble(""));
                trialLimit = 0L;
              }

              if (mark == 0) {
                if (this.readPos < halfBuffer) {
                  mark = this.buffer.readIndex;
                }
              }
              else if (this.readPos >= halfBuffer) {
                mark = this.buffer.readIndex;
              }

              int refill = 0;

              if (this.bufferManager.output != null)
              {
                refill = (this.buffer.markCount + 8L * (System.currentTimeMillis() - this.buffer.markTime) >= this.buffer.readCount) ? 1 : 0;
              } else {
                refill = this.readPos < 1600 ? 1 : 0;
              }

              // Refill only when under 1600 bytes remain buffered and the clock estimate is at
              // least 4000 (500 ms) beyond the bytes read.
              refill = (this.readPos < 1600) && (this.buffer.markCount + 8L * (System.currentTimeMillis() - this.buffer.markTime) >= this.buffer.readCount + 4000) ? 1 : 0;

              if ((!this.slowLink) && (refill != 0))
              {
                this.paused = true;

                Date refillStart = new Date();
                // Re-buffers to two frames short of `fillTarget` while paused.
                while (this.readPos < fillTarget - this.buffer.frameSize * 2) {
                  showStatus(unscramble("") + 100 * this.readPos / fillTarget + "");

                  if (this.progressHandler != null) {
                    this.progressHandler.update((float)this.readPos / fillTarget);
                    this.progressHandler.text = unscramble("");
                  }
                  if (!this.buffer.decodeFrame())
                    break;
                }
                if (this.progressHandler != null) {
                  this.progressHandler.update(1.0F);
                }
                showStatus(unscramble(""));

                // Shows another message when re-buffering took longer than the buffer's length.
                // Example: 31680 bytes is 3960 ms.
                if (new Date().getTime() > refillStart.getTime() + fillTarget * 1000 / this.sampleRate)
                {
                  showStatus(unscramble(""));
                }
                this.paused = false;

                // Restarts the clock accounting from the current byte count so the stall is not
                // counted as playback.
                if (this.bufferManager.output != null)
                {
                  this.buffer.markCount = this.buffer.readCount;
                  this.buffer.markTime = System.currentTimeMillis();
                }
              }
            }

            this.totalRead += this.buffer.samplesWritten;
            // After the data ends, these waits let the output drain, then the clock catch up, then
            // the timer's current block finish, unless a stop intervenes.
            while ((this.stopFlag == 0) && 
              (!this.slowLink) && (this.readPos > 0))
            {
              this.buffer.pumpAvailable();
              showTime(getCurrentPosition() / 1000);
              Thread.sleep(100L);
            }
            while ((this.stopFlag == 0) && 
              (!this.slowLink) && (this.buffer.markCount + 8L * (System.currentTimeMillis() - this.buffer.markTime) < this.buffer.readCount))
            {
              showTime(getCurrentPosition() / 1000);
              Thread.sleep(100L);
            }
            while ((this.stopFlag == 0) && 
              ((this.timer.blockFlags[this.timer.blockIndex]) || (this.buffer.blocks[this.buffer.readIndex].state == 1)))
              Thread.sleep(100L);
            if (this.buffer != null)
              this.buffer.ready = false;
            System.gc();

            this.buffer.close();

            if (!this.slowLink)
              this.bufferManager.stopStream(this.buffer);
          }
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
        }
        catch (IOException e) {
          // Only messages matching two markers are shown to the user and flag `errored`, so
          // `cleanup` sends 103 instead of 102.
          String message = e.getMessage();
          if ((message != null) && ((message.indexOf(unscramble("")) >= 0) || (message.indexOf(unscramble("")) >= 0)))
          {
            showStatus(unscramble(""));
            this.errored = true;
          }
          else
          {
            e.printStackTrace();
          }
        }
        // The next loop pass restarts from the beginning.
        this.position = 0;
      }while ((this.looping) && (this.status == 1));

      cleanup();

      this.worker = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads bytes until CR followed by LF, dropping both characters. A CR not followed by LF resets
   * the state, and end of stream returns what was read. Example: `ab\r\n` yields `ab`.
   */
  private String readLine(InputStream stream) throws IOException {
    int state = 0; String line = "";
    while (state < 2) {
      int read = stream.read();
      if (read == -1) break;
      char c = (char)read;
      if (state == 0) {
        if (read == 13) state++;
      } else if (state == 1) {
        if (read == 10) state++; else state = 0;
      }
      if ((read != 13) && (read != 10)) {
        line = line + c;
      }
    }
    return line;
  }

  /**
   * Rounds `target` down to a block boundary: 12345 with `blockSize` 1000 gives 12000. An exact
   * seek then steps back to the nearest key block, stopping at block 0. The timer's head and tail
   * are saved, the worker is stopped, and playback restarts in the same paused state. With no
   * block size it only shows a message.
   */
  public synchronized void seek(int target, boolean exact) {
    if (this.blockSize > 0) {
      this.seeking = true;
      int start = target / this.blockSize * this.blockSize;

      this.exactSeek = exact;
      if (exact)
        while ((!this.keyBlocks[(start / this.blockSize)]) && (start >= this.blockSize)) {
          start -= this.blockSize;
        }
      this.position = start;

      this.savedBufferHead = this.timer.bufferHead;
      this.savedBufferTail = this.timer.bufferTail;
      this.stopFlag = 1;
      stop();
      if (this.paused)
        startPlayback();
      else
        resume();
    }
    else {
      showStatus(unscramble(""));
    }
  }

  /**
   * Returns true when verified, when either system property contains its marker, or when a probe
   * thread is still alive after 250 ms. A `SecurityException` also yields true. A probe that has
   * finished yields false and shows a message.
   */
  public boolean checkEnvironment() {
    boolean ok = false;
    try {
      if (!this.verified)
      {
        if ((System.getProperty(unscramble("")).indexOf(unscramble("")) != -1) || (System.getProperty(unscramble("")).indexOf(unscramble("")) != -1))
        {
          ok = true;
        }
        else {
          Thread probe = new ProbeThread();
          probe.start();
          try {
            Thread.sleep(250L);
          }
          catch (InterruptedException e) {
          }
          if ((probe != null) && (probe.isAlive())) {
            probe.stop();
            ok = true;
          } else {
            System.out.println(unscramble(""));

            showStatus(unscramble(""));
          }
          probe = null;
        }
      }
      else ok = true;
    } catch (SecurityException e) {
      ok = true;
    }
    return ok;
  }

  /**
   * An empty host gives 1 and null keys give -1. Otherwise each delimited token, minus a one- or
   * two-character prefix, is run through `Scrambler`. A token is accepted when its value minus the
   * natural log of `time` is within 0.00009 of 1398, and the first accepted token ends the scan.
   */
  public int validateSource(long time, URL url, String keys)
  {
    String host = url.getHost();
    Object result = null;

    Scrambler scrambler = new Scrambler(unscramble(""));

    if (host.length() == 0) { this.status = 1; }
    else if (keys == null) { this.status = -1; }
    else {
      this.status = 0;
      int keyKind = 0;

      StringTokenizer tokenizer = new StringTokenizer(keys, unscramble(""));
      while ((this.status != 1) && (tokenizer.hasMoreTokens())) {
        String token = tokenizer.nextToken();
        int skip = token.toUpperCase().indexOf("") == 0 ? 2 : 1;
        double value = scrambler.compute(token.substring(skip), url.toString(), this.verdicts);
        if ((this.verdicts[0] == 0) && (this.verdicts[1] == 0) && (this.verdicts[2] == 0) && (this.verdicts[3] == 0))
        {
          keyKind = 1;
        }
        else keyKind = 2;

        if (Math.abs(value - Math.log(time) - 1398.0D) < 0.00009D)
        {
          this.status = 1;
        }
        else this.status = 0;
      }
      // Accepted keys whose verdicts are set, or URLs containing a marker, must also pass a host
      // check: same host for base and page, or a lowercased page URL starting with an allowed
      // prefix. On a mismatch the event is reported, but `status` is still 1 and the verdicts are
      // set to 1.
      if ((this.status == 1) && ((keyKind == 2) || (url.toString().toLowerCase().indexOf(unscramble("")) != -1)))
      {
        this.status = (this.baseUrl.getHost().equals(this.pageUrl.getHost()) ? 1 : 0);

        String page = this.pageUrl.toString().toLowerCase();
        for (int i = 0; (this.status == 0) && (i < this.allowedPrefixes.size()); i++) {
          if (page.indexOf((String)this.allowedPrefixes.elementAt(i)) == 0) status = 1;

        }

        if (this.status == 0) {
          ErrorReporter.report(unscramble("") + this.pageUrl + unscramble("") + this.baseUrl);

          this.status = 1;
          this.verdicts[0] = this.verdicts[1] = this.verdicts[2] = this.verdicts[3] = 1;
        }
      }

    }

    if (this.status != 1) {
      this.verdicts[0] = this.verdicts[1] = this.verdicts[2] = this.verdicts[3] = 0;
    }
    return this.status;
  }

  /**
   * Takes seconds and appends the total length from `blockCount` / 1000 when known. `stopAt` fires
   * event 105 once when passed, then resets to 0.
   */
  public void showTime(long time)
  {
    String text = formatTime((int)time);

    if ((this.buffer != null) && (this.buffer.blockCount > 0)) {
      text = text + unscramble("") + formatTime(this.buffer.blockCount / 1000);
    }

    if (this.progressHandler != null) {
      this.progressHandler.updateTime((int)time, this.buffer.blockCount / 1000, text);
    }
    if (this.buffer != null) {
      text = text + unscramble("") + this.suffix;
    }
    if ((this.displayFlags & 0x2) == 2) {
      this.applet.showStatus(text);
    }
    if ((this.stopAt > 0.0D) && (time > this.stopAt))
    {
      this.stopAt = 0.0D;
      this.applet.action(new Event(this.applet, 105, null), null);
    }
  }

  /**
   * Splits seconds into hours, minutes and seconds; hours appear only when nonzero. Example: 3725
   * gives 1 hour, 2 minutes and 5 seconds, with minutes and seconds below 10 padded.
   */
  public static String formatTime(int seconds) {
    String str = "";
    int i = seconds / 3600;
    int j = seconds % 60;
    int k = seconds / 60 % 60;
    if (i > 0) {
      str = str + i + "";
    }
    if (k < 10) {
      str = str + "";
    }
    str = str + k + "";
    if (j < 10) {
      str = str + "";
    }
    str = str + j;
    return str;
  }

  /**
   * Reads a member of a member of the page's window object through LiveConnect and casts it to
   * `String`.
   */
  public String readBrowserCookie() {
    return (String)((JSObject)JSObject.getWindow(this.applet)
      .getMember(unscramble("")))
      .getMember(unscramble(""));
  }

  /**
   * Wraps the given text between two fixed pieces and evaluates it in the page.
   */
  public void evalScript(String script) {
    JSObject.getWindow(this.applet).eval(unscramble("") + script + unscramble(""));
  }

  /**
   * XORs each character with a key chosen by its position modulo 5, so applying it twice restores
   * the input. An empty input returns an empty string.
   */
  private static String unscramble(String text) {
    char[] chars = text.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) { case 0:
        key = 107; break;
      case 1:
        key = 54; break;
      case 2:
        key = 21; break;
      case 3:
        key = 20; break;
      default:
        key = 19;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars);
  }
}
