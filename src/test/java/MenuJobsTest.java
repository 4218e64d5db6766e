/*
 * Checks the main menu with no game running by driving the MIDlet in Host: turning the wheel, the
 * instruction pages, the backlight option and its record store, the About page's timeout, which
 * keys each menu state takes, and Exit. The exit test closes the MIDlet and starts it again, so
 * tests that run after it still find a menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs with no game running, through the MIDlet in the host. */
public class MenuJobsTest {
  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  @Test
  public void upAndDownTurnTheWheel() throws Exception {
    // No saved game and no game running: Instructions, New Game, Options, About, Exit.
    assertEquals((byte) 5, Host.get("MenuScreen", "optionCount"));
    // One turn down then up returns to the first item; two quick ups and two quick downs, sent
    // without waiting for each step, also settle back on it once scrollDirection is 0.
    int first = Host.focused();
    Host.turn(-2);
    int next = Host.focused();
    Host.turn(-1);
    assertEquals(first, Host.focused());
    Host.turn(-1);
    Host.turn(-1);
    Host.keys(-2, -2);
    Host.awaitValue("MenuScreen", "scrollDirection", (byte) 0);
    assertEquals(first, Host.focused());
    assertTrue(next != first);
  }

  @Test
  public void instructionsShowEightPagesOneAKey() throws Exception {
    Host.choose(0);
    Host.awaitValue("MenuScreen", "state", 0);
    final Object menu = Host.get(Host.current(), "menu");
    String[] titles = new String[8];
    for (int page = 0; page < 8; page++) {
      final String footer = "Page " + (page + 1) + " of 8";
      Host.await(new Callable<Boolean>() {
        public Boolean call() throws Exception {
          String line = ((String[]) Host.get(menu, "lines"))[12];
          return line != null && line.startsWith(footer);
        }
      });
      titles[page] = ((String[]) Host.get(menu, "lines"))[0];
      Host.key(-5);
    }
    Host.awaitMenu();
    assertEquals("HOW TO PLAY", titles[0]);
    assertEquals("OPTIONS", titles[7]);
  }

  @Test
  public void optionsChoiceIsSavedAppliedAndKeptAfterRestart() throws Exception {
    Host.choose(5);
    Host.awaitValue("MenuScreen", "state", 5);
    assertEquals((short) 0, Host.get("SceneDecoder", "lightsOption"));
    // The option starts at 0, which finishOptions reads as lights on; down, down, up ends at 1.
    Host.keys(-2, -2, -1);
    assertEquals((short) 1, Host.get("SceneDecoder", "lightsOption"));
    Host.key(-5);
    Host.awaitMenu();
    assertFalse((Boolean) Host.get("ImageUtil", "lightsOn"));

    // Host.restart keeps the record stores, so the new MIDlet reads back 1 and turns the lights
    // off at start; the test then leaves 0 saved.
    Host.restart();
    assertEquals((short) 1, Host.get("SceneDecoder", "lightsOption"));
    assertFalse((Boolean) Host.get("ImageUtil", "lightsOn"));
    Host.choose(5);
    Host.awaitValue("MenuScreen", "state", 5);
    Host.keys(-1, -5);
    Host.awaitMenu();
    assertTrue((Boolean) Host.get("ImageUtil", "lightsOn"));
  }

  @Test
  public void aboutLeavesOnAKeyOrAfterSevenSeconds() throws Exception {
    Host.choose(6);
    Host.awaitValue("MenuScreen", "state", 6);
    assertEquals("A TEXT ADVENTURE", Host.call("GameScreen", "getString", 119));
    Host.key(48);
    Host.awaitMenu();

    Host.choose(6);
    Host.awaitValue("MenuScreen", "state", 6);
    // With no key pressed, the page is still up after 6.5 seconds and the menu is back before 8.
    long shown = System.currentTimeMillis();
    Thread.sleep(6500);
    assertEquals(6, Host.get("MenuScreen", "state"));
    Host.awaitMenu();
    assertTrue(System.currentTimeMillis() - shown < 8000);
  }

  @Test
  public void keysAreRoutedByTheMenuState() throws Exception {
    // In the list, # and Right select as Enter does.
    Host.turnTo(0);
    Host.key(35);
    Host.awaitValue("MenuScreen", "state", 0);
    final Object menu = Host.get(Host.current(), "menu");
    // In a text page any key turns the page.
    Host.keys(50, -1, -8, -6, 42, 35, -4);
    Host.awaitValue(menu, "pageNumber", 7);
    Host.key(-3);
    Host.awaitMenu();
    Host.turnTo(5);
    // -4 also selects the focused Options item.
    Host.key(-4);
    Host.awaitValue("MenuScreen", "state", 5);
    // In the options, only Up and Down move the choice, and # confirms it.
    Object choice = Host.get("SceneDecoder", "lightsOption");
    Host.keys(-3, -4, 50);
    assertEquals(choice, Host.get("SceneDecoder", "lightsOption"));
    Host.key(35);
    Host.awaitMenu();
  }

  @Test
  public void exitWithNoGameClosesTheMidlet() throws Exception {
    // With no game running, Exit closes the MIDlet at once, without a prompt.
    Host.choose(7);
    Host.await(new Callable<Boolean>() {
      public Boolean call() {
        return !Host.running();
      }
    });
    // The other tests of this class run on a MIDlet started again.
    Host.startAgain();
  }
}
