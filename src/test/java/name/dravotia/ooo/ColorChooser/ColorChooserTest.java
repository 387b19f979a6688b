package name.dravotia.ooo.ColorChooser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.uno.XComponentContext;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the real dialog in the office as a user would: needs a display (xvfb-run). */
class ColorChooserTest {

  /**
   * Every expected color below is derived from this one, so changing it changes VALUE_50 and the
   * hue 31 color.
   */
  static final Color INITIAL = new Color(255, 128, 0);
  static final int OK = 57, CANCEL = 97, RESET = 137; // middles of the buttons in map.xdl
  /**
   * Halving each channel of INITIAL: 255/2 = 127.5 rounds to 128, 128/2 = 64 and 0 stays 0.
   */
  static final Color VALUE_50 = new Color(128, 64, 0); // INITIAL with the value field at 50

  static XComponentContext m_xContext;
  static Robot m_robot;
  static Rectangle m_preview;
  static FutureTask<Color> m_result;

  @BeforeAll
  static void startOffice() throws Exception {
    m_xContext = Bootstrap.bootstrap();
    m_robot = new Robot();
    // Pauses 40 ms after each mouse or key event.
    m_robot.setAutoDelay(40);
  }

  @AfterAll
  static void endOffice() throws Exception {
    Example.terminate(m_xContext);
  }

  /** Closes a dialog that a failed test left open, so that the next test finds its own. */
  @AfterEach
  void cancelOpenDialog() throws Exception {
    // m_result stays null until the first open, so its guard must come first.
    if (m_result != null && !m_result.isDone()) close(CANCEL);
  }

  /** Opens the dialog, waits for its preview and clicks into the value field. */
  static void open() throws Exception {
    m_result = new FutureTask<>(() -> new ColorChooser(m_xContext)
      .executeDialog(Example.dialogDir(), "map.xdl", "hue.png", INITIAL));
    // executeDialog blocks until the dialog closes, so it runs on its own thread while this one
    // drives the robot.
    new Thread(m_result).start();
    m_preview = waitForPreview(INITIAL);
    click(55, 52); // dlgVal
  }

  /** Clicks at a point given in the units of map.xdl, where rColor is at 80,30 sized 75x28. */
  static void click(int left, int top) {
    // Scales dialog units to pixels from the preview's size on screen, e.g. with a 150 px wide
    // preview, left 55 lands 50 px left of it.
    m_robot.mouseMove(m_preview.x + (left - 80) * m_preview.width / 75,
      m_preview.y + (top - 30) * m_preview.height / 28);
    m_robot.mousePress(KeyEvent.BUTTON1_DOWN_MASK);
    m_robot.mouseRelease(KeyEvent.BUTTON1_DOWN_MASK);
  }

  static boolean shows(BufferedImage shot, int x, int y, Color color) {
    // The bounds check must precede getRGB, which throws outside the image; the mask makes alpha
    // not count.
    return x < shot.getWidth() && y < shot.getHeight()
      && ((shot.getRGB(x, y) ^ color.getRGB()) & 0xFFFFFF) == 0;
  }

  /** The area that first shows the color on the screen, polled for up to 30 seconds. */
  static Rectangle waitForPreview(Color color) throws Exception {
    Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
      BufferedImage shot = m_robot.createScreenCapture(screen);
      for (int y = 0; y < shot.getHeight(); y++)
        for (int x = 0; x < shot.getWidth(); x++)
          if (shows(shot, x, y, color)) {
            // The first match in row order is the top left corner; width grows along that row,
            // height down that column.
            Rectangle r = new Rectangle(x, y, 0, 0);
            while (shows(shot, x + r.width, y, color)) r.width++;
            while (shows(shot, x, y + r.height, color)) r.height++;
            return r;
          }
      Thread.sleep(100);
    }
    throw new AssertionError("the screen never showed " + color);
  }

  /** Presses the keys together, then lets them go. */
  static void keys(int... codes) {
    for (int code : codes) m_robot.keyPress(code);
    // Releasing in reverse order lets Control go last, so Control+A still acts as one chord.
    for (int i = codes.length - 1; i >= 0; i--) m_robot.keyRelease(codes[i]);
  }

  /** Replaces the text of the value field by 50. */
  static void typeValue50() {
    keys(KeyEvent.VK_CONTROL, KeyEvent.VK_A);
    keys(KeyEvent.VK_5);
    keys(KeyEvent.VK_0);
  }

  static Color close(int buttonLeft) throws Exception {
    click(buttonLeft, 71);
    // The timeout makes a dialog that never closes fail the test.
    return m_result.get(30, TimeUnit.SECONDS);
  }

  @Test
  void okReturnsTheColorOfTheFields() throws Exception {
    open();
    typeValue50();
    assertEquals(VALUE_50, close(OK));
  }

  @Test
  void previewFollowsTheHue() throws Exception {
    open();
    click(153, 20); // the right arrow of dlgHue: hue 30 becomes 31
    // Hue 31 at full saturation and value gives green 255 * 31 / 60 = 131.75, which rounds to 132.
    waitForPreview(new Color(255, 132, 0));
    close(CANCEL);
  }

  @Test
  void cancelReturnsTheInitialColor() throws Exception {
    open();
    typeValue50();
    waitForPreview(VALUE_50); // the preview follows the value field
    assertEquals(INITIAL, close(CANCEL));
  }

  @Test
  void resetPutsTheInitialColorBack() throws Exception {
    open();
    typeValue50();
    waitForPreview(VALUE_50);
    click(RESET, 71);
    waitForPreview(INITIAL);
    assertEquals(INITIAL, close(OK));
  }

  @Test
  void getVersion() {
    assertEquals("080507-Example", new ColorChooser(null).getVersion());
  }
}
