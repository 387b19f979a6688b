package name.dravotia.ooo.ColorChooser;

import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XDesktop;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import java.nio.file.Paths;

/** The caller's part: opens the dialog in a started office and prints what it returns. */
public final class Example {

  /** The file:/// URL of the folder of dialog files that the library ships. */
  static String dialogDir() throws Exception {
    String sDir = Paths.get(ColorChooser.class.getResource("/color").toURI()).toUri().toString();
    return sDir.substring(0, sDir.length() - 1);
  }

  static void terminate(XComponentContext xContext) throws Exception {
    Object oDesktop = xContext.getServiceManager().createInstanceWithContext(
      "com.sun.star.frame.Desktop", xContext);
    UnoRuntime.queryInterface(XDesktop.class, oDesktop).terminate();
  }

  public static void main(String[] args) throws Exception {
    XComponentContext xContext = Bootstrap.bootstrap();
    java.awt.Color color = new ColorChooser(xContext).executeDialog(
      dialogDir(), "map.xdl", "hue.png", new java.awt.Color(255, 128, 0));
    System.out.println("Chosen color: " + color);
    // Ends the office that Bootstrap.bootstrap started.
    terminate(xContext);
    // Exits explicitly so that threads left by the office connection do not keep the JVM running.
    System.exit(0);
  }
}
