// Stand-in for the web browser with its Java plug-in, which no JDK 17 has: it opens the first <applet>
// of an HTML page in a window of the applet's size, with the page's <param>s, a document base (the page)
// and a code base (codebase resolved against the page). showStatus prints to standard output.
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext
{
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  public URL documentBase;
  public URL codeBase;
  public Hashtable parameters;
  public Applet applet;
  private final Hashtable streams = new Hashtable();

  public AppletHost(URL documentBase, URL codeBase, Hashtable parameters)
  {
    this.documentBase = documentBase;
    this.codeBase = codeBase;
    this.parameters = parameters;
  }

  // Shows the applet in a window and starts it, as a browser does; closing the window stops it.
  public Frame open(final Applet applet, int width, int height)
  {
    this.applet = applet;
    applet.setStub(this);
    final Frame frame = new Frame(this.documentBase.toString());
    applet.setPreferredSize(new Dimension(width, height));
    frame.add(applet);
    frame.pack();
    frame.setVisible(true);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event)
      {
        applet.stop();
        applet.destroy();
        frame.dispose();
      }
    });
    applet.init();
    applet.start();
    return frame;
  }

  public static void main(String[] args) throws Exception
  {
    File page = new File(args[0]).getAbsoluteFile();
    String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
    Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
    if (!tag.find())
      throw new IllegalArgumentException("no <applet> in " + page);
    Hashtable attributes = attributes(tag.group(1));
    Hashtable parameters = new Hashtable();
    Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
    while (param.find()) {
      Hashtable pair = attributes(param.group(1));
      parameters.put(((String)pair.get("name")).toLowerCase(), pair.get("value"));
    }
    String codebase = (String)attributes.getOrDefault("codebase", ".");
    URL documentBase = page.toURI().toURL();
    URL codeBase = new URL(documentBase, codebase.endsWith("/") ? codebase : codebase + "/");
    String code = ((String)attributes.get("code")).replaceAll("\\.class$", "");
    Applet applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
    new AppletHost(documentBase, codeBase, parameters).open(applet, Integer.parseInt((String)attributes.get("width")), Integer.parseInt((String)attributes.get("height")));
  }

  private static Hashtable attributes(String text)
  {
    Hashtable attributes = new Hashtable();
    Matcher matcher = ATTRIBUTE.matcher(text);
    while (matcher.find()) {
      String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
      attributes.put(matcher.group(1).toLowerCase(), value);
    }
    return attributes;
  }

  /**
   * Always true here, whereas in a browser an applet is active only from just before start until
   * just before stop.
   */
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return this.documentBase; }
  public URL getCodeBase() { return this.codeBase; }
  public String getParameter(String name) { return (String)this.parameters.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { this.applet.setSize(width, height); }

  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  /**
   * Ignores the name and returns the one applet; a browser's AppletContext returns the applet
   * whose name attribute matches, or null if none does.
   */
  public Applet getApplet(String name) { return this.applet; }
  public Enumeration getApplets() { Vector applets = new Vector(); applets.addElement(this.applet); return applets.elements(); }
  /**
   * Only prints the URL, while a browser shows that document in its window.
   */
  public void showDocument(URL url) { System.out.println("showDocument: " + url); }
  public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " in " + target); }
  public void showStatus(String status) { System.out.println("status: " + status); }
  public void setStream(String key, InputStream stream) { this.streams.put(key, stream); }
  public InputStream getStream(String key) { return (InputStream)this.streams.get(key); }
  public Iterator getStreamKeys() { return this.streams.keySet().iterator(); }
}
