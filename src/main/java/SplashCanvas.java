/*
 * Shows a logo screen, then a splash image, then hands over to the game. The constructor starts a
 * thread whose run turns showLogo off after 2 seconds and stops after 3, or as soon as keyPressed
 * clears running. It then calls app.activateMainGame. paint reloads the PNG for the current phase
 * on every call.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {
  private TwinKingdomValley app;

  /**
   * Cleared by the 3-second check in run or by any key; the handover waits for it.
   */
  private boolean running;


  private Image splashImage;

  private Image logoImage;

  public boolean showLogo;

  public SplashCanvas(TwinKingdomValley mainApp) {

    showLogo = true;
    running = true;

    app = mainApp;
    new Thread(this).start();
  }

  public final void run() {
    ImageUtil.turnLightsOn();
    try {
      long time = System.currentTimeMillis();

      while (running) {
        // Once the splash is requested, the logo image is dropped and a collection is requested;
        // the loop spins with Thread.yield rather than sleeping.
        if ((System.currentTimeMillis() > time + 2000L) && (showLogo)) {
          showLogo = false;
          repaint();
          logoImage = null;
          System.gc();
        }
        if (System.currentTimeMillis() > time + 3000L) {
          running = false;
        }
        Thread.yield();
      }


      // Runs once, whether time or a key ended the loop.
      app.activateMainGame();
    } catch (Exception e) {}
  }

  public final void paint(Graphics g) {
    if (showLogo) {
      drawLogo(g);
      return;
    }
    drawSplash(g);
  }

  /**
   * If the logo fails to load, nothing is drawn, not even the black fill.
   */
  private final void drawLogo(Graphics g) {
    try {
      logoImage = Image.createImage("/lo.png");
    } catch (IOException ioe) {
      return;
    }

    g.setColor(0);
    g.fillRect(0, 0, 176, 208);


    int xPos = (176 - logoImage.getWidth()) / 2;
    g.drawImage(logoImage, xPos, 25, Graphics.TOP | Graphics.LEFT);

    String str = "Have a mobile adventure\u2122";
    g.setColor(11184810);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Each string is centred on the 176-pixel width plus 2 pixels to the right.
    g.drawString(str, (176 - g.getFont().stringWidth(str)) / 2 + 2, 140, Graphics.TOP | Graphics.LEFT);

    str = "Demo Version 1.21";
    g.drawString(str, (176 - g.getFont().stringWidth(str)) / 2 + 2, 105, Graphics.TOP | Graphics.LEFT);

    str = "www.games-studio.example";
    g.setColor(255);
    g.drawString(str, (176 - g.getFont().stringWidth(str)) / 2 + 2, 175, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Unlike drawLogo, this clears the screen before loading, so a failed load still leaves colour
   * 0.
   */
  private final void drawSplash(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    try {
      splashImage = Image.createImage("/sp.png");
    } catch (IOException ioe) {
      return;
    }

    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }


  /**
   * Any key ends the wait, even while the logo is still shown.
   */
  public final void keyPressed(int key) { running = false; }
}
