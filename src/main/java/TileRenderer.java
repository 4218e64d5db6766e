/**
 * Draws a picture into the shared pixels buffer, 176 pixels wide, by interpreting the codes in
 * GameScreen.scriptCodes. runScript passes each code and the one after it to DecodeState.decode,
 * which sets a mode and operands; these move a pen, draw straight lines, draw quarter arcs through
 * plotStroke, flood fill, call a sub-shape found through SceneDecoder.spriteOffsets, or repeat a
 * block, with calls and repeats sharing one local stack. Pen positions pass through scaleX and
 * scaleY at the current scaleShift and are offset by an origin that starts at 88, 95 and moves
 * with each call. A pixel value of 0 marks an empty pixel: arcs and fills paint only empty pixels,
 * while lines overwrite. The game screen is asked to repaint during long fills, after every fourth
 * fill, and when the script ends.
 */
public final class TileRenderer {

  private GameScreen gameCanvas = null;
  /**
   * Holds 208 rows, but drawing limits rows to 0–191; clearPixels zeroes all 208.
   */
  public static int[] pixels = new int[176 * 208];
  
  /**
   * Indexed by DecodeState.level. Colour 0 is 0x000000, the same value as an empty pixel, so
   * anything painted with it still counts as empty to fillAt and plotStroke.
   */
  public static int[] palette = new int[] {
  	0x000000, 0x004800, 0x6A4933, 0x228B22, 0x0E187C,
  	0xEDDD81, 0xFF80FF, 0x87CEEB, 0x2F3526, 0xA9A9A9,
  	0x5C5C5C, 0xFFD700, 0xC7A223, 0xB9A2DF, 0xEB453D
  };
  
	/**
	 * Each runScript run starts with scaleShift set from this value.
	 */
	public int lastScaleShift = -3;
	/**
	 * A sub-shape call goes ahead only if the new shift is below reducePixels minus this. With the
	 * default reducePixels of 4, the new shift must be below 2.
	 */
	private static int minSegment = 2;
  
  /**
   * Counts pixels painted by fills across calls. When it passes 10000 it resets and triggers a
   * repaint, so long fills show progress.
   */
  public int fillCounter;
	/**
	 * Counts mode-2 fills so that every fourth one triggers a repaint.
	 */
	public int stepCounter;
	public int scaleShift = -3;
  
  public TileRenderer(GameScreen canvas) {
    gameCanvas = canvas;
  }

  /**
   * Runs until a return code finds fewer than six stack entries. scriptPos indexes
   * GameScreen.scriptCodes.
   */
  public final void runScript(int scriptPos) {
    stepCounter = 0;
    clearPixels();

    int stacksize = 100;
    int[] stack = new int[stacksize];
    int sp = 0;

    int x = 0;
    int y = 0;

    int lx = 88;
    int ly = 95;

    scaleShift = lastScaleShift;

    int repeatCount = 0;

    int tempScaleShift, tempPos;
    int nx, ny;

    int linex, liney;
    int rectx = 0;
    int recty = 0;

    int reducePixels = 4;

    int op, nextop;

    while (true) {
      op = GameScreen.toCode(GameScreen.scriptCodes[scriptPos]);

      // On the last code there is no following code, so 0 is passed as the lookahead.
      nextop = 0;
      if (scriptPos < GameScreen.scriptCodes.length - 1)
        nextop = GameScreen.toCode(GameScreen.scriptCodes[scriptPos + 1]);

      // On failure a message is printed, but the loop still acts on whatever DecodeState now
      // holds.
      if (!DecodeState.decode(op, nextop)) {
				System.out.println("Bad data: can't interpret");
      }

      // phase is the number of codes the decoded instruction used.
      scriptPos += DecodeState.phase;

      switch (DecodeState.mode) {
      case 0:
        // When flagBit is set the move is relative to the pen. dataY feeds x and dataX feeds y.
        if (DecodeState.flagBit) {
          x = x + DecodeState.dataY;
          y = y + DecodeState.dataX;
        } else {
          x = DecodeState.dataY;
          y = DecodeState.dataX;
        }
        // rectx and recty hold the scaled pen position relative to the origin lx, ly.
        rectx = scaleX(x);
        recty = scaleY(y);
        break;

      case 1:
        if (DecodeState.flagBit) {
          nx = x + DecodeState.dataY;
          ny = y + DecodeState.dataX;
        } else {
          nx = DecodeState.dataY;
          ny = DecodeState.dataX;
        }
        linex = scaleX(nx);
        liney = scaleY(ny);
        // Draws from the previous pen position to the new one, then the pen moves there.
        drawLine(rectx + lx, recty + ly, linex + lx, liney + ly, DecodeState.level);
        x = nx;
        y = ny;
        rectx = linex;
        recty = liney;
        break;

      case 2:
        if (DecodeState.flagBit) {
          x = x + DecodeState.dataY;
          y = y + DecodeState.dataX;
        } else {
          x = DecodeState.dataY;
          y = DecodeState.dataX;
        }
        rectx = scaleX(x);
        recty = scaleY(y);
        stepCounter = stepCounter + 1;
        fillAt(rectx + lx, recty + ly, DecodeState.level);
        if (stepCounter == 4) {
          repaint();
          stepCounter = 0;
        }
        break;

      case 9:
        // Call a sub-shape at a smaller scale, saving the current state
        tempScaleShift = scaleShift + DecodeState.param;

        if (sp < stacksize) {
          if (tempScaleShift < reducePixels - minSegment) {
            stack[sp++] = scriptPos;
            stack[sp++] = scaleShift;
            stack[sp++] = lx;
            stack[sp++] = ly;
            stack[sp++] = x;
            stack[sp++] = y;
            tempPos = SceneDecoder.spriteOffsets[DecodeState.index];
            scaleShift += DecodeState.param;
            lx += rectx;
            ly += recty;
            scriptPos = tempPos;
            x = 0;
            y = 0;
            rectx = 0;
            recty = 0;
          }
        }
        break;

      case 4:
        // Raising this allows deeper, smaller sub-shape calls in case 9.
        reducePixels = DecodeState.subParam;
        break;

      case 6:
        // Return from a sub-shape, or finish when nothing is left on the stack
        if (sp >= 6) {
          sp = sp - 1;
          y = stack[sp];
          sp = sp - 1;
          x = stack[sp];
          sp = sp - 1;
          ly = stack[sp];
          sp = sp - 1;
          lx = stack[sp];
          sp = sp - 1;
          scaleShift = stack[sp];
          sp = sp - 1;
          scriptPos = stack[sp];
          // Recomputes the pen at the restored scale.
          rectx = scaleX(x);
          recty = scaleY(y);
        } else {
          repaint();
          return;
        }
        break;

      case 7:
        // Start of a repeated block
        stack[sp++] = repeatCount;
        stack[sp++] = scriptPos;
        repeatCount = 0;
        break;

      case 8:
        // End of a repeated block: jump back or leave it
        if (repeatCount++ < DecodeState.index) {
          scriptPos = stack[sp - 1];
        } else {
          sp = sp - 1;
          sp = sp - 1;
          // Pops both saved entries and restores the outer block's counter.
          repeatCount = stack[sp];
        }
        break;

      case 3:
        // param chooses the horizontal stretch; 0 uses the half-height variant.
        switch (DecodeState.param) {
        case 0:
          drawSegmentsHalf(rectx + lx, recty + ly, DecodeState.index, DecodeState.level, DecodeState.variant, DecodeState.count, 1);
          break;
        case 1:
          drawSegments(rectx + lx, recty + ly, DecodeState.index, DecodeState.level, DecodeState.variant, DecodeState.count, 2);
          break;
        case 2:
          drawSegments(rectx + lx, recty + ly, DecodeState.index, DecodeState.level, DecodeState.variant, DecodeState.count, 1);
          break;
        default:
          drawSegments(rectx + lx, recty + ly, DecodeState.index, DecodeState.level, DecodeState.variant, DecodeState.count, 0);
        }
        break;
        
      }
    }
  }

  /**
   * Multiplies by 9/8 at shift 0, for example x = 8 gives 72 >> 3 = 9. At shift -3 the result is
   * simply x * 9.
   */
  private int scaleX(int x) {
    return (x * 9) >> (3 + scaleShift);
  }

  /**
   * Doubles or halves per shift step, then takes 3/4 with integer division. For example y = 8
   * gives 6 at shift 0 and 48 at shift -3.
   */
  private int scaleY(int y) {
    if (scaleShift > 0) {
      y >>= scaleShift;
    } else if (scaleShift < 0) {
      y <<= -scaleShift;
    }
    return (3 * y) / 4;
  }

  /**
   * segScale is the radius and segX is its horizontal size, 3/16 of the radius shifted left by
   * mode, with +6 for rounding. Scale 16 at shift 0 with mode 1 gives a radius of 12 and a segX of
   * 78 / 16 = 4. The start is moved one radius away so that plotStroke's first pixel lands back on
   * the pen; each segment then turns one quarter around that centre, and four segments close the
   * ellipse.
   */
  private void drawSegments(int x, int y, int scale, int colour, int direction, int segments, int mode) {
    int segScale = scaleY(scale);
    int segX = (3 * (segScale << mode) + 6) / 16;
  
    switch (direction) {
    case 0: y += segScale; break;
    case 1: x -= segX; break;
    case 2: y -= segScale; break;
    case 3: x += segX; break;
    }

    while (segments > 0)
    {
      plotStroke(x, y, segScale, direction, 0, mode, colour);
      // + binds tighter than &, so direction wraps from 3 back to 0.
      direction = direction + 1 & 0x3;
      segments--;
    }
  }

  private void drawSegmentsHalf(int x, int y, int scale, int colour, int direction, int segments, int mode) {
    // Doubles the radius, but passes mode as the vertical shift, so mode 1 halves the height
    // again. The start offset is segScale / 2 to match.
    int segScale = scaleY(scale + scale);
    int segX = (3 * (segScale << 2) + 6) / 16;
  
    switch (direction) {
    case 0: y += segScale / 2; break;
    case 1: x -= segX; break;
    case 2: y -= segScale / 2; break;
    case 3: x += segX; break;
    }

    while (segments > 0)
    {
      plotStroke(x, y, segScale, direction, mode, 2, colour);
      direction = direction + 1 & 0x3;
      segments--;
    }
  }

  /**
   * Outside rows 0–191 or columns 0–175, or on a painted pixel, nothing is filled.
   */
  private void fillAt(int x, int y, int colour) {
    if ((x < 0) || (x >= 176) || (y < 0) || (y >= 192)) {
      return;
    }

    if (pixels[x + y * 176] == 0) {
      fillSpan(x, y, colour);
    }
  }

  // Scanline flood fill of the empty pixels around the given point
  private void fillSpan(int x, int y, int colour) {
    int firstPixel = x;

    // The seed is painted before any test; callers seed only on empty pixels.
    do
    {
      pixels[x + y * 176] = palette[colour];
      x++;
      fillCounter++;

      if (fillCounter > 10000) {
        fillCounter = 0;
        repaint();
      }
    }
    while ((x < 176) && (pixels[x + y * 176] == 0));

    // firstPixel and lastPixel bound the filled span. The left scan extends firstPixel.
    int lastPixel = x - 1;
    x = firstPixel - 1;

    while ((x >= 0) && (pixels[x + y * 176] == 0)) {
      pixels[x + y * 176] = palette[colour];
      firstPixel = x;
      x--;
      fillCounter++;

      if (fillCounter > 10000) {
        fillCounter = 0;
        repaint();
      }
    }

    // Rows run 0 to 191. When both neighbour rows exist, the first loop skips the per-pixel row
    // checks.
    boolean validUpper = y > 0;
    boolean validLower = y < 191;

    if ((validUpper) && (validLower)) {
      // Recursion can fill later columns of a neighbour row first, and the empty test then stops
      // them from being filled again. Recursion depth grows with the size of the region.
      for (int xx = firstPixel; xx <= lastPixel; xx++) {
        if (pixels[xx + (y - 1) * 176] == 0) {
          fillSpan(xx, y - 1, colour);
        }
        if (pixels[xx + (y + 1) * 176] == 0)
          fillSpan(xx, y + 1, colour);
      }
    }
    else {
      for (int xx = firstPixel; xx <= lastPixel; xx++) {
        if ((validUpper) && (pixels[xx + (y - 1) * 176] == 0)) {
          fillSpan(xx, y - 1, colour);
        }
        if ((validLower) && (pixels[xx + (y + 1) * 176] == 0))
          fillSpan(xx, y + 1, colour);
      }
    }
  }

  /**
   * Plots a quarter arc of radius scale. Each step raises arcY or arcX, and the loop ends once
   * arcY reaches 0. Horizontal offsets are shifted up by xShift and scaled by 3/16, and vertical
   * ones are shifted down by yShift.
   */
  private static void plotStroke(int startx, int starty, int scale, int direction, int yShift, int xShift, int colour) {
    int arcX = 0;
    int arcY = -scale;
    int x = startx;
    int y = starty;
    
    // Places the first pixel at the start of the arc, one radius from the centre.
    switch (direction) {
    case 0: y -= scale >> yShift; break;
    case 1: x += ((scale << xShift) * 3 + 6) / 16; break;
    case 2: y += scale >> yShift; break;
    case 3: x -= ((scale << xShift) * 3 + 6) / 16; break;
    }

    if ((x >= 0) && (x < 176) && (y >= 0) && (y < 192) && (pixels[x + y * 176] == 0)) {
      pixels[x + y * 176] = palette[colour];
    }
    int e = 0;

    // Step along a quarter curve, taking the move with the smallest error
    while (arcY != 0)
    {
      // stepX and stepY are how much arcX² and arcY² grow with one step, so e tracks arcX² + arcY²
      // minus scale², and the move that keeps it closest to 0 is taken.
      int stepX = 1 + arcX * 2;
      int stepY = 1 + arcY * 2;
      int stepXY = stepX + stepY;
      int errX = e + stepX;
      int errY = e + stepY;
      int errXY = e + stepXY;
      if (Math.abs(errY) < Math.abs(errX))
        if (Math.abs(errY) < Math.abs(errXY)) {
          arcY++;
          e = errY;
        } else {
          arcY++;
          arcX++;
          e = errXY;
        }
      else if (Math.abs(errX) < Math.abs(errXY)) {
        arcX++;
        e = errX;
      } else {
        arcY++;
        arcX++;
        e = errXY;
      }

      int x0 = startx;
      int y0 = starty;

      // Each direction turns (arcX, arcY) by a further quarter, mapping the same arc onto the next
      // quadrant.
      switch (direction)
      {
      case 0: x0 += (arcX << xShift) * 3 / 16; y0 += arcY >> yShift; break;
      case 1: x0 -= (arcY << xShift) * 3 / 16; y0 += arcX >> yShift; break;
      case 2: x0 -= (arcX << xShift) * 3 / 16; y0 -= arcY >> yShift; break;
      case 3: x0 += (arcY << xShift) * 3 / 16; y0 -= arcX >> yShift; break;
      }

      if ((x0 >= 0) && (x0 < 176) && (y0 >= 0) && (y0 < 192) && (pixels[x0 + y0 * 176] == 0))
        pixels[x0 + y0 * 176] = palette[colour];
    }
  }

  // Bresenham line, drawn over any pixel inside the screen
  private static void drawLine(int x0, int y0, int x1, int y1, int colour) {
    // Endpoints may lie off screen; the whole line is still traced, but only pixels inside the
    // screen are written.
    int dy = y1 - y0;
    int dx = x1 - x0;
    int stepY;
    if (dy < 0) {
      dy = -dy;
      stepY = -1;
    } else {
      stepY = 1;
    }
    int stepX;
    if (dx < 0) {
      dx = -dx;
      stepX = -1;
    } else {
      stepX = 1;
    }
    int dy2 = dy << 1;
    int dx2 = dx << 1;

    if ((x0 >= 0) && (x0 < 176) && (y0 >= 0) && (y0 < 192)) {
      pixels[x0 + y0 * 176] = palette[colour];
    }

    // Steps along x when the line is wider than tall, otherwise along y. A line with equal start
    // and end plots one pixel.
    if (dx2 > dy2)
    {
      int error = dy2 - (dx2 >> 1);
      while (x0 != x1) {
        if (error >= 0) {
          y0 += stepY;
          error -= dx2;
        }

        x0 += stepX;
        error += dy2;
        if ((x0 >= 0) && (x0 < 176) && (y0 >= 0) && (y0 < 192)) {
          pixels[x0 + y0 * 176] = palette[colour];
        }
      }
      return;
    }

    int error = dx2 - (dy2 >> 1);
    while (y0 != y1) {
      if (error >= 0) {
        x0 += stepX;
        error -= dy2;
      }

      y0 += stepY;
      error += dx2;
      if ((x0 >= 0) && (x0 < 176) && (y0 >= 0) && (y0 < 192)) {
        pixels[x0 + y0 * 176] = palette[colour];
      }
    }
  }

  private void repaint() {
    gameCanvas.repaint();
  }

	/**
	 * Marks every pixel, all 208 rows, as empty. runScript calls this first, so each script draws
	 * on a blank buffer.
	 */
	public static void clearPixels() {
		int total = 176 * 208;
		try {
			for (int idx = 0; idx < total; idx++)
				pixels[idx] = 0;
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}
}
