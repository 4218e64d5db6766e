/*
 * Checks DecodeState.decode directly and the renderer through Host: each drawing test builds a
 * small script of codes, installs it as the host's GameScreen.scriptCodes, runs it from offset 0
 * and reads pixels from the 176-wide buffer. decode runs on the test's own copy of DecodeState,
 * while the renderer runs on the classes the host loaded, so the two share no statics.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DecodeState's command kinds, and TileRenderer on small scripts made here, run by the game
 * screen's own renderer in the host. The origin (0, 0) is pixel (88, 95); at the starting scale a
 * unit is 9 pixels across and 6 down.
 */
public class RendererTest {
  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  /** A move (kind 1), line (2) or fill (3) to (x, y), in colour level. */
  static int[] op(int kind, int level, boolean relative, int x, int y) {
    // Kind sits in bits 0 and 1, level minus 1 in bits 4 to 6, relative in bit 2; the data byte
    // holds x and the negated y as four-bit two's complement, with their signs in bits 7 and 3.
    int command = kind | (level - 1) << 4 | (relative ? 4 : 0) | (x < 0 ? 0x80 : 0) | (-y < 0 ? 8 : 0);
    return new int[] {command, (x & 15) << 4 | (-y & 15)};
  }

  static int[] move(int x, int y) {
    return op(1, 1, false, x, y);
  }

  /** Runs the script from its first code and returns the picture buffer. */
  static int[] run(int[]... parts) throws Exception {
    int size = 0;
    for (int[] part : parts) {
      size += part.length;
    }
    byte[] codes = new byte[size];
    int at = 0;
    for (int[] part : parts) {
      for (int code : part) {
        codes[at++] = (byte) code;
      }
    }
    Host.set("GameScreen", "scriptCodes", codes);
    Host.call(Host.get(Host.current(), "renderer"), "runScript", 0);
    return (int[]) Host.get("TileRenderer", "pixels");
  }

  static int colour(int level) throws Exception {
    return ((int[]) Host.get("TileRenderer", "palette"))[level];
  }

  /**
   * Code 0 ends a script or a called shape, as the scripts below use it.
   */
  static final int[] END = {0};

  static void assertPixels(int[] pixels, int colour, int... xy) {
    for (int i = 0; i < xy.length; i += 2) {
      // Pixel (x, y) sits at x + 176y in the buffer.
      assertEquals("pixel " + xy[i] + "," + xy[i + 1], colour, pixels[xy[i] + xy[i + 1] * 176]);
    }
  }

  static void assertDecoded(int command, int data, int mode, int phase) {
    assertEquals(true, DecodeState.decode(command, data));
    assertEquals(mode, DecodeState.mode);
    assertEquals(phase, DecodeState.phase);
  }

  @Test
  public void decodeStateTellsTheCommandKinds() {
    assertDecoded(0x00, 0, 6, 1);
    assertDecoded(0x01, 0, 0, 2);
    assertDecoded(0x11, 0, 1, 2);
    assertEquals(9, DecodeState.level);
    assertDecoded(0x71, 0, 2, 2);
    assertEquals(14, DecodeState.level);
    assertDecoded(0x32, 0, 1, 2);
    assertEquals(4, DecodeState.level);
    assertDecoded(0x03, 0, 2, 2);
    // Signed offsets: bit 3 with low nibble 0xE gives dataX 2, bit 7 with high nibble 0xF dataY -1.
    assertDecoded(0x8E, 0xFE, 1, 2);
    assertEquals(2, DecodeState.dataX);
    assertEquals(-1, DecodeState.dataY);
    assertEquals(true, DecodeState.flagBit);
    assertDecoded(0x8C, 0x5B, 3, 2);
    assertEquals(3, DecodeState.param);
    assertEquals(5, DecodeState.index);
    assertEquals(2, DecodeState.variant);
    assertEquals(4, DecodeState.count);
    assertDecoded(0x84, 0, 3, 2);
    assertEquals(2, DecodeState.param);
    assertDecoded(0x28, 0, 8, 1);
    assertEquals(2, DecodeState.index);
    assertDecoded(0xD0, 7, 9, 2);
    assertEquals(5, DecodeState.param);
    assertEquals(7, DecodeState.index);
    assertDecoded(0x10, 0, 7, 1);
    assertDecoded(0x20, 0, 4, 1);
    assertEquals(2, DecodeState.subParam);
  }

  @Test
  public void movesAndLines() throws Exception {
    // The level 3 line runs from the origin to (2, 0), pixels 88 to 106; the relative move lands
    // at (2, 1), row 101, and the relative line back one unit paints 98 to 105.
    int[] p = run(move(0, 0), op(2, 3, false, 2, 0), op(1, 1, true, 0, 1), op(2, 4, true, -1, 0),
        op(1, 2, false, 2, 2), END);
    assertPixels(p, colour(3), 88, 95, 106, 95);
    assertPixels(p, colour(4), 98, 101, 105, 101);
    assertPixels(p, colour(9), 106, 107);
    assertPixels(p, 0, 107, 95, 96, 101, 88, 101);
  }

  @Test
  public void fillsPaintOnlyEmptyPixelsInsideTheScreen() throws Exception {
    // The outline is a square two units wide around the origin; the fill at its centre stops at
    // the outline, and rows from 192 down stay empty.
    int[] p = run(move(-1, -1), op(2, 1, false, 1, -1), op(2, 1, false, 1, 1), op(2, 1, false, -1, 1),
        op(2, 1, false, -1, -1), op(3, 5, false, 0, 0), op(1, 3, false, -3, 0), END);
    assertPixels(p, colour(5), 88, 95, 96, 100);
    assertPixels(p, colour(1), 79, 95, 97, 101);
    assertPixels(p, colour(9), 50, 95, 0, 0, 175, 191);
    assertPixels(p, 0, 0, 192, 88, 207);
  }

  @Test
  public void arcsDrawQuartersOnEmptyPixels() throws Exception {
    // Arc pixels that fall on the earlier line keep its colour 1; with the data byte's low nibble
    // 0 instead of 3, only the centre is painted.
    int[] p = run(move(-1, 2), op(2, 1, false, 1, 2), move(0, 0), new int[] {0xB4, 0x23}, END);
    assertPixels(p, colour(4), 88, 95, 88, 119, 92, 102, 84, 112);
    assertPixels(p, colour(1), 84, 107, 92, 107);
    assertPixels(p, 0, 88, 100, 80, 95);
    p = run(move(0, 0), new int[] {0xB4, 0x20}, END);
    assertPixels(p, colour(4), 88, 95);
    assertPixels(p, 0, 88, 119, 84, 112);
  }

  @Test
  public void subShapesDrawAtTheirScaleAndReturn() throws Exception {
    short[] starts = (short[]) Host.get("SceneDecoder", "spriteOffsets");
    starts[5] = 11;
    int[] p = run(move(1, 0), new int[] {0x90, 5}, op(2, 2, false, 1, -1), move(-5, 0), new int[] {0xD0, 5},
        END, op(2, 3, false, 2, 0), END);
    assertPixels(p, colour(3), 98, 95, 106, 95);
    assertPixels(p, colour(2), 97, 89, 97, 92);
    assertPixels(p, 0, 107, 95, 48, 95);
  }

  @Test
  public void repeatsRunTheirBlockOnceMoreThanTheirCount() throws Exception {
    // 0x28 gives a count of 2, so the relative line runs three times: 3 times 9 pixels from 88
    // ends at 115, and 116 stays empty.
    int[] p = run(move(0, 0), new int[] {0x10}, op(2, 2, true, 1, 0), new int[] {0x28}, END);
    assertPixels(p, colour(2), 97, 95, 115, 95);
    assertPixels(p, 0, 116, 95);
  }
}
