import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas. It loads the game data, the picture scripts and the saved settings, runs
 * GameTimerTask on a Timer, and shows the main menu while screen is 6 and the game while it is 1.
 */
public final class GameScreen extends FullCanvas {
  /** Text numbers: the command words LOOK, NORTH, SOUTH, EAST, WEST, then the game's lines. */
  private static final int COMMAND_TEXT = 0;
  private static final int NO_EXIT_TEXT = 5;
  private static final int UNKNOWN_TEXT = 6;
  /** Text numbers of the prompt titles that drawPrompt shows. */
  private static final int LOAD_TITLE = 7;
  private static final int NEW_TITLE = 8;
  private static final int QUIT_TITLE = 9;

  /** 6 the main menu, 4 a new game, 1 the game. */
  public static volatile int screen = 6;
  public static boolean gameActive = false;
  public static boolean newGameRequested = false;
  public static boolean resumeLoaded = false;
  public static int clearColor = 16777215;
  /** The picture scripts that TileRenderer runs, from /3.bin. */
  public static byte[] scriptCodes;

  public String message = "";
  /** The command being typed, and the multi-tap state of its last letter. */
  public StringBuffer command = new StringBuffer();
  private int lastKey;
  private long lastKeyTime;
  private int tapIndex;

  private MenuScreen menu;
  private TileRenderer renderer;
  private Timer timer = new Timer();

  public GameScreen(TwinKingdomValley app) {
    menu = new MenuScreen(this);
    MenuScreen.state = -1;
    renderer = new TileRenderer(this);
    MenuScreen.initGameState();
    try {
      InputStream stream = getClass().getResourceAsStream("/3.bin");
      ByteArrayOutputStream codes = new ByteArrayOutputStream();
      for (int b = stream.read(); b >= 0; b = stream.read()) {
        codes.write(b);
      }
      stream.close();
      scriptCodes = codes.toByteArray();
    } catch (Exception e) {}
    try {
      SaveStore.runAction(4);
    } catch (Exception e) {}
    finishOptions();
    timer.schedule(new GameTimerTask(this), 0, 100);
  }

  /**
   * Runs on the Timer's thread. The menu blocks it for as long as the menu is shown; a new game
   * starts from the data file's start state.
   */
  public final void tick() {
    if (screen == 6) {
      menu.runMenu();
    }
    if (screen == 4) {
      MenuScreen.initGameState();
      startGame();
    }
  }

  /**
   * Entering the game with no game running makes the current state the running game.
   */
  public final void setScreen(byte s) {
    if (s == 1 && !gameActive) {
      startGame();
      return;
    }
    screen = s;
    repaint();
  }

  /**
   * However the game starts, it stands in the resume slot's place: Resume then only shows it.
   */
  private void startGame() {
    gameActive = true;
    resumeLoaded = true;
    TwinKingdomValley.resumeSaveAvailable = true;
    resetState();
    screen = 1;
    processAction(0);
  }

  /** Clears the picture buffer. */
  public static void resetGame() {
    TileRenderer.clearPixels();
  }

  /** Clears the command being typed. */
  public final void resetState() {
    command.setLength(0);
    lastKey = 0;
  }

  /**
   * 0 describes and draws the current location again; 1 to 4 follow the exit with that command
   * number, if the location has one.
   */
  public final void processAction(int n) {
    try {
      SceneDecoder.readHeader();
      if (n == 0) {
        renderer.runScript(SceneDecoder.spriteOffsets[SceneDecoder.tileIndex]);
        String text = "";
        for (int i = 0; i < (SceneDecoder.valueTemp & 31); i++) {
          text += getString(SceneDecoder.sceneTiles[SceneDecoder.entryOffset + 2 + i]) + " ";
        }
        message = text;
      } else {
        message = getString(NO_EXIT_TEXT);
        for (int i = 0; i < SceneDecoder.tileCount; i++) {
          SceneDecoder.readNextPair();
          if (SceneDecoder.pairHead == n) {
            SceneDecoder.setCurrentIdx(SceneDecoder.pairSecond);
            processAction(0);
            return;
          }
        }
      }
    } catch (Exception e) {}
    repaint();
  }

  /**
   * The first word goes to the first command text that starts with it.
   */
  private void sendCommand() {
    String text = command.toString().trim();
    command.setLength(0);
    if (text.length() == 0) {
      return;
    }
    if (text.indexOf(' ') > 0) {
      text = text.substring(0, text.indexOf(' '));
    }
    for (int i = 0; i < 5; i++) {
      if (getString(COMMAND_TEXT + i).startsWith(text)) {
        processAction(i);
        return;
      }
    }
    message = getString(UNKNOWN_TEXT);
  }

  /**
   * Multi-tap: the same key again within a second steps to its next letter.
   */
  private void typeKey(int key) {
    String letters = ImageUtil.keyLetters[key == 42 ? 10 : key - 48].toUpperCase();
    if (letters.length() == 0) {
      return;
    }
    long now = System.currentTimeMillis();
    if (key == lastKey && now - lastKeyTime < 1000 && command.length() > 0) {
      tapIndex = (tapIndex + 1) % letters.length();
      command.setCharAt(command.length() - 1, letters.charAt(tapIndex));
    } else {
      tapIndex = 0;
      command.append(letters.charAt(0));
    }
    lastKey = key;
    lastKeyTime = now;
  }

  public final void paint(Graphics g) {
    if (screen != 6) {
      paintGame(g);
      return;
    }
    // Until runMenu has loaded the background, or a page its lines, this throws; the menu's next
    // repaint draws it.
    try {
      int state = MenuScreen.state;
      if (state == 0) {
        menu.drawTextPage(g);
        return;
      }
      menu.paint(g);
      switch (state) {
      case 1: menu.drawPrompt(getString(LOAD_TITLE), g); break;
      case 2: menu.drawPrompt(getString(NEW_TITLE), g); break;
      case 7: menu.drawPrompt(getString(QUIT_TITLE), g); break;
      case 4: menu.drawSaveConfirm(g); break;
      case 5: menu.drawOptionsMenu(g); break;
      case 6: menu.drawAboutText(g); break;
      }
    } catch (Exception e) {}
  }

  /**
   * The picture's middle band on top, then the text on clearColor and the command being typed.
   */
  private void paintGame(Graphics g) {
    g.drawRGB(TileRenderer.pixels, 43 * 176, 176, 0, 0, 176, 104, false);
    g.setColor(clearColor);
    g.fillRect(0, 104, 176, 104);
    g.setColor(0);
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(font);
    int y = 106;
    String text = message.trim();
    while (text.length() > 0) {
      int end = text.length();
      while (font.stringWidth(text.substring(0, end)) > 172 && text.lastIndexOf(' ', end - 1) > 0) {
        end = text.lastIndexOf(' ', end - 1);
      }
      g.drawString(text.substring(0, end), 2, y, Graphics.TOP | Graphics.LEFT);
      y += font.getHeight();
      text = text.substring(end).trim();
    }
    g.drawString("> " + command + "_", 2, 206 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Keys go to the menu while it shows. In the game, digits and * type, Clear deletes, select or #
   * sends, and a soft key goes back to the menu.
   */
  public final void keyPressed(int key) {
    if (screen == 6) {
      MenuScreen.handleKey(key);
      return;
    }
    if (screen != 1) {
      return;
    }
    if (key == -6 || key == -7) {
      setScreen((byte) 6);
      return;
    }
    if (key == -8 && command.length() > 0) {
      command.setLength(command.length() - 1);
      lastKey = 0;
    } else if (key == -5 || key == 35) {
      sendCommand();
      lastKey = 0;
    } else if ((key >= 48 && key <= 57) || key == 42) {
      typeKey(key);
    }
    repaint();
  }

  /**
   * Text n of the text table in SceneDecoder.animData: from its start to the next text's start or
   * the table's end. Bit 7 marks the start and is not part of the character.
   */
  public static String getString(int n) {
    int start = SceneDecoder.codeLengths[n];
    int end = SceneDecoder.animData.length;
    if (n + 1 < SceneDecoder.codeLengths.length && SceneDecoder.codeLengths[n + 1] > start) {
      end = SceneDecoder.codeLengths[n + 1];
    }
    StringBuffer text = new StringBuffer();
    for (int i = start; i < end; i++) {
      text.append((char) (toCode(SceneDecoder.animData[i]) & 0x7f));
    }
    return text.toString();
  }

  public static int toCode(byte b) { return b & 0xff; }

  public static int encodeByte(byte b) { return b & 0xff; }

  public static byte decodeByte(int code) { return (byte) code; }

  public static void pause(int ms, boolean flag) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {}
  }

  /**
   * Applies the backlight option in SceneDecoder.lightsOption: 0 on, 1 off.
   */
  public static void finishOptions() {
    if (SceneDecoder.lightsOption == 0) {
      ImageUtil.turnLightsOn();
    } else if (SceneDecoder.lightsOption == 1) {
      ImageUtil.turnLightsOff();
    }
  }
}
