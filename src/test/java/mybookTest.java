/*
 * Starts mybook in a headless MicroEmulator, then drives it through the emulator's DisplayAccess
 * with the list command, key presses, game actions and pointer presses. Each action is followed by
 * settle, which waits for the event thread. After that wait, the mybook fields, the current
 * ShowBookCanvas fields and the pixels read from the device display image all reflect the action.
 * Expected pages come from the chapter resources read again with a plain UTF-8 InputStreamReader,
 * so the page on screen is compared against a separate copy of the text at its offset.
 */
import static org.junit.Assert.*;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs mybook in MicroEmulator without a window, delivers keys and touches the way the phone does
 * and checks the page on screen against the chapter's text at its offset.
 */
public class mybookTest {
  mybook book;

  @Before
  public void start() throws Exception {
    // The cast to mybook below works only when the MIDlet class comes from the test's own class
    // loader.
    Headless.main(new String[] {"--appclassloader", "system", "mybook"});
    book = (mybook) MIDletBridge.getCurrentMIDlet();
    settle();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Waits until the event thread has handled what was sent and the repaint it asked for. */
  static void settle() throws InterruptedException {
    // Three rounds let work queued while the sent event was handled, such as a repaint, run before
    // the caller checks anything.
    for (int i = 0; i < 3; i++) {
      final boolean[] ran = new boolean[1];
      // The lock is taken before callSerially, and the runnable needs the same lock to set the
      // flag, so its notify cannot come before wait starts.
      synchronized (ran) {
        display().getDisplay().callSerially(new Runnable() {
          public void run() {
            synchronized (ran) {
              ran[0] = true;
              ran.notifyAll();
            }
          }
        });
        // Waits at most 5 s; a timeout leaves ran[0] false and fails the test.
        ran.wait(5000);
        assertTrue("the event thread no longer answers", ran[0]);
      }
    }
  }

  static String text(String url) throws Exception {
    StringBuilder sb = new StringBuilder();
    Reader reader = new InputStreamReader(mybookTest.class.getResourceAsStream(url), "UTF-8");
    for (int c = reader.read(); c >= 0; c = reader.read()) {
      sb.append((char) c);
    }
    return sb.toString();
  }

  /** The colour the user sees at (x, y) of the canvas. */
  static int pixel(int x, int y) {
    J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    int[] rgb = new int[1];
    // Offsets by the paintable area's origin so that (0, 0) is the canvas's top-left corner; the
    // mask drops alpha.
    screen.getDisplayImage().getRGB(rgb, 0, 1, screen.getDisplayPaintable().x + x,
        screen.getDisplayPaintable().y + y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static int colourOf(String png) throws Exception {
    // Backgrounds and pictures are compared by their top-left pixel only.
    return ImageIO.read(mybookTest.class.getResource(png)).getRGB(0, 0) & 0xffffff;
  }

  ShowBookCanvas select(int index) throws Exception {
    // Selecting and then sending SELECT_COMMAND matches what an implicit List does on fire.
    book.BookList.setSelectedIndex(index, true);
    display().commandAction(List.SELECT_COMMAND, book.BookList);
    settle();
    return canvas();
  }

  static ShowBookCanvas canvas() {
    return (ShowBookCanvas) display().getCurrent();
  }

  static void key(int keyCode) throws Exception {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    settle();
  }

  static void game(int action) throws Exception {
    // Game actions go through the canvas's own key mapping, so the test does not depend on the
    // device's key codes.
    key(canvas().getKeyCode(action));
  }

  static void touch(int y) throws Exception {
    display().pointerPressed(1, y);
    settle();
  }

  /** WordNum and nFlag are the page's offset, and strBookText is the chapter's text there. */
  void assertPage(ShowBookCanvas c) throws Exception {
    assertEquals(c.WordNum, book.nFlag);
    assertTrue(c.strBookText.length() > 0);
    String chapter = text(c.strUrl);
    // The page must be an exact slice of the chapter starting at WordNum, so any char dropped or
    // doubled in layout fails here.
    assertEquals(chapter.substring(c.WordNum, c.WordNum + c.strBookText.length()), c.strBookText);
  }

  /** Page down goes on right after the page on screen. */
  void assertDownFollows(ShowBookCanvas c) throws Exception {
    int end = c.WordNum + c.strBookText.length();
    game(Canvas.DOWN);
    assertEquals(end, c.WordNum);
    assertPage(c);
  }

  @Test
  public void listHasOneEntryPerChapter() throws Exception {
    assertSame(book.BookList, display().getCurrent());
    assertEquals(3, book.BookList.size());
    for (int i = 0; i < 3; i++) {
      assertEquals(text("/title" + (i + 1) + ".txt").split("\\*")[0], book.BookList.getString(i));
    }
  }

  @Test
  public void chapterOpensOnItsFirstPage() throws Exception {
    ShowBookCanvas c = select(1);
    assertEquals(0, c.WordNum);
    assertPage(c);
    // The top-right pixel should be the white background, the row above the bottom should be the
    // blue horizontal progress bar, and at least one black text pixel should appear somewhere.
    assertEquals(0xffffff, pixel(c.getWidth() - 1, 0));
    assertEquals(0x0000ff, pixel(0, c.getHeight() - 2));
    boolean black = false;
    for (int y = 0; y < c.getHeight(); y++) {
      for (int x = 0; x < c.getWidth(); x++) {
        black |= pixel(x, y) == 0;
      }
    }
    assertTrue("no text on the page", black);
  }

  /** The test chapter /3.txt is shorter than the screen is wide or high. */
  @Test
  public void shortChapterShowsItsProgress() throws Exception {
    ShowBookCanvas c = select(2);
    assertPage(c);
    // Even a chapter that fits on one page draws the bar; key 6 then moves it to the column left
    // of the right edge.
    assertEquals(0x0000ff, pixel(0, c.getHeight() - 2));
    key(Canvas.KEY_NUM6);
    assertEquals(0x0000ff, pixel(c.getWidth() - 2, 0));
  }

  @Test
  public void pageDownByKeyAndTouch() throws Exception {
    ShowBookCanvas c = select(1);
    assertDownFollows(c);
    int end = c.WordNum + c.strBookText.length();
    // Touching the bottom row turns a page the same way DOWN does.
    touch(c.getHeight() - 1);
    assertEquals(end, c.WordNum);
    assertPage(c);
  }

  @Test
  public void pageUpStopsOnTheFirstPage() throws Exception {
    ShowBookCanvas c = select(1);
    String first = c.strBookText;
    // On the first page, both UP and a touch on the top row leave the page unchanged.
    game(Canvas.UP);
    touch(1);
    assertEquals(0, c.WordNum);
    assertEquals(first, c.strBookText);
    game(Canvas.DOWN);
    game(Canvas.DOWN);
    int at = c.WordNum;
    game(Canvas.UP);
    assertTrue(c.WordNum < at);
    // Paging up lands on the page that ends exactly where the later page began.
    assertEquals(at, c.WordNum + c.strBookText.length());
    assertPage(c);
    at = c.WordNum;
    touch(1);
    assertEquals(at, c.WordNum + c.strBookText.length());
    assertDownFollows(c);
  }

  @Test
  public void rightScrollsOneLineForward() throws Exception {
    ShowBookCanvas c = select(1);
    for (int i = 0; i < 12; i++) {
      int at = c.WordNum;
      String page = c.strBookText;
      game(Canvas.RIGHT);
      assertTrue(c.WordNum > at);
      // The new page repeats the old page's tail from the new offset, so RIGHT scrolls rather than
      // jumping a page.
      assertTrue(c.strBookText.startsWith(page.substring(c.WordNum - at)));
      assertPage(c);
    }
    assertDownFollows(c);
  }

  @Test
  public void leftScrollsAboutOneLineBack() throws Exception {
    ShowBookCanvas c = select(1);
    String first = c.strBookText;
    game(Canvas.DOWN);
    String chapter = text(c.strUrl);
    while (c.WordNum > 0) {
      int at = c.WordNum;
      game(Canvas.LEFT);
      // Each LEFT goes back by 1 to nwidthNum chars, and no line break lies in the skipped stretch
      // apart from possibly its last char.
      assertTrue(c.WordNum < at && at - c.WordNum <= c.nwidthNum);
      assertEquals(-1, chapter.substring(c.WordNum, at - 1).indexOf('\n'));
      assertPage(c);
    }
    // Backing up line by line reaches the same first page as opening the chapter, and LEFT at
    // offset 0 does nothing.
    assertEquals(first, c.strBookText);
    game(Canvas.LEFT);
    assertEquals(0, c.WordNum);
    assertEquals(first, c.strBookText);
    game(Canvas.DOWN);
    game(Canvas.LEFT);
    assertDownFollows(c);
  }

  @Test
  public void starShowsTheStatusWhileHeld() throws Exception {
    ShowBookCanvas c = select(1);
    game(Canvas.DOWN);
    String page = c.strBookText;
    // Only the press is sent, so the status text stays on screen as long as the key is held.
    display().keyPressed(Canvas.KEY_STAR);
    settle();
    assertTrue(c.strBookText.contains(Calendar.getInstance().get(Calendar.YEAR) + "年"));
    // The status holds the whole /title2.txt text; 0 minutes is expected because this point comes
    // well within a minute of start.
    assertTrue(c.strBookText.contains(text("/title2.txt")));
    assertTrue(c.strBookText.contains("已经阅读字数：" + c.WordNum));
    assertTrue(c.strBookText.contains("你已经阅读了0分钟"));
    display().keyReleased(Canvas.KEY_STAR);
    settle();
    assertEquals(page, c.strBookText);
  }

  @Test
  public void keyOneTurnsPagesUntilFire() throws Exception {
    ShowBookCanvas c = select(1);
    int end = c.strBookText.length();
    key(Canvas.KEY_NUM1);
    // 4.5 s covers the first turn at 3 s but not the second at 6 s; FIRE then stops the timer, so
    // 3.5 s more brings no further turn.
    Thread.sleep(4500);
    settle();
    assertEquals(end, c.WordNum);
    assertPage(c);
    game(Canvas.FIRE);
    Thread.sleep(3500);
    settle();
    assertEquals(end, c.WordNum);
  }

  @Test
  public void keyThreeStepsThroughTheBackgrounds() throws Exception {
    ShowBookCanvas c = select(1);
    String[] backgrounds = {"/wenxin.png", "/tianlan.png", "/diqiu.png", "/meinv.png", "/select1.png"};
    for (int i = 0; i < backgrounds.length; i++) {
      key(Canvas.KEY_NUM3);
      // Five presses show the five pictures in order, and the sixth press wraps nBack to 0 and the
      // plain white background.
      assertEquals(colourOf(backgrounds[i]), pixel(c.getWidth() - 1, 0));
    }
    key(Canvas.KEY_NUM3);
    assertEquals(0, book.nBack);
    assertEquals(0xffffff, pixel(c.getWidth() - 1, 0));
  }

  @Test
  public void keyFourLaysThePageOutAgainInTheNextFontSize() throws Exception {
    ShowBookCanvas c = select(1);
    game(Canvas.DOWN);
    int at = c.WordNum;
    key(Canvas.KEY_NUM4);
    ShowBookCanvas larger = canvas();
    assertNotSame(c, larger);
    assertEquals(Font.SIZE_LARGE, book.FontSize);
    // Going from medium to large, the new canvas starts 10 chars before the old offset and still
    // matches the text.
    assertEquals(at - 10, larger.WordNum);
    assertPage(larger);
    assertDownFollows(larger);
  }

  @Test
  public void keySixFlipsTheProgressBar() throws Exception {
    ShowBookCanvas c = select(1);
    key(Canvas.KEY_NUM6);
    // After one press the bar runs down the right side and the bottom row shows background; a
    // second press restores the horizontal bar.
    assertEquals(0x0000ff, pixel(c.getWidth() - 2, 0));
    assertEquals(0xffffff, pixel(0, c.getHeight() - 2));
    key(Canvas.KEY_NUM6);
    assertEquals(0x0000ff, pixel(0, c.getHeight() - 2));
  }

  @Test
  public void pictureShowsOnTheNextTurnAndMoves() throws Exception {
    ShowBookCanvas c = select(0);
    int picture = colourOf("/1.png");
    // The first number after '*' in /pic1.txt is the offset of the chapter's first picture.
    int offset = Integer.parseInt(text("/pic1.txt").split("\\*")[1]);
    while (c.bimage == null) {
      game(Canvas.DOWN);
      // bimage becomes non-null on a page that starts before the picture offset and, as the next
      // check shows, contains it.
      assertTrue(c.WordNum < offset);
    }
    int at = c.WordNum;
    assertTrue(offset < at + c.strBookText.length());
    // The next DOWN shows the picture instead of turning the page, so nFlag stays on the same
    // page.
    game(Canvas.DOWN);
    assertEquals(at, book.nFlag);
    assertEquals(picture, pixel(0, 0));
    // Key 5 moves the picture right by stepX; keys 7 and 9 together leave it stepY below the top;
    // key 0 returns it to the top-left.
    key(Canvas.KEY_NUM5);
    assertEquals(0xffffff, pixel(0, 0));
    assertEquals(picture, pixel(c.stepX, 0));
    key(Canvas.KEY_NUM7);
    key(Canvas.KEY_NUM9);
    assertEquals(picture, pixel(0, c.stepY));
    key(Canvas.KEY_NUM0);
    assertEquals(picture, pixel(0, 0));
    // DOWN after the picture goes on with the page after the one that held it, and the picture is
    // gone.
    assertDownFollows(c);
    assertNotEquals(picture, pixel(0, 0));
  }

  @Test
  public void poundReturnsToTheListAndTheChapterResumes() throws Exception {
    ShowBookCanvas c = select(1);
    game(Canvas.DOWN);
    int at = c.WordNum;
    key(Canvas.KEY_NUM1);
    // Pound also stops the auto turn started by key 1: a live timer would have turned a page
    // during the 3.5 s before reselecting.
    key(Canvas.KEY_POUND);
    assertSame(book.BookList, display().getCurrent());
    Thread.sleep(3500);
    ShowBookCanvas again = select(1);
    // Reopening the same chapter resumes at the saved offset, while a different chapter opens at
    // 0.
    assertEquals(at, again.WordNum);
    assertPage(again);
    key(Canvas.KEY_POUND);
    assertEquals(0, select(0).WordNum);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    display().commandAction(book.ExitCommand, book.BookList);
    // After the exit command, the emulator no longer reports this MIDlet as current.
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof mybook);
  }
}
