// Stand-in for the browser's script bridge (netscape.javascript.JSObject).
// Outside a browser there is no window to script: getWindow throws.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
  public static JSObject getWindow(Applet applet)
  {
    // Always throws, unlike the browser's class, which returns the applet page's window.
    throw new UnsupportedOperationException("no browser window");
  }

  public abstract Object getMember(String name);

  public abstract Object eval(String script);
}
