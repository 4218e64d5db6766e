/*
 * Drives the running game through Host and checks Save Game, Load Game and Resume by reading
 * fields of GameScreen, SceneDecoder, MenuScreen and SaveStore. Host starts once for the whole
 * class, so each test begins with newGame or restart to get a known state. The tests share the
 * record store "tkv_demo", and tests that hold open or replace it close or delete it afterwards.
 * assertShows is the common check that a game is on screen at a given scene.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Save Game, Load Game and Resume, through SaveStore as the menu calls it. */
public class SaveJobsTest {
  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  /**
   * Waits for screen 1 and the given scene index, then expects an active game whose message is
   * text(9 + place) plus a trailing space; for place 2 that is text(11).
   */
  static void assertShows(int place) throws Exception {
    Host.awaitValue("GameScreen", "screen", 1);
    Host.awaitValue("SceneDecoder", "currentIdx", place);
    assertEquals(true, Host.get("GameScreen", "gameActive"));
    assertEquals(GameJobsTest.text(9 + place) + " ", GameJobsTest.message());
  }

  @Test
  public void saveThenLoadOverARunningGame() throws Exception {
    Host.newGame();
    // After newGame the game is at scene 1; "N" moves it to scene 2, the scene the save below must
    // keep.
    GameJobsTest.send("N");
    Host.key(-7);
    Host.awaitMenu();
    Host.choose(4);
    Host.awaitValue("MenuScreen", "state", 4);
    Host.keys(-3, -5);
    Host.awaitValue("MenuScreen", "showHint", true);
    // The clock starts once the hint shows, so the check below proves the game returns over 1.5 s
    // after the hint appeared, not at once.
    long saved = System.currentTimeMillis();
    assertShows(2);
    assertEquals(true, System.currentTimeMillis() - saved > 1500);
    assertEquals(true, Host.call("SaveStore", "hasGame"));

    // A fresh game replaces the saved scene, so scene 2 after Load can only come from the store.
    Host.newGame();
    Host.key(-7);
    Host.awaitMenu();
    Host.choose(1);
    Host.awaitValue("MenuScreen", "state", 1);
    Host.keys(-3, -5);
    assertShows(2);
  }

  @Test
  public void saveThatFailsSaysSoAndStaysInTheMenu() throws Exception {
    Host.newGame();
    Host.key(-7);
    Host.awaitMenu();
    // A store held open cannot be deleted, so saveGame fails.
    RecordStore held = RecordStore.openRecordStore("tkv_demo", true);
    try {
      Host.choose(4);
      Host.awaitValue("MenuScreen", "state", 4);
      Host.keys(-3, -5);
      // On failure the flag is set and the menu comes back without the hint that a successful save
      // shows.
      Host.awaitValue("MenuScreen", "saveFailed", true);
      Host.awaitMenu();
      assertEquals(false, Host.get("MenuScreen", "showHint"));
    } finally {
      held.closeRecordStore();
    }
  }

  @Test
  public void loadWithNoGameRunning() throws Exception {
    // The scene is set directly and saved by name, then restart clears memory, so scene 3 can only
    // come from the store.
    Host.set("SceneDecoder", "currentIdx", 3);
    Host.call("SaveStore", "saveGame", "tkv_demo");
    Host.restart();
    assertEquals(false, Host.get("GameScreen", "gameActive"));
    Host.choose(1);
    assertShows(3);
  }

  @Test
  public void loadThatFailsLeavesTheMenuShown() throws Exception {
    try {
      RecordStore.deleteRecordStore("tkv_demo");
    } catch (RecordStoreNotFoundException e) {
    }
    // A store holding a single one-byte record replaces any saved game, so Load finds data it
    // cannot use.
    RecordStore cut = RecordStore.openRecordStore("tkv_demo", true);
    cut.addRecord(new byte[1], 0, 1);
    cut.closeRecordStore();
    Host.restart();
    Host.choose(1);
    Host.awaitValue("MenuScreen", "selectPressed", false);
    Host.awaitMenu();
    assertEquals(false, Host.get("GameScreen", "gameActive"));
    RecordStore.deleteRecordStore("tkv_demo");
  }

  @Test
  public void resumeContinuesAfterDestroy() throws Exception {
    Host.newGame();
    GameJobsTest.send("E");
    // The game is at scene 3 after "E"; restart must then leave menu entry 3 focused, and
    // selecting it returns to scene 3.
    Host.call("SaveStore", "runAction", 3);
    Host.restart();
    assertEquals(3, Host.focused());
    Host.key(-5);
    assertShows(3);
  }

  @Test
  public void resumeAfterLoadStaysInTheLoadedGame() throws Exception {
    Host.newGame();
    Host.call("SaveStore", "saveGame", "tkv_demo");
    GameJobsTest.send("E");
    Host.restart();
    Host.choose(1);
    assertShows(1);
    Host.key(-7);
    Host.awaitMenu();
    Host.choose(3);
    // Resume keeps scene 1 from the loaded save, not scene 3 from the game that ran before the
    // restart.
    assertShows(1);
  }

  @Test
  public void loadsLeaveTheStateWithNoStoreOrAnEmptyOne() throws Exception {
    Host.set("SceneDecoder", "currentIdx", 4);
    Host.set("SceneDecoder", "lightsOption", (short) 1);
    for (String name : new String[] {"tkv_demo", "tkv_demo_settings"}) {
      try {
        RecordStore.deleteRecordStore(name);
      } catch (RecordStoreNotFoundException e) {
      }
    }
    // The first pass runs with both stores deleted; the second runs on whatever the first pass
    // left, and both must leave the scene and lights option as set.
    for (int pass = 0; pass < 2; pass++) {
      Host.call("SaveStore", "runAction", 1);
      Host.call("SaveStore", "runAction", 4);
      assertEquals(4, Host.get("SceneDecoder", "currentIdx"));
      assertEquals((short) 1, Host.get("SceneDecoder", "lightsOption"));
    }
    assertEquals(false, Host.call("SaveStore", "hasGame"));
  }
}
