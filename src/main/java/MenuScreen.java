/*
 * Drives the main menu. runMenu rebuilds the list of enabled entries, then loops while
 * GameScreen.screen is 6. It animates a five-row wheel when handleKey sets scrollDirection and
 * calls activateSelected when handleKey sets selectPressed. Each entry sets state to its menuItems
 * index and runs a blocking loop that repaints, sleeps and polls the volatile flags handleKey
 * writes (inputReceived, yesChosen, choiceMade) until a key, a confirm or a timeout puts state
 * back to -1. paint draws the background and, in state -1, the wheel; the public draw methods lay
 * out the sub-screens' text through drawText, and initGameState loads the data resource and seeds
 * SceneDecoder.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Every blocking loop below repaints through this, and screen switches go through its
    * setScreen.
    */
   private GameScreen game = null;
   /**
    * Set by handleKey in state -1 for keys -4, -5, 35, -10, -6 and -7; every path that puts state
    * back to -1 also clears it.
    */
   public static volatile boolean selectPressed;
   /**
    * Holds -1, 0 or 1. handleKey sets it from keys -1 and -2, and runMenu animates, moves cursor
    * by it and sets it back to 0. While it is non-zero, no row is bold and selection waits.
    */
   private static volatile byte scrollDirection;
   /**
    * First the wheel position focus+cursor wrapped once into range, then the menuItems index
    * stored at that position.
    */
   public static int selectedAction;
   /**
    * Keys -3 (true) and -4 (false) set it in states 1, 2, 4 and 7; each prompt starts it false, so
    * No is preselected.
    */
   public static volatile boolean yesChosen;
   /**
    * A confirm key sets it in states 1, 2, 4, 5 and 7, and it ends the prompt loop of that state.
    */
   public static volatile boolean choiceMade;
   /**
    * Any key sets it in states 0, 1, 2, 4, 5, 6 and 7; each loop clears it after reacting, and the
    * prompt loops use it to restart their 20-second timeout.
    */
   private static volatile boolean inputReceived = false;
   /**
    * Recounted by runMenu as 5 plus however many of entries 1, 3 and 4 are on, so it ranges from 5
    * to 8.
    */
   private static byte optionCount = 7;
   /**
    * -1 while the wheel is shown, otherwise the menuItems index of the running sub-screen;
    * handleKey picks its branch from it and paint draws the wheel only at -1.
    */
   public static volatile int state;
   /**
    * drawText always measures centring widths with this font, whatever font the Graphics currently
    * holds.
    */
   private static final Font font;
   private static final String[] menuItems;
   private static boolean[] itemEnabled;
   /**
    * Its first optionCount entries hold the enabled menuItems indices in ascending order; the
    * wheel indexes this array, not menuItems.
    */
   private static byte[] visibleItems;
   /**
    * scaleY and scaleX are per-mille factors: a coordinate is multiplied by one and divided by
    * 1000, so drawText turns y 60 into 96 and drawYesNo turns x 20 into 27.
    */
   private static int scaleY;
   private static int scaleX;
   /**
    * Current row centres, moved by the scroll animation; wheel row i uses index i+1, so indexes 0
    * and 6 are never drawn.
    */
   private static final short[] itemY;
   /**
    * Rest positions copied back into itemY after each scroll.
    */
   private static final short[] baseItemY;
   private static final int[] highlightColors;
   /**
    * Per-row text colours for the wheel; runMenu copies highlightColors[3] into the focus row on
    * entry, and rows 1 to 5 take highlightColors after every scroll.
    */
   private static final int[] itemColors;
   /**
    * Loaded by runMenu and set to null once its loop ends.
    */
   private static Image background;
   /**
    * Index into visibleItems of the top wheel row. Rows show cursor to cursor+4, each wrapped by
    * subtracting optionCount once, which is enough because optionCount is never below 5.
    */
   public static int cursor;
   /**
    * Wheel row that is selected and drawn bold; 2 makes it the middle of the five rows.
    */
   public int focus;
   /**
    * showHint and saveFailed are drawn by drawSaveConfirm at the same y, 91, each during one of
    * runSaveGame's 2-second pauses.
    */
   public static boolean showHint;
   public static boolean saveFailed;
   /**
    * Counts pages shown by runInstructions, from 0 to 7.
    */
   public int pageNumber;
   /**
    * The 13 lines of the current instructions page, filled by readLines.
    */
   public String[] lines;

   public MenuScreen(GameScreen game) {
      this.focus = 2;
      this.lines = new String[13];
      this.game = game;
   }

   private boolean isGameActive() {
      return GameScreen.gameActive;
   }

   /**
    * Blocks while GameScreen.screen equals 6; any exception ends it silently.
    */
   public final void runMenu() {
      try {
         background = ImageUtil.loadImageCrop("/sc.png", 0, 0);

         int i;
         // Cleared first so entries enabled on an earlier call, such as Save Game, do not carry
         // over.
         for(i = 0; i < itemEnabled.length; ++i) {
            itemEnabled[i] = false;
         }

         // Instructions, New Game, Options, About and Exit are always listed; Load Game needs a
         // stored game, Save Game an active one, and Resume a resume slot or an active game.
         itemEnabled[0] = true;
         itemEnabled[2] = true;
         itemEnabled[6] = true;
         itemEnabled[7] = true;
         itemEnabled[5] = true;
         if (SaveStore.hasGame()) {
            itemEnabled[1] = true;
         }

         if (this.isGameActive()) {
            itemEnabled[4] = true;
         }

         // With Resume listed, cursor 1 puts it in the focus row when Load Game is also listed
         // (visibleItems 0, 1, 2, 3…, so 1+2 gives index 3). Cursor 0 does the same when Load Game
         // is absent (0, 2, 3…, index 2).
         if (SaveStore.hasResume() || GameScreen.gameActive) {
            cursor = 1;
            itemEnabled[3] = true;
            if (!itemEnabled[1]) {
               cursor = 0;
            }
         }

         optionCount = 0;

         // Compacts the enabled indices in ascending order; optionCount ends as their number.
         for(i = 0; i < itemEnabled.length; ++i) {
            if (itemEnabled[i]) {
               visibleItems[optionCount] = (byte)i;
               ++optionCount;
            }
         }

         // Without Resume, the focus row lands on New Game. With Load Game, cursor 0 gives index
         // 2, which holds 2; without it, cursor optionCount-1 gives index optionCount+1, wrapped
         // to 1, which holds 2.
         if (!itemEnabled[3]) {
            if (!itemEnabled[1]) cursor=optionCount-1;
            else
               cursor = 0;
         }

         // With no stored settings, cursor becomes optionCount-2 (3 plus one for each optional
         // entry on), so focus+cursor equals optionCount and wraps to index 0, Instructions.
         // Example: only the five fixed entries gives cursor 3, and 2+3-5 = 0.
         if (!SaveStore.hasSettings()) {
            cursor = 3;
            if (itemEnabled[1]) {
               ++cursor;
            }

            if (itemEnabled[3]) {
               ++cursor;
            }

            if (itemEnabled[4]) {
               ++cursor;
            }
         }

         // A key flag left over from before cannot scroll or select as soon as the wheel appears.
         state = -1;
         scrollDirection = 0;
         selectPressed = false;
         // Only the focus row starts in its highlight colour.
         itemColors[3] = highlightColors[3];
         this.game.repaint();

         while(GameScreen.screen == 6) {
            if (scrollDirection != 0) {
               int step = 0;

               // Nineteen steps move the rows up to 18 px, each given 5 ms to be painted.
               do {
                  for(i = 0; i < 5; ++i) {
                     // Rows move by step units against the direction's sign: for 1 they rise by up
                     // to 18, for -1 they drop.
                     itemY[i + 1] = (short)(baseItemY[i + 1] - step * scrollDirection);
                  }

                  itemY[0] = (short)(baseItemY[0] - step * scrollDirection);
                  this.game.repaint();
                  GameScreen.pause(5, false);
                  ++step;
               } while(step < 19);

               // Rows snap back to their rest positions before cursor moves, so the new entries
               // appear in place.
               for(i = 0; i < 5; ++i) {
                  itemY[i + 1] = baseItemY[i + 1];
                  itemColors[i + 1] = highlightColors[i + 1];
               }

               // Wraps both ways: -1 at cursor 0 gives optionCount-1, and 1 at optionCount-1 gives
               // 0.
               if (scrollDirection == -1) {
                  scrollDirection = 0;
                  --cursor;
                  if (cursor < 0) {
                     cursor = optionCount - 1;
                  }
               }

               if (scrollDirection == 1) {
                  scrollDirection = 0;
                  ++cursor;
                  if (cursor >= optionCount) {
                     cursor = 0;
                  }
               }

               // The steps' last paint showed the old cursor; the settled wheel is painted now.
               this.game.repaint();
            }

            // Selection waits for any pending scroll; activateSelected blocks until its sub-screen
            // returns.
            if (selectPressed && scrollDirection == 0) {
               this.activateSelected();
               this.game.repaint();
            }
         }

         background = null;
      } catch (Exception e) {
      }

   }

   /**
    * Row i shows visibleItems[cursor+i] wrapped once. Example with optionCount 6 and cursor 5:
    * rows show indexes 5, 0, 1, 2 and 3.
    */
   private void drawMenuItems(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      int i = 0;

      try {
         while(true) {
            if (i >= 5) return;

            int optionIndex;
            if ((optionIndex = i + cursor) > optionCount - 1) {
               optionIndex -= optionCount;
            }

            g.setColor(itemColors[i + 1]);
            // Bold marks the focus row only while no scroll is running.
            if (i == this.focus && scrollDirection == 0) {
               g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            } else {
               g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            }

            // Centred on the 176 px screen width. The anchor is TOP|LEFT, so half the font height
            // is subtracted to centre the text on itemY.
            int x = (176 - g.getFont().stringWidth(menuItems[visibleItems[optionIndex]])) / 2;
            int y = itemY[i + 1] - g.getFont().getHeight() / 2;
            g.drawString(menuItems[visibleItems[optionIndex]], x, y, Graphics.TOP | Graphics.LEFT);
            ++i;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Uses the same wrapped index as the focus row in drawMenuItems, so the entry acted on is the
    * bold one. Example with optionCount 5 and cursor 4: 2+4 = 6, minus 5 gives 1, and
    * visibleItems[1] holds 2, New Game.
    */
   private final void activateSelected() throws Exception {
      selectedAction = this.focus + cursor;
      if (selectedAction > optionCount - 1) {
         selectedAction -= optionCount;
      }

      selectedAction = visibleItems[selectedAction];
      // Set before the switch, so handleKey already routes keys to the new sub-screen, including
      // in the New Game branch that sets no state itself.
      state = selectedAction;
      switch(selectedAction) {
      case 0:
         state = 0;
         this.runInstructions();
         break;
      case 1:
         state = 1;
         this.runLoadOrNewGame();
         break;
      case 2:
         // With no active game, New Game starts at once; with one, it first asks through the
         // prompt in runLoadOrNewGame.
         if (!GameScreen.gameActive) {
            GameScreen.newGameRequested = true;
            this.newGame();
         } else {
            state = 2;
            this.runLoadOrNewGame();
         }
         break;
      case 3:
         state = 3;
         this.runResume();
         break;
      case 4:
         state = 4;
         this.runSaveGame();
         break;
      case 5:
         state = 5;
         this.runOptions();
         break;
      case 6:
         state = 6;
         this.runAbout();
         break;
      case 7:
         this.quitGame();
      }

   }

   public final void paint(Graphics g) {
      // The background is drawn in every state, but the wheel only in state -1.
      drawBackground(g);
      if (state == -1) {
         this.drawMenuItems(g);
      }

   }

   public static final void drawBackground(Graphics g) {
      // Clears the 176 by 208 area with colour 0, draws background one pixel down and leaves font
      // selected.
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(background, 0, 1, Graphics.TOP | Graphics.LEFT);
      g.setFont(font);
   }

   /**
    * Loads the resume slot at most once, until newGame clears resumeLoaded.
    */
   private void runResume() {
      if (SaveStore.hasResume() && !GameScreen.resumeLoaded) {
         SaveStore.loadResume();
         GameScreen.resumeLoaded = true;
      }

      // Switches to screen 1 even when no slot was loaded.
      this.game.setScreen((byte)1);
   }

   /**
    * Clearing resumeLoaded lets the next runResume read the slot again; screen 4 follows.
    */
   private void newGame() throws Exception {
      SaveStore.deleteResume();
      GameScreen.resumeLoaded = false;
      this.game.setScreen((byte)4);
   }

   /**
    * Runs in state 1 (Load Game) or state 2 (New Game over an active game). With no active game
    * only a load runs, with no prompt; with an active game, a yes/no prompt guards both.
    */
   private void runLoadOrNewGame() {
      if (!GameScreen.gameActive) {
         try {
            if (state == 1) {
               SaveStore.runAction(1);
               this.game.setScreen((byte)1);
            }
         } catch (Exception e) {
            // A save that fails to load leaves the menu shown.
            selectPressed = false;
            state = -1;
         }

      } else {
         // Left false while the prompt runs; set again only around a confirmed load or new game.
         GameScreen.newGameRequested = false;
         long endTime = System.currentTimeMillis() + 20000L;
         yesChosen = false;
         choiceMade = false;

         while(true) {
            long loopStart = System.currentTimeMillis();
            this.game.repaint();
            long workMs = loopStart - System.currentTimeMillis();
            // Leaves on timeout when no key came. After a key, a confirm ends the prompt, and any
            // other key (such as -3 or -4 changing yesChosen) restarts the 20 seconds. Example: a
            // toggle at 15 s moves the deadline to 35 s after entry.
            if (System.currentTimeMillis() > endTime || inputReceived) {
               if (!inputReceived) {
                  selectPressed = false;
                  state = -1;
                  inputReceived = false;
                  return;
               }

               if (choiceMade) {
                  if (yesChosen) {
                     try {
                        // When loading over a running game, action 1 runs and screen 1 is set. If
                        // gameActive still holds, the step count, clear colour, message and game
                        // state are reset and action 0 is processed, with newGameRequested true
                        // only for that span.
                        if (state == 1) {
                           SaveStore.runAction(1);
                           this.game.setScreen((byte)1);
                           if (GameScreen.gameActive) {
                              GameScreen.newGameRequested = true;
                              SceneDecoder.stepCount = 0;
                              GameScreen.clearColor = 16777215;
                              this.game.message = "";
                              GameScreen.resetGame();
                              this.game.resetState();
                              this.game.processAction(0);
                              GameScreen.newGameRequested = false;
                           }
                        }

                        if (state == 2) {
                           GameScreen.newGameRequested = true;
                           this.newGame();
                        }
                     } catch (Exception e) {
                     }
                  }

                  selectPressed = false;
                  state = -1;
                  inputReceived = false;
                  return;
               }

               inputReceived = false;
               endTime = System.currentTimeMillis() + 20000L;
            } else {
               // workMs is loopStart minus the current time, so it is never positive and each
               // pause lasts at least 5 ms.
               if (workMs < 5L) {
                  try {
                     Thread.sleep(5L - workMs);
                  } catch (InterruptedException e) {
                  }
               }
            }
         }
      }
   }

   /**
    * Title, strings 108 and 109, then the yes/no row captioned by string 110. The y values are
    * unscaled and drawText scales them, so 21 becomes 33.
    */
   public final void drawPrompt(String title, Graphics g) {
      g.setFont(font);
      drawText(title, -1, 21, 0, g);
      drawText(GameScreen.getString(108), -1, 41, 0, g);
      drawText(GameScreen.getString(109), -1, 51, 0, g);
      drawYesNo(GameScreen.getString(110), 20, 71, 0, g);
   }

   public final void drawSaveConfirm(Graphics g) {
      // Strings 111 to 113 and the same yes/no row as drawPrompt.
      drawText(GameScreen.getString(111), -1, 21, 0, g);
      drawText(GameScreen.getString(112), -1, 41, 0, g);
      drawText(GameScreen.getString(113), -1, 51, 0, g);
      drawYesNo(GameScreen.getString(110), 20, 71, 0, g);
      if (showHint) {
         // The bold font draws the text, but drawText still centres it using font's width.
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
         drawText(GameScreen.getString(114), -1, 91, 0, g);
      }

      if (saveFailed) {
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
         drawText("SAVE FAILED.", -1, 91, 0, g);
      }

   }

   /**
    * x is scaled here because drawText scales only y. Example: x 20 and topY 71 give xL 27, box
    * top 113-2 = 111 and box height 12*1600/1000 = 19; the words go to y 72, scaled to 115.
    */
   private void drawYesNo(String caption, int x, int topY, int color, Graphics g) {
      String yes = "Yes";
      String no = "No";
      int captionWidth = font.stringWidth(caption);
      int yesWidth = font.stringWidth(yes);
      int noWidth = font.stringWidth(no);
      int xL = x * scaleX / 1000;
      int xYES = xL + captionWidth + 5;
      int xNO = xYES + yesWidth + 5;
      drawText(caption, xL, topY + 1, color, g);
      // Colour -16777216 fills the box under the chosen word and also draws the unchosen word; the
      // chosen word is drawn in -1.
      g.setColor(-16777216);
      if (yesChosen) {
         g.fillRect(xYES - 2, topY * scaleY / 1000 - 2, yesWidth + 3, 12 * scaleY / 1000);
         drawText(yes, xYES, topY + 1, -1, g);
         drawText(no, xNO, topY + 1, -16777216, g);
      } else {
         g.fillRect(xNO - 2, topY * scaleY / 1000 - 2, noWidth + 3, 12 * scaleY / 1000);
         drawText(yes, xYES, topY + 1, -16777216, g);
         drawText(no, xNO, topY + 1, -1, g);
      }
   }

   /**
    * Yes runs action 2. On success, string 114 shows for 2 seconds and screen 1 follows; on
    * failure, the menu stays. No or 20 seconds without a key returns to the wheel.
    */
   private void runSaveGame() {
      showHint = false;
      state = 4;
      long endTime = System.currentTimeMillis() + 20000L;
      yesChosen = false;
      choiceMade = false;

      while (true) {
         long loopStart = System.currentTimeMillis();
         this.game.repaint();
         long workMs = loopStart - System.currentTimeMillis();
         // Same timeout and key handling as the prompt in runLoadOrNewGame.
         if (System.currentTimeMillis() > endTime || inputReceived) {
            if (!inputReceived) {
               selectPressed = false;
               state = -1;
               inputReceived = false;
               return;
            }

            if (choiceMade) {
              if (yesChosen) {
                 try {
                    SaveStore.runAction(2);
                    showHint = true;
                    this.game.repaint();
                    // The hint stays up for 2 seconds before the switch to screen 1.
                    GameScreen.pause(2000, false);
                    showHint = false;

                    this.game.setScreen((byte)1);
                    this.game.repaint();
                 } catch (Exception e) {
                    // The same 2-second pause says the game was not saved; the menu stays.
                    saveFailed = true;
                    this.game.repaint();
                    GameScreen.pause(2000, false);
                    saveFailed = false;
                 }
              }

              selectPressed = false;
              state = -1;
              inputReceived = false;
              return;
            }

            inputReceived = false;
            endTime = System.currentTimeMillis() + 20000L;
         } else {
            if (workMs < 5L) {
               try {
                  Thread.sleep(5L - workMs);
               } catch (InterruptedException e) {
               }
            }
         }
      }
   }

   /**
    * With no active game, Exit calls notifyDestroyed at once. With one, Yes deletes the resume
    * slot, waits 500 ms and then calls it, while No or the timeout returns to the wheel.
    */
   private void quitGame() {
      if (!GameScreen.gameActive) {
         TwinKingdomValley.getApp().notifyDestroyed();
         selectPressed = false;
         state = -1;
         return;
      }

      state = 7;
      long endTime = System.currentTimeMillis() + 20000L;
      yesChosen = false;
      choiceMade = false;

      while (true) {
         long loopStart = System.currentTimeMillis();
         this.game.repaint();
         long workMs = loopStart - System.currentTimeMillis();
         if (System.currentTimeMillis() > endTime || inputReceived) {
            if (!inputReceived) {
               selectPressed = false;
               state = -1;
               inputReceived = false;
               return;
            }

            if (choiceMade) {
               if (yesChosen) {
                 SaveStore.deleteResume();
                 GameScreen.pause(500, false);
                 TwinKingdomValley.getApp().notifyDestroyed();
              }

              selectPressed = false;
              state = -1;
              inputReceived = false;
              return;
            }

            inputReceived = false;
            endTime = System.currentTimeMillis() + 20000L;
         } else {
            if (workMs < 5L) {
               try {
                  Thread.sleep(5L - workMs);
               } catch (InterruptedException e) {
               }
            }
         }
      }
   }

   /**
    * Keys -1 and -2 move SceneDecoder.lightsOption between 0 and 1. A confirm key runs action 3 and
    * then finishOptions; a timeout leaves without either.
    */
   private void runOptions() {
      state = 5;
      long endTime = System.currentTimeMillis() + 20000L;
      choiceMade = false;

      while (true) {
         long loopStart = System.currentTimeMillis();
         this.game.repaint();
         long workMs = loopStart - System.currentTimeMillis();
         if (System.currentTimeMillis() > endTime || inputReceived) {
            // A timeout keeps whatever lightsOption handleKey already set, and runs no save
            // action.
            if (!inputReceived) {
               selectPressed = false;
               state = -1;
               inputReceived = false;
               this.game.repaint();
               return;
            }

            if (choiceMade) {
               try {
                  // A failing action 3 is ignored, and finishOptions runs anyway.
                  SaveStore.runAction(3);
               } catch (Exception e) {
               }

               GameScreen.finishOptions();
               selectPressed = false;
               state = -1;
               inputReceived = false;
               this.game.repaint();
               return;
            }

            endTime = System.currentTimeMillis() + 20000L;
            inputReceived = false;
         } else {
            if (workMs < 5L) {
               try {
                  Thread.sleep(5L - workMs);
               } catch (InterruptedException e) {
               }
            }
         }
      }
   }

   public final void drawOptionsMenu(Graphics g) {
      // Both choices are drawn at y 60 and 80, then the one matching lightsOption is boxed and
      // redrawn in -1.
      String[] opts = new String[]{GameScreen.getString(115), GameScreen.getString(116)};
      drawText(GameScreen.getString(117), -1, 20, 0, g);
      drawText(GameScreen.getString(118), -1, 40, 0, g);
      drawText(opts[0], -1, 60, 0, g);
      drawText(opts[1], -1, 80, 0, g);
      switch(SceneDecoder.lightsOption) {
      case 0: {
         int y = 60 * scaleY / 1000;
         // The fill takes the colour left by the last drawText call, 0, and its x is drawText's
         // centred x minus 2.
         g.fillRect((176 - font.stringWidth(opts[0])) / 2 - 2, y - 2, font.stringWidth(opts[0]) + 3, 12 * scaleY / 1000);
         drawText(opts[0], -1, 60, -1, g);
         return;
      }
      case 1: {
         int y = 80 * scaleY / 1000;
         g.fillRect((176 - font.stringWidth(opts[1])) / 2 - 2, y - 2, font.stringWidth(opts[1]) + 3, 12 * scaleY / 1000);
         drawText(opts[1], -1, 80, -1, g);
      }
      }

   }

   /**
    * Each key shows the next 13-line page of /2.bin. The eighth key, after pages 0 to 7, closes
    * the stream and returns to the wheel, and there is no timeout.
    */
   private void runInstructions() {
      try {
         InputStream stream = this.getClass().getResourceAsStream("/2.bin");
         this.readLines(stream);
         state = 0;
         this.pageNumber = 0;

         while(true) {
            long loopStart = System.currentTimeMillis();
            this.game.repaint();
            long workMs = loopStart - System.currentTimeMillis();
            if (inputReceived) {
               inputReceived = false;
               ++this.pageNumber;
               if (this.pageNumber == 8) {
                  selectPressed = false;
                  state = -1;
                  stream.close();
                  return;
               }

               this.readLines(stream);
            } else if (workMs < 5L) {
               try {
                  Thread.sleep(5L - workMs);
               } catch (InterruptedException e) {
               }
            }
         }
      } catch (Exception e) {
      }

   }

   // Reads 13 lines, each terminated by a carriage return (13).
   private final void readLines(InputStream stream) throws Exception {
      // Each byte becomes the char with the same value. The 13 is dropped, so a byte after it,
      // such as a line feed, starts the next line.
      for(int line = 0; line < 13; ++line) {
         int done = 0;
         String text = "";

         do {
            int ch;
            if ((ch = stream.read()) == 13) {
               done = 1;
            } else {
               text = text + (char)ch;
            }
         } while (done == 0);

         this.lines[line] = text;
      }

   }

   public final void drawTextPage(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setFont(font);
      drawText(this.lines[0], -1, 2, 16711935, g);

      for(int line = 1; line < 12; ++line) {
         drawText(this.lines[line], -1, -5 + 10 * line, 16777215, g);
      }

      drawText(this.lines[12], -1, 118, 255, g);
   }

   public static void initGameState() {
      try {
         // A String's class supplies getResourceAsStream in this static method; the leading slash
         // makes the path absolute, so the choice of class does not matter.
         InputStream stream = "".getClass().getResourceAsStream("/1_176x208.bin");
         SaveStore.loadData(stream);
      } catch (Exception e) {
      }
      // These fixed values are set after the load, even when it failed, so they win over anything
      // the load gave the same fields.
      SceneDecoder.tileMap[49] = 254;
      SceneDecoder.tileMap[2] = 254;
      SceneDecoder.tileMap[3] = 254;
      SceneDecoder.tileMap[4] = 254;
      SceneDecoder.tileMap[5] = 254;
      SceneDecoder.tileMap[7] = 254;
      SceneDecoder.tileMap[6] = 218;
      SceneDecoder.tileMap[15] = 0;
      SceneDecoder.tileMap[0] = 254;
      SceneDecoder.tileCount = 170;
      SceneDecoder.valueTemp = 2;
      SceneDecoder.widthTemp = 0;
      SceneDecoder.scoreValue = 128;
      SceneDecoder.bitCount = 128;
      SceneDecoder.blockIndex = 128;
      SceneDecoder.byteOffset = 128;
      SceneDecoder.blockSize = 0;
      SceneDecoder.readCursor = 0;
      SceneDecoder.writeCursor = 0;
      SceneDecoder.bufferLength = 0;
      SceneDecoder.depthIndex = 128;
      SceneDecoder.edgeCount = 2;
      SceneDecoder.setCurrentIdx(1);
      SceneDecoder.ptsC[0] = 1;
      SceneDecoder.gapSize = 0;
      SceneDecoder.xPosition = 0;
      SceneDecoder.yPosition = 0;
      SceneDecoder.animCount = 0;
      SceneDecoder.colorIndex = 0;
      SceneDecoder.rateValue = 0;
      SceneDecoder.bitPosition = 0;
      SceneDecoder.lengthTemp = 0;
      SceneDecoder.tileIndex = 0;

   }

   /**
    * Returns to the wheel after any key or 7 seconds; keys do not extend the time.
    */
   private void runAbout() {
      state = 6;
      long endTime = System.currentTimeMillis() + 7000L;

      while (true) {
         long loopStart = System.currentTimeMillis();
         this.game.repaint();
         long workMs = loopStart - System.currentTimeMillis();
         if (System.currentTimeMillis() <= endTime && !inputReceived) {
            if (workMs < 5L) {
               try {
                  Thread.sleep(5L - workMs);
               } catch (InterruptedException e) {
               }
            }
         } else {
            selectPressed = false;
            state = -1;
            inputReceived = false;
            return;
         }
      }
   }

   public final void drawAboutText(Graphics g) {
      // Strings 119 to 125, centred, at unscaled y 20 to 98.
      drawText(GameScreen.getString(119), -1, 20, 0, g);
      drawText(GameScreen.getString(120), -1, 35, 0, g);
      drawText(GameScreen.getString(121), -1, 45, 0, g);
      drawText(GameScreen.getString(122), -1, 61, 0, g);
      drawText(GameScreen.getString(123), -1, 71, 0, g);
      drawText(GameScreen.getString(124), -1, 88, 0, g);
      drawText(GameScreen.getString(125), -1, 98, 0, g);
   }

   // An x of -1 centres the text horizontally.
   private static void drawText(String text, int x, int y, int color, Graphics g) {
      // Only y is scaled; callers scale x themselves, as drawYesNo does. Example: y 41 becomes 65.
      int dy = y * scaleY / 1000;
      if (x == -1) {
         x = (176 - font.stringWidth(text)) / 2;
      }

      g.setColor(color);
      g.drawString(text, x, dy, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Routes one key code by state. On the wheel, -1 and -2 scroll and -4, -5, 35, -10, -6 and -7
    * select. In states 0 and 6 any key counts. In the prompts, -3 means Yes, -4 means No and -5,
    * 35, -10, -6 and -7 confirm. In state 5, -1 and -2 step lightsOption. State 3 and unknown
    * states ignore keys.
    */
   public static void handleKey(int key) {
      switch(state) {
      case -1:
         if (key == -1) {
            scrollDirection = -1;
         }

         if (key == -2) {
            scrollDirection = 1;
         }

         if (key != -4 && key != -5 && key != 35 && key != -10 && key != -6 && key != -7) {
            return;
         }

         selectPressed = true;
         return;
      case 0:
      case 6:
         inputReceived = true;
         return;
      case 1:
      case 2:
      case 4:
      case 7:
         inputReceived = true;
         if (key == -4) {
            yesChosen = false;
         }

         if (key == -3) {
            yesChosen = true;
         }

         if (key != -5 && key != 35 && key != -10 && key != -6 && key != -7) {
            return;
         }

         choiceMade = true;
         return;
      case 5:
         inputReceived = true;
         if (key == -1) {
            --SceneDecoder.lightsOption;
         }

         if (key == -2) {
            ++SceneDecoder.lightsOption;
         }

         // Wraps within 0 and 1: -1 at 0 gives -1, which becomes 1, and -2 at 1 gives 2, which
         // becomes 0.
         if (SceneDecoder.lightsOption < 0) {
            SceneDecoder.lightsOption = 1;
         }

         if (SceneDecoder.lightsOption > 1) {
            SceneDecoder.lightsOption = 0;
         }

         if (key == -5 || key == 35 || key == -10 || key == -6 || key == -7) {
            choiceMade = true;
         }
         return;
      default:
         return;
      }

   }

   static {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      menuItems = new String[]{
         "Instructions",
         "Load Game",
         "New Game",
         "Resume",
         "Save Game",
         "Options",
         "About",
         "Exit"
      };
      // Sized from menuItems so the flags and the visible list always cover every entry.
      itemEnabled = new boolean[menuItems.length];
      visibleItems = new byte[menuItems.length];
      scaleY = 1600;
      scaleX = 1375;
      // itemY and baseItemY start equal, with rows 28 or 29 units apart.
      itemY = new short[]{16, 45, 74, 102, 131, 160, 189};
      baseItemY = new short[]{16, 45, 74, 102, 131, 160, 189};
      highlightColors = new int[]{16777215, 12303291, 7829367, 238, 7829367, 12303291, 16777215};
      itemColors = new int[]{16777215, 13421772, 8947848, 4473924, 8947848, 13421772, 16777215};
      background = null;
      cursor = 0;
      showHint = false;
   }

}
