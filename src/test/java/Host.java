import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless mode (record stores in memory) and reaches its
 * classes, which the host loads with its own class loader, by reflection.
 */
public final class Host {
  static ClassLoader loader;

  /** Starts the MIDlet in the host and waits until the host has made it. */
  static void launch() throws Exception {
    new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--appclasspath", "target/classes", "TwinKingdomValley"});
      }
    }).start();
    awaitMidlet(null);
  }

  /** Starts the MIDlet, ends its splash with a key, and waits until the main menu runs. */
  static void start() throws Exception {
    launch();
    skipSplash();
  }

  /** Destroys the MIDlet as the host's Close MIDlet does, then starts it again. */
  static void restart() throws Exception {
    MIDletBridge.getMIDletAccess().destroyApp(true);
    MIDletBridge.notifyDestroyed();
    startAgain();
  }

  /** Starts the MIDlet again in the same host, whose record stores stay. */
  static void startAgain() throws Exception {
    Object old = MIDletBridge.getCurrentMIDlet();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    awaitMidlet(old);
    skipSplash();
  }

  static boolean running() {
    Object m = MIDletBridge.getCurrentMIDlet();
    return m != null && m.getClass().getClassLoader() == loader;
  }

  private static void awaitMidlet(final Object old) throws Exception {
    await(new Callable<Boolean>() {
      public Boolean call() {
        Object m = MIDletBridge.getCurrentMIDlet();
        return m != null && m != old && m.getClass().getName().equals("TwinKingdomValley");
      }
    });
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
  }

  private static void skipSplash() throws Exception {
    await(new Callable<Boolean>() {
      public Boolean call() {
        return current() != null && current().getClass().getName().equals("SplashCanvas");
      }
    });
    key(-5);
    awaitMenu();
  }

  static void awaitMenu() throws Exception {
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return current().getClass().getName().equals("GameScreen") && get("GameScreen", "screen").equals(6)
            && get("MenuScreen", "state").equals(-1);
      }
    });
    Thread.sleep(300);
  }

  static Object current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /** Hands a key to the shown canvas, as the host does. */
  static void key(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  /** Types keys, each after the one before it has been taken in. */
  static void keys(int... codes) throws Exception {
    for (int code : codes) {
      key(code);
      Thread.sleep(150);
    }
  }

  static java.lang.reflect.Field field(Object owner, String name) throws Exception {
    Class<?> c = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A static field of a class named by a string, or a field of an object. */
  static Object get(Object owner, String name) throws Exception {
    return field(owner, name).get(owner instanceof String ? null : owner);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    field(owner, name).set(owner instanceof String ? null : owner, value);
  }

  /** Calls a static method of a class named by a string, or a method of an object. */
  static Object call(Object owner, String name, Object... args) throws Exception {
    Class<?> c = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
    Class<?>[] types = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++) {
      types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
    }
    java.lang.reflect.Method m = c.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(owner instanceof String ? null : owner, args);
  }

  /** The menu item in the middle row, as the menu draws it. */
  static int focused() throws Exception {
    int n = (Byte) get("MenuScreen", "optionCount");
    int row = 2 + (Integer) get("MenuScreen", "cursor");
    return ((byte[]) get("MenuScreen", "visibleItems"))[row % n];
  }

  /** Turns the wheel one step with Up (-1) or Down (-2) and waits until it has settled. */
  static void turn(int key) throws Exception {
    final Object cursor = get("MenuScreen", "cursor");
    key(key);
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return !cursor.equals(get("MenuScreen", "cursor"));
      }
    });
  }

  /** Turns the wheel down until the menu item is in the middle. */
  static void turnTo(int item) throws Exception {
    for (int i = 0; i < 8 && focused() != item; i++) {
      turn(-2);
    }
    if (focused() != item) {
      throw new AssertionError("menu item " + item + " is not offered");
    }
  }

  /** Selects a menu item. */
  static void choose(int item) throws Exception {
    turnTo(item);
    key(-5);
  }

  /** Starts a new game from the menu or the game, saying yes if the menu asks first. */
  static void newGame() throws Exception {
    if (get("GameScreen", "screen").equals(1)) {
      key(-7);
      awaitMenu();
    }
    choose(2);
    Thread.sleep(200);
    if (get("MenuScreen", "state").equals(2)) {
      keys(-3, -5);
    }
    awaitValue("GameScreen", "screen", 1);
    awaitValue("SceneDecoder", "currentIdx", 1);
  }

  static void awaitValue(final Object owner, final String name, final Object value) throws Exception {
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return value.equals(get(owner, name));
      }
    });
  }

  static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
    Thread.sleep(50);
  }
}
