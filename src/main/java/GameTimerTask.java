/*
 * Each firing of this TimerTask calls tick on the given GameScreen.
 */
import java.util.TimerTask;

public final class GameTimerTask extends TimerTask {
  public GameScreen game;

  public GameTimerTask(GameScreen game) { this.game = game; }

  public final void run() { game.tick(); }
}
