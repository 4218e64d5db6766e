/*
 * Drives the running MIDlet through Host with key presses and reflection, checking game start,
 * typed commands and their parsing, exits, and the trip to the menu and back. One MIDlet serves
 * the whole class, so each test first calls Host.newGame to return to location 1. Expected
 * messages carry the trailing space that processAction adds after each location text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** New Game, the game screen and its commands, through the MIDlet in the host. */
public class GameJobsTest {
  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  /**
   * Reads through Host so the text comes from the data the running MIDlet loaded; the Integer
   * argument is matched to getString(int).
   */
  static String text(int n) throws Exception {
    return (String) Host.call("GameScreen", "getString", n);
  }

  static Object message() throws Exception {
    return Host.get(Host.current(), "message");
  }

  /**
   * Puts the whole word in the command buffer, skipping multi-tap, and sends it with select; the
   * pause lets the key be handled before the caller asserts.
   */
  static void send(String command) throws Exception {
    ((StringBuffer) Host.get(Host.current(), "command")).append(command);
    Host.key(-5);
    Thread.sleep(100);
  }

  @Test
  public void newGameShowsLocationOne() throws Exception {
    Host.newGame();
    assertEquals(true, Host.get("GameScreen", "gameActive"));
    assertEquals(true, Host.get("TwinKingdomValley", "resumeSaveAvailable"));
    assertEquals(text(10) + " ", message());
  }

  @Test
  public void typedNorthMovesAlongTheExit() throws Exception {
    Host.newGame();
    // Key 6 twice within a second types N, which matches NORTH and leads from location 1 to 2.
    Host.keys(54, 54, -5);
    Host.awaitValue("SceneDecoder", "currentIdx", 2);
    assertEquals(text(11) + " ", message());
  }

  @Test
  public void softKeyGoesToTheMenuAndResumeComesBack() throws Exception {
    Host.newGame();
    send("E");
    Host.key(-6);
    Host.awaitMenu();
    Host.choose(3);
    Host.awaitValue("GameScreen", "screen", 1);
    assertEquals(3, Host.get("SceneDecoder", "currentIdx"));
    assertEquals(text(12) + " ", message());
  }

  @Test
  public void newGameOverARunningGameAsksFirst() throws Exception {
    Host.newGame();
    send("NORTH");
    Host.key(-7);
    Host.awaitMenu();
    Host.choose(2);
    Host.awaitValue("MenuScreen", "state", 2);
    // -4 then select declines and leaves the game at location 2; -3 then select accepts and
    // restarts at 1.
    Host.keys(-4, -5);
    Host.awaitMenu();
    assertEquals(2, Host.get("SceneDecoder", "currentIdx"));
    Host.choose(2);
    Host.awaitValue("MenuScreen", "state", 2);
    Host.keys(-3, -5);
    Host.awaitValue("GameScreen", "screen", 1);
    Host.awaitValue("SceneDecoder", "currentIdx", 1);
  }

  @Test
  public void exitWithAGameRunningAsksFirst() throws Exception {
    Host.newGame();
    Host.call("SaveStore", "saveGame", "tkv_demo_resume");
    Host.key(-7);
    Host.awaitMenu();
    Host.choose(7);
    Host.awaitValue("MenuScreen", "state", 7);
    Host.keys(-4, -5);
    Host.awaitMenu();
    assertTrue(Host.running());
    Host.choose(7);
    Host.awaitValue("MenuScreen", "state", 7);
    Host.keys(-3, -5);
    Host.await(new Callable<Boolean>() {
      public Boolean call() {
        return !Host.running();
      }
    });
    assertEquals(false, Host.call("SaveStore", "hasResume"));
    // The other tests of this class run on a MIDlet started again.
    Host.startAgain();
  }

  @Test
  public void digitKeysTypeByMultiTap() throws Exception {
    Host.newGame();
    Object typed = Host.get(Host.current(), "command");
    Host.keys(54, 54);
    assertEquals("N", typed.toString());
    // 1100 ms is past typeKey's one-second window, so the next 6 appends a letter instead of
    // changing N; the five keys then add only four characters, so one of them adds nothing.
    Thread.sleep(1100);
    Host.keys(54, 55, 49, 48, 42);
    assertEquals("NMP *", typed.toString());
    // Clear drops the star; five taps of 9 append one letter and then step through its letters
    // four times.
    Host.keys(-8, 57, 57, 57, 57, 57);
    assertEquals("NMP W", typed.toString());
    Host.keys(-8, -8, -8, -8, -8, -8);
    assertEquals("", typed.toString());
  }

  @Test
  public void theFirstWordMatchesTheFirstCommandStartingWithIt() throws Exception {
    Host.newGame();
    // Only the first word counts; WEST has no exit at location 2, LOO is a prefix of LOOK,
    // SOUTHWARD matches no command, and blank input leaves message and location as they were.
    send("N TO THE GATE");
    assertEquals(2, Host.get("SceneDecoder", "currentIdx"));
    send("WEST");
    assertEquals(text(5), message());
    send("LOO");
    assertEquals(text(11) + " ", message());
    send("SOUTHWARD");
    assertEquals(text(6), message());
    send("  ");
    assertEquals(text(6), message());
    assertEquals(2, Host.get("SceneDecoder", "currentIdx"));
  }

  @Test
  public void everyExitLeadsToAPlaceWithAnExitBack() throws Exception {
    Host.newGame();
    Object game = Host.current();
    for (int place = 1; place <= 4; place++) {
      for (int way = 1; way <= 4; way++) {
        // Setting currentIdx picks the place whose exits processAction reads; the way back pairs 1
        // with 2 and 3 with 4, and place n is described by text 9 plus n.
        Host.set("SceneDecoder", "currentIdx", place);
        Host.call(game, "processAction", way);
        int reached = (Integer) Host.get("SceneDecoder", "currentIdx");
        if (reached == place) {
          assertEquals(text(5), message());
          continue;
        }
        assertFalse(text(9 + place).equals(text(9 + reached)));
        assertEquals(text(9 + reached) + " ", message());
        Host.call(game, "processAction", way % 2 == 1 ? way + 1 : way - 1);
        assertEquals(place, Host.get("SceneDecoder", "currentIdx"));
      }
    }
  }
}
