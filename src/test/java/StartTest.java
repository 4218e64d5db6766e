/*
 * Launches the game and follows its start: a SplashCanvas shows the logo with lights on for at
 * least 2 s, then the same canvas stays until the menu appears no sooner than 3 s after launch,
 * with entry 0 focused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {
  @Test
  public void logoThenSplashThenMenu() throws Exception {
    long started = System.currentTimeMillis();
    Host.launch();
    Host.await(new Callable<Boolean>() {
      public Boolean call() {
        return Host.current() != null && Host.current().getClass().getName().equals("SplashCanvas");
      }
    });
    final Object splash = Host.current();
    assertEquals(true, Host.get(splash, "showLogo"));
    assertEquals(true, Host.get("ImageUtil", "lightsOn"));
    Host.awaitValue(splash, "showLogo", false);
    long logoShown = System.currentTimeMillis() - started;
    assertTrue("logo for 2 s", logoShown >= 2000);
    // The logo ends without a new screen, so the splash canvas still owns the display.
    assertTrue(Host.current() == splash);
    Host.awaitMenu();
    assertTrue("splash until 3 s", System.currentTimeMillis() - started >= 3000);
    assertEquals(0, Host.focused());
  }
}
