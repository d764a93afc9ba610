/*
 * Runs the game's menu screens as a static state machine: handleInput acts on the first key it
 * finds each call and updates the selection, navigation and banner fields, and paint draws the
 * panel chosen by screen and, on screen 0, by menuState. Layout routines write the shared geometry
 * fields (itemCount, itemHeight, panelX, panelY, panelW, panelHeight, listTop), which the paint
 * routines then read. Forward moves push the current state and row onto two parallel 20-slot
 * stacks, and back moves pop them through setMenuState and finishTransition. initMenu must run
 * first, because it allocates those stacks.
 */
import javax.microedition.lcdui.Graphics;

// Menu screens: input handling, panel layout and drawing.
public final class MenuController
{
  /**
   * Public counter that this class only writes: it is set to 0 when GameScreen.checkCombo()
   * succeeds on the main menu and every track lock is cleared.
   */
  public static int lastIndex = -1;
  // Target ids for each row of a menu, indexed by menu state
  private static int[][] menuItems = {
    { 1, 2, 3, 4, 5, 6, 7, 12 },
    { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 },
    { 2 },
    { 3 },
    { 4 },
    { 5 },
    { 6 },
    { }
  };
  /**
   * Row counts read by index. Entry 0 (8) is the main-menu base that layoutMenu and states 6 and
   * 12 subtract from, entry 4 (5) sizes the pager and the last-track result panel, and entry 5 (5)
   * sizes menuState 5.
   */
  private static int[] layoutCounts = { 8, 10, -1,
          3, 5,5, -1, -1, 1, 1 };

  /**
   * Top-level screen: 0 shows the menus chosen by menuState, while 200, 300 and 400 are separate
   * panels with their own input and paint branches. Change it through setScreen so that
   * previousScreen and input clearing stay in step.
   */
  public static int screen = 0;
  /**
   * Compared in setScreen so that the screen-0 sound plays only when arriving from a different
   * screen.
   */
  private static int previousScreen = 0;
  private static int memoryFlagA = 0;
  private static int memoryFlagB = 0;
  private static int[] rowTexts = { 13, 14, 15, 16, 18, 17, 58, 19, -1, -1, -1, 66 };
  private static int[] rowOrder = { 1, 2, 11, 3, 4, 5, 6, 7 };
  /**
   * Sub-state of screen 0 that handleInput, setMenuState and paint all branch on: 0 main list, 1
   * track cells, 3 options, 4 paged text, 5 scrolling text, 6 and 12 wrapped scrolling text, 10 a
   * plain list.
   */
  static int menuState = 0;
  private static int previousMenuState = 0;
  /**
   * Checked at the top of the screen-0 input branch. finishTransition sets it from its argument
   * and clears it again before returning.
   */
  private static boolean transitioning;
  /**
   * Menu states to return to. pushPending fills it on each forward move and key 128 in handleInput
   * pops it; it has a fixed 20 slots, and -1 marks an empty slot.
   */
  private static int[] pendingStack;
  /**
   * Cursor rows that pushBack saves in step with pendingStack; finishTransition pops them to
   * restore the row when going back.
   */
  private static int[] backStack;
  private static int pendingCount = 0;
  private static int backCount = 0;
  /**
   * Highlighted row of the confirmation banner, kept in 0..1 by wrapping. setBanner puts it on 1
   * when opening, and fire with 0 takes the banner's first choice.
   */
  private static int focusRow = 1;
  public static final int[] tabOrder = new int[] { 0x00, 0x01, 0x02 };
  /**
   * Integer from the ms-upSell property. 0 removes the upsell row, 1 opens menuState 6 as a normal
   * forward step, and 2 reads the URL property and stays on the menu.
   */
  private static int upsellMode = -1;
  private static int itemWidth = -1;
  private static int itemHeight = -1;
  /**
   * Target id looked up from menuItems by the fire key. paintOverlay also reads it and returns
   * without drawing when a closing banner finds it at 7.
   */
  private static int pendingTarget = -1;
  /**
   * State and row that any key on screen 400 returns to. setScreen(400) fills them with menuState
   * 1 and the current row in the last-track case, and handleInput resets both to -1 after use.
   */
  private static int pendingAction = -1;
  private static int pendingIndex = -1;
  /**
   * Row count of the current panel. Most layouts derive panelHeight from it, and it bounds cursor
   * moves and the stripes drawn by paintFrame and paintOverlay.
   */
  private static int itemCount = 0;
  /**
   * panelX, panelY, panelW and panelHeight describe the panel that the paint routines draw. Each
   * layout recomputes them, and listTop is panelY plus margins[0] and margins[1].
   */
  private static int panelX = 0;
  private static int panelY = 0;
  private static int panelW = -1;
  private static int panelHeight = -1;
  private static int listTop = 0;
  /**
   * Highlighted row for screen-0 lists and the track position in menuState 1. The demo main menu
   * also uses -1 for the extra row drawn above the list.
   */
  static int selectedIndex = 0;
  /**
   * Set when options entry 62 is confirmed. The next paintOverlay that closes the banner clears it
   * and starts the message bar.
   */
  private static boolean pendingExit = false;
  /**
   * Highlighted row of the options screen, wrapping over itemCount; the fire key reads subMenuIds
   * at this index.
   */
  private static int subSelection = -1;
  /**
   * Shared with GameCanvas. Entries 0 and 1 lie between panelY and listTop, entry 2 adds to the
   * frame height at both ends, and entry 3 insets rows from the panel sides.
   */
  private static int[] margins = GameCanvas.panelMargins;
  /**
   * Row count of the screen-200 list, set together with itemIds by resetLayout; cursorIndex wraps
   * on it.
   */
  private static int listLength = -1;
  static int cursorIndex = 0;
  /**
   * Text index for the value shown on a toggle row: 24 when the flag is set, 25 otherwise.
   */
  private static int labelIndex;
  private static int[] itemIds;
  /**
   * Screen-200 mode: 0x01 shows the item list and 0x02 shows the paged text opened from row id 18.
   * The code only ever assigns one of these two values.
   */
  private static int optionFlags = 0x01;
  /**
   * Highlighted action row on screen 300. It wraps over pageCount (3) and is drawn three rows
   * below listTop.
   */
  private static int pageIndex = 0;
  private static int pageCount = 0;
  /**
   * Cleared by initMenu when the upsell URL is missing or empty or upsellMode is 0. It changes
   * both the main-menu row count and which labels the rows show.
   */
  private static boolean upsellEnabled = true;
  /**
   * Vertical offset of the menuState 5 text, measured from the panel bottom. It moves up one pixel
   * per frame and restarts at 5.
   */
  private static int scrollOffset = 5;
  public static String[] scrollLines;
  /**
   * Scroll length after which menuState 5 restarts its text. It is public and, like scrollLines,
   * not written in this class.
   */
  public static int scrollLimit;
  private static int textOffset = 5;
  private static int textLength = -1;
  private static int[] subMenuIds;
  /**
   * Row of the last race started from the track list. Screen 300 writes it back into selectedIndex
   * when returning there.
   */
  public static int lastSelected = -1;
  /**
   * Page count of the pager text, computed by layoutPager as a rounded-up division; currentPage
   * stays within 1..maxPage.
   */
  private static int maxPage = 1;
  private static int currentPage = 1;
  /**
   * Pixel height of the wrapped text in textLines. It sets the page count and the scroll restart
   * point for states 6 and 12.
   */
  private static int textHeight = -1;
  private static String[] textLines;
  /**
   * True while layoutPager rewrites the geometry and text; paintInfo draws only the background
   * while it is set.
   */
  private static boolean layoutBusy = false;
  /**
   * Message bar fields. animX is the text x and starts past the right edge; animY is the bar top
   * and moves between the soft-key line and a point animDistance above it.
   */
  private static int animX = GameCanvas.screenWidth;
  private static int animY = 0;
  /**
   * Bar height: one line of text (metrics[1]) plus 3 pixels.
   */
  private static int animDistanceDefault = Painter.metrics[1] + 3;
  private static int animDistance = animDistanceDefault;
  /**
   * Text style of the bar: 0x02 draws the text centred and 0x01 scrolls it left. startAnimation
   * sets 0x02.
   */
  private static int animFlags = 0;
  /**
   * Bar motion: 0 means no bar, bit 0x01 slides the bar up and holds it, and bit 0x02 slides it
   * down and clears the state at the bottom.
   */
  private static int animKind = 0;
  /**
   * Non-zero while a newly started bar first moves to the soft-key line, before its normal motion
   * begins.
   */
  private static int animPending = 0;
  private static int animDistanceSaved = Painter.metrics[1] + 3;
  private static int animActive = 0;
  /**
   * Frames the raised bar stays up before startAnimation sends it down. Keys that dismiss the bar
   * set it to 0.
   */
  private static int animTimer = 80;
  private static int animArg = 0;
  /**
   * Text ids shown by the bar, indexed by animArg.
   */
  private static int animText[] = { 0x1b };
  private static int barHeight;
  private static int bannerY;
  /**
   * Banner state: 0 hidden, 0x01 open with focusRow active, 0x02 closing on the next paintOverlay.
   */
  private static int bannerFlags = 0;
  /**
   * Index into bannerTitles that chooses the banner heading; resetBanner sets it to -1.
   */
  private static int bannerIndex = 0;
  private static int[] bannerTitles;

  static {
    // (h << 2) + h is five text lines; for example, a line height of 12 gives 60.
    barHeight = (Painter.metrics[1] << 2) + Painter.metrics[1];
    bannerY = GameCanvas.screenHeight;
    bannerTitles = new int[] { 3, 44, 45, 26 };
  }

  /**
   * True when bit 0x01 is set and bit 0x04 is clear, ignoring 0x02. For example, 1 and 3 pass,
   * while 4 and 5 fail.
   */
  private static boolean isKeyOnly1( int mask )
  {
    return (mask & 0x04) != 0x04 && (mask & 0x01) == 0x01;
  }

  /**
   * True when bits 0x04 and 0x02 are set and 0x01 is clear, so 6 passes while 2, 4 and 7 fail.
   */
  private static boolean isKeyOnly2( int mask )
  {
    return (mask & 0x04) == 0x04 && (mask & 0x01) != 0x01 && (mask & 0x02) == 0x02;
  }

  /**
   * A memoryFlagA value that passes isKeyOnly1 becomes 4, and one that passes isKeyOnly2 becomes 0
   * with a System.gc() request. The values 0 and 4 pass neither test, so they stay as they are.
   */
  private static void collectGarbage()
  {
    try {
      if( isKeyOnly1( memoryFlagA ) ) {
        memoryFlagA = 4;
      } else if( isKeyOnly2( memoryFlagA ) ) {
        memoryFlagA = 0;
        System.gc();
      }
      if( isKeyOnly1( memoryFlagB ) ) {
        memoryFlagB = 4;
      } else if( isKeyOnly2( memoryFlagA ) ) {
        memoryFlagB = 0;
        System.gc();
      }
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Must run before the first input or paint. It allocates both stacks, reads the upsell
   * properties, lays out the main menu and sets the starting cursor row.
   */
  public static void initMenu()
  {
    selectedIndex = 0;
    // The message bar starts at the soft-key line, and list rows span the screen width less 6
    // pixels.
    animY = GameCanvas.screenHeight - GameScreen.getSoftKeyHeight();
    itemWidth = GameCanvas.screenWidth - 6;
    itemHeight = Painter.metrics[1];
    upsellMode = GameScreen.getIntProperty( "ms-upSell" );
    // A null or empty URL, or mode 0, hides the upsell row; the property is read again for each
    // test.
    if( GameScreen.getProperty( "ms-upSellUrl" ) == null
            || GameScreen.getProperty( "ms-upSellUrl" ).equals( "" )
            || upsellMode == 0 ) {
      upsellEnabled = false;
    }
    // Both stacks are created here. They must exist before clearPendingStack and clearBackStack,
    // which write all 20 slots, and before any push.
    pendingStack = new int[20];
    clearPendingStack();
    backStack = new int[20];
    clearBackStack();
    try {
      collectGarbage();
    } catch( Exception _ex ) {
      _ex.printStackTrace();
    }
    layoutMenu();
    // Demo mode starts with the cursor on the extra row -1 above the list.
    if( DemoScreen.isDemo() )
      selectedIndex = -1;
  }

  /**
   * Called once per frame. Screen 0 tests keys in the order fire (64, then 16), 128, 4, 8, 1, 2
   * and acts on the first one consumed. The label screenSwitch lets nested switches leave the
   * whole handler without running the fire code.
   */
  public static void handleInput()
  {
    screenSwitch: switch( screen ) {
    case 0:
      // Screen-0 keys are dropped while a transition is marked.
      if( transitioning )
        return;
      // When checkCombo succeeds outside demo mode, every track lock is cleared and nothing else
      // happens this frame.
      if( !DemoScreen.isDemo() && GameScreen.checkCombo() ) {
        for( int _i = 0; _i < GameCanvas.trackLocked.length; _i++ ) {
          GameCanvas.trackLocked[_i] = false;
          lastIndex = 0;
        }
        return;
      }
      // Plain breaks inside this block leave the outer switch, so the fire code below runs only
      // when key 64 or 16 was consumed.
      if( !GameScreen.consumeKey( 64 ) && !GameScreen.consumeKey( 16 ) ) {
        // Key 128 first dismisses a showing message bar by zeroing animTimer. It is ignored while
        // a banner is open on the options screen, and otherwise goes back one menu state.
        if( GameScreen.consumeKey( 128 ) ) {
          if( menuState == 1 && (animActive & 0x01) != 0 && (animKind & 0x01) != 0 ) {
            animTimer = 0;
            return;
          }
          if( menuState == 3 && (bannerFlags & 0x02) != 0 )
            break;
          if( menuState == 3 && animActive == 1 && animKind == 1 ) {
            animTimer = 0;
            return;
          }
          // This is false only in menuState 8 or 9 with animActive and animKind both 1; there the
          // key just zeroes animTimer.
          if( menuState != 8 && menuState != 9 || animActive != 1 || animKind != 1 ) {
            if( menuState == 3 && (bannerFlags & 0x01) != 0 ) {
              break;
            }
            // Pop the previous menu state and go back to it
            int _popped = -1;
            // An empty stack leaves _popped at -1, so the key does nothing on the root menu. A
            // popped state is entered with _back true, so finishTransition restores its saved row.
            if( pendingCount > 0 ) {
              pendingCount--;
              _popped = pendingStack[pendingCount];
              pendingStack[pendingCount] = -1;
            }
            if( _popped != -1 ) {
              setMenuState( _popped, true );
            }
            return;
          }
          animTimer = 0;
          return;
        }
        // On the options screen, key 4 flips the toggle at row 0, 1 or 2 by position. In menuState
        // 1 it moves the track cursor back one cell, stopping at 0.
        if( GameScreen.consumeKey( 4 ) ) {
          if( menuState == 3 ) {
            if( subSelection == 0 ) {
              // The assignment inside the condition flips the flag and tests its new value:
              // switching music on sends soundCommand(3, 0), and switching it off sends
              // soundCommand(1).
              if( GameScreen.musicEnabled = !GameScreen.musicEnabled ) {
                GameCanvas.soundCommand( 3, 0 );
                break;
              }
              GameCanvas.soundCommand( 1 );
              break;
            }
            if( subSelection == 1 ) {
              if( GameScreen.optionOn = !GameScreen.optionOn )
                break;
            } else if( subSelection == 2 ) {
              RaceScreen.debugMode = !RaceScreen.debugMode;
            }
            return;
          }
          if( menuState != 8 ) {
            if( menuState == 1 ) {
              if( selectedIndex != 0 )
                GameCanvas.soundCommand( 3, 1 );
              selectedIndex--;
              if( selectedIndex < 0 )
                selectedIndex = 0;
              return;
            }
            // menuState 4 turns back a page, clamped at 1, and then also takes the shared cursor
            // step below.
            if( menuState == 4 ) {
              currentPage--;
              if( currentPage < 1 )
                currentPage = 1;
            }
            // An open banner on the main menu blocks the move.
            if( menuState == 0 && bannerFlags != 0 ) {
              break;
            }
            // The tick sound plays only when the cursor can still move; the clamp then keeps row 0
            // as the floor.
            if( selectedIndex != 0 ) {
              GameCanvas.soundCommand( 3, 1 );
            }
            selectedIndex--;
            if( selectedIndex < 0 )
              selectedIndex = 0;
            return;
          }
          break;
        }
        // Key 8 mirrors key 4. It gives the same toggles on the options screen and moves forward
        // through tracks, pages and rows, clamped at itemCount - 1.
        if( GameScreen.consumeKey( 8 ) ) {
          if( menuState == 3 ) {
            if( subSelection == 0 ) {
              if( GameScreen.musicEnabled = !GameScreen.musicEnabled ) {
                GameCanvas.soundCommand( 3, 0 );
                break;
              }
              GameCanvas.soundCommand( 1 );
              break;
            }
            if( subSelection == 1 ) {
              if( GameScreen.optionOn = !GameScreen.optionOn )
                break;
            } else if( subSelection == 2 ) {
              RaceScreen.debugMode = !RaceScreen.debugMode;
            }
            return;
          }
          if( menuState != 8 ) {
            if( menuState == 1 ) {
              // Track list: move right, but not onto a locked track
              selectedIndex++;
              // The cursor is clamped first, then stepped back once if it landed on a locked
              // track. For example, with four tracks and the third locked, a press on row 1 leaves
              // it on row 1.
              if( selectedIndex > itemCount - 1 )
                selectedIndex = itemCount - 1;
              if( isLocked( GameCanvas.trackIds[selectedIndex] ) )
                selectedIndex--;
              return;
            }
            // Pages stop at maxPage.
            if( menuState == 4 ) {
              currentPage++;
              if( currentPage > maxPage )
                currentPage = maxPage;
            }
            if( menuState == 0 && bannerFlags != 0 ) {
              break;
            }
            if( selectedIndex != itemCount - 1 ) {
              GameCanvas.soundCommand( 3, 1 );
            }
            selectedIndex++;
            if( selectedIndex > itemCount - 1 )
              selectedIndex = itemCount - 1;
            return;
          }
          break;
        }
        // Key 1 moves up in vertical lists. On the main menu it wraps to the last row, and while
        // the banner is open it toggles focusRow instead.
        if( GameScreen.consumeKey( 1 ) ) {
          switch( menuState ) {
          case 0:
            if( (bannerFlags & 0x01) != 0 ) {
              focusRow--;
              if( focusRow < 0 )
                focusRow = 1;
              break screenSwitch;
            }
            if( !DemoScreen.isDemo() ) {
              selectedIndex--;
              if( selectedIndex < 0 )
                selectedIndex = itemCount - 1;
              break screenSwitch;
            }
            // Demo mode: the extra row above the list has index -1
            selectedIndex--;
            // Wraps from -1 to the last row; for example, with itemCount 6 a press on -1 lands on
            // 5.
            if( selectedIndex < -1 )
              selectedIndex = itemCount - 1;
            break;
          // The track cells and the pager ignore keys 1 and 2.
          case 1:
          case 4:
            break screenSwitch;
          case 3:
            // On the options screen, a showing message bar takes the key and is dismissed first.
            if( animActive == 1 && animKind == 1 ) {
              animTimer = 0;
              return;
            }
            if( bannerFlags != 0 ) {
              if( (bannerFlags & 0x01) != 0 ) {
                focusRow--;
                if( focusRow < 0 )
                  focusRow = 1;
                break screenSwitch;
              }
              break;
            }
            subSelection--;
            if( subSelection < 0 )
              subSelection = itemCount - 1;
            break screenSwitch;
          // menuState 10 clamps at row 0 instead of wrapping.
          case 10:
            selectedIndex--;
            if( selectedIndex < 0 )
              selectedIndex = 0;
            break screenSwitch;
          default:
            break;
          }
          // A plain break from the inner switch lands here and ends the handler without reaching
          // the fire code.
          return;
        }
        // Key 2 mirrors key 1 downward. In demo mode the range is -1..itemCount-1, so the last row
        // wraps back to -1.
        if( GameScreen.consumeKey( 2 ) ) {
          switch( menuState ) {
          case 0:
            if( (bannerFlags & 0x01) != 0 ) {
              focusRow++;
              if( focusRow > 1 )
                focusRow = 0;
              break screenSwitch;
            }
            if( !DemoScreen.isDemo() ) {
              selectedIndex++;
              if( selectedIndex > itemCount - 1 )
                selectedIndex = 0;
              break screenSwitch;
            }
            selectedIndex++;
            if( selectedIndex > itemCount - 1 )
              selectedIndex = -1;
            break;
          case 1:
          case 4:
            break screenSwitch;
          case 3:
            if( animActive == 1 && animKind == 1 ) {
              animTimer = 0;
              return;
            }
            if( bannerFlags != 0 ) {
              if( (bannerFlags & 0x01) != 0 ) {
                focusRow++;
                if( focusRow > 1 )
                  focusRow = 0;
                break screenSwitch;
              }
              break;
            }
            subSelection++;
            if( subSelection > itemCount - 1 )
              subSelection = 0;
            break screenSwitch;
          case 10:
            selectedIndex++;
            if( selectedIndex > itemCount - 1 )
              selectedIndex = itemCount - 1;
            break screenSwitch;
          default:
            break;
          }
          return;
        }
        break;
      }
      // Fire: resolve the selected row to its target
      if( DemoScreen.isDemo() ) {
        // The demo main menu has no row for menuItems[0][1] (id 2). Row 0 maps to entry 0, any row
        // r above 0 maps to entry r + 1, and the extra row -1 maps to entry 7; for example, row 1
        // gives id 3. Other demo states keep the previous pendingTarget.
        if( menuState == 0 ) {
          if( selectedIndex != 0 ) {
            if( selectedIndex == -1 ) {
              pendingTarget = menuItems[menuState][7];
            } else {
              pendingTarget = menuItems[menuState][selectedIndex + 1];
            }
          } else {
            pendingTarget = menuItems[menuState][selectedIndex];
          }
        }
      } else {
        pendingTarget = menuItems[menuState][selectedIndex];
      }
      if( pendingTarget >= 0 ) {
        // On the options screen the action comes from subMenuIds[subSelection], so it is chosen by
        // id rather than by position.
        if( menuState == 3 ) {
          int _selId = subMenuIds[subSelection];
          if( animActive == 1 && animKind == 1 ) {
            animTimer = 0;
            return;
          }
          if( _selId == 21 ) {
            if( GameScreen.musicEnabled = !GameScreen.musicEnabled ) {
              GameCanvas.soundCommand( 3, 0 );
              break;
            }
            GameCanvas.soundCommand( 1 );
            break;
          }
          if( _selId == 22 ) {
            if( GameScreen.optionOn = !GameScreen.optionOn )
              break;
          } else {
            if( _selId == 23 ) {
              RaceScreen.debugMode = !RaceScreen.debugMode;
              break;
            }
            // Id 62 is a two-step confirmation. The first press sizes a four-row panel and opens
            // banner 3. A second press with focusRow 0 marks pendingExit, closes the banner and
            // calls GameScreen.resetRecord(); with focusRow 1 it only closes the banner.
            if( _selId == 62 ) {
              if( bannerFlags == 0 ) {
                itemCount = 4;
                itemWidth = GameCanvas.screenWidth - 6;
                itemHeight = Painter.metrics[1];
                panelW = itemWidth;
                panelHeight = itemCount * itemHeight;
                // Shift binds more loosely than subtraction, so this is (screenWidth - panelW) /
                // 2. With panelW = screenWidth - 6, the panel starts at x 3.
                panelX = GameCanvas.screenWidth - panelW >> 1;
                // panelY centres the panel on centerY and moves it up by the top margins, which
                // listTop adds back. For example, centerY 160, panelHeight 64 and margins 4 and 2
                // give panelY 122 and listTop 128.
                listTop = (panelY = GameCanvas.centerY
                        - (panelHeight >> 1) - margins[0]
                        - margins[1]) + margins[0] + margins[1];
                setBanner( 1, 3 );
                break;
              }
              if( (bannerFlags & 0x01) != 0 ) {
                if( focusRow == 0 ) {
                  pendingExit = true;
                  setBanner( 2, 3 );
                  layoutSubMenu();
                  GameScreen.resetRecord();
                  break;
                }
                setBanner( 2, 3 );
                layoutSubMenu();
              }
              return;
            }
          }
          return;
        }
        if( menuState != 5 && menuState != 4
                && menuState != 6 && menuState != 12 ) {
          // Id 100 fills every row of menuItems[1]. It starts a race on the highlighted track and
          // remembers the row so that screen 300 can return to it.
          if( pendingTarget == 100 ) {
            RaceScreen.gameMode = 0;
            RaceScreen.raceType = 3;
            RaceScreen.trackIndex = GameCanvas.trackIds[selectedIndex];
            RaceScreen.coinCount = 0;
            // The stage comes from the chosen track id, so trackIndex must be set before this
            // line.
            RaceScreen.stageIndex = GameCanvas.trackStages[RaceScreen.trackIndex];
            RaceScreen.unlockCount = 0;
            lastSelected = selectedIndex;
            GameScreen.waitFrame();
            GameScreen.instance.startRace();
            return;
          }
          // Id 2 starts a race on a track chosen by RaceScreen.pickTrack from the lock table; in
          // demo mode it does nothing.
          if( pendingTarget == 2 ) {
            if( !DemoScreen.isDemo() ) {
              RaceScreen.gameMode = 1;
              RaceScreen.raceType = 5;
              RaceScreen.trackIndex = RaceScreen.pickTrack( GameCanvas.trackLocked );
              RaceScreen.coinCount = 0;
              RaceScreen.stageIndex = GameCanvas.trackStages[RaceScreen.trackIndex];
              RaceScreen.unlockCount = 0;
              GameScreen.waitFrame();
              GameScreen.instance.startRace();
              return;
            }
            break;
          }
          // Id 7 uses the same two-step banner as id 62, with banner 0. Confirming with focusRow 0
          // sends soundCommand(1) and ends the MIDlet; focusRow 1 closes the banner and lays out
          // the main menu again.
          if( pendingTarget == 7 ) {
            if( bannerFlags == 0 ) {
              itemCount = 4;
              itemWidth = GameCanvas.screenWidth - 6;
              itemHeight = Painter.metrics[1];
              panelW = itemWidth;
              panelHeight = itemCount * itemHeight;
              panelX = GameCanvas.screenWidth - panelW >> 1;
              listTop = (panelY = GameCanvas.centerY
                      - (panelHeight >> 1) - margins[0]
                      - margins[1]) + margins[0] + margins[1];
              setBanner( 1, 0 );
              break;
            }
            if( (bannerFlags & 0x01) != 0 ) {
              if( focusRow == 0 ) { // exit
                GameCanvas.soundCommand( 1 );
                // destroyApp(true) followed by notifyDestroyed() is the MIDP sequence for an
                // application that exits by itself.
                GameScreen.midlet.destroyApp( true );
                GameScreen.midlet.notifyDestroyed();
                break;
              }
              setBanner( 2, 0 );
              layoutMenu();
            }
            return;
          }
          // Without the upsell the main menu has six rows and row 5 maps to id 6, so this branch
          // repeats the id 7 exit flow.
          if( pendingTarget == 6 ) {
            if( !upsellEnabled ) {
              // Without an upsell the entry works as exit
              pendingTarget = 7;
              if( bannerFlags == 0 ) {
                itemCount = 4;
                itemWidth = GameCanvas.screenWidth - 6;
                itemHeight = Painter.metrics[1];
                panelW = itemWidth;
                panelHeight = itemCount * itemHeight;
                panelX = GameCanvas.screenWidth - panelW >> 1;
                listTop = (panelY = GameCanvas.centerY
                        - (panelHeight >> 1) - margins[0]
                        - margins[1]) + margins[0] + margins[1];
                setBanner( 1, 0 );
                break;
              }
              if( (bannerFlags & 0x01) != 0 ) {
                if( focusRow == 0 ) {
                  GameCanvas.soundCommand( 1 );
                  GameScreen.midlet.destroyApp( true );
                  GameScreen.midlet.notifyDestroyed();
                  break;
                }
                setBanner( 2, 0 );
                layoutMenu();
              }
              return;
            }
            // Mode 1 treats the upsell like any forward step, and mode 2 only reads the URL
            // property and returns. Any other mode enters menuState 6 without saving a way back.
            if( upsellMode == 1 ) {
              pushPending( menuState );
              pushBack( selectedIndex );
            } else if( upsellMode == 2 ) {
              try {
                GameScreen.getProperty( "ms-upSellUrl" );
                return;
              } catch( Exception _ex ) {
                _ex.printStackTrace();
                return;
              }
            }
          } else {
            // Any other target saves the current state and row, so that key 128 and
            // finishTransition can return here.
            pushPending( menuState );
            pushBack( selectedIndex );
          }
          // _back false marks a forward move, so the new state keeps the row its layout chose.
          setMenuState( pendingTarget, false );
          return;
        }
      }
      break;
    // Screen 3 takes no input in this handler.
    case 3:
      return;
    case 200:
    {
      // The row id is read before any key is tested, so resetLayout must have filled itemIds
      // before screen 200 takes input.
      int _rowId = itemIds[cursorIndex];
      if( !GameScreen.consumeKey( 64 ) && !GameScreen.consumeKey( 16 ) ) {
        // Keys 4 and 8 flip the toggle under the cursor and, in page mode, turn the page within
        // 1..maxPage. On this screen the music-on sound is soundCommand(3, 10).
        if( GameScreen.consumeKey( 4 ) ) {
          if( _rowId == 21 ) {
            if( GameScreen.musicEnabled = !GameScreen.musicEnabled ) {
              GameCanvas.soundCommand( 3, 10 );
            } else {
              GameCanvas.soundCommand( 1 );
            }
          } else if( _rowId == 22 ) {
            GameScreen.optionOn = !GameScreen.optionOn;
          } else if( _rowId == 23 ) {
            RaceScreen.debugMode = !RaceScreen.debugMode;
          }
          if( (optionFlags & 0x02) != 0 ) {
            currentPage--;
            if( currentPage < 1 )
              currentPage = 1;
            return;
          }
          break;
        }
        if( GameScreen.consumeKey( 8 ) ) {
          if( _rowId == 21 ) {
            if( GameScreen.musicEnabled = !GameScreen.musicEnabled ) {
              GameCanvas.soundCommand( 3, 10 );
            } else {
              GameCanvas.soundCommand( 1 );
            }
          } else if( _rowId == 22 ) {
            GameScreen.optionOn = !GameScreen.optionOn;
          } else if( _rowId == 23 ) {
            RaceScreen.debugMode = !RaceScreen.debugMode;
          }
          if( (optionFlags & 0x02) != 0 ) {
            currentPage++;
            if( currentPage > maxPage )
              currentPage = maxPage;
            return;
          }
          break;
        }
        // Key 1 toggles focusRow while a banner is open, wraps the cursor over listLength in list
        // mode, and is ignored in page mode.
        if( GameScreen.consumeKey( 1 ) ) {
          if( bannerFlags != 0 ) {
            if( (bannerFlags & 0x01) != 0 ) {
              focusRow--;
              if( focusRow < 0 )
                focusRow = 1;
              return;
            }
            break;
          }
          if( (optionFlags & 0x01) != 0 ) {
            cursorIndex--;
            if( cursorIndex < 0 )
              cursorIndex = listLength - 1;
            return;
          }
          if( (optionFlags & 0x02) != 0 )
            return;
          break;
        }
        if( GameScreen.consumeKey( 2 ) ) {
          if( bannerFlags != 0 ) {
            if( (bannerFlags & 0x01) != 0 ) {
              focusRow++;
              if( focusRow > 1 )
                focusRow = 0;
              return;
            }
            break;
          }
          if( (optionFlags & 0x01) != 0 ) {
            cursorIndex++;
            if( cursorIndex > listLength - 1 )
              cursorIndex = 0;
            return;
          }
          if( (optionFlags & 0x02) != 0 )
            return;
          break;
        }
        // Without a banner, key 128 closes the list by setting GameScreen.state to 100. In page
        // mode it returns to the list with the cursor on row 3, or on row 4 when row 3 is not id
        // 18. With a banner open, it closes the banner and rebuilds the list.
        if( GameScreen.consumeKey( 128 ) ) {
          if( bannerFlags == 0 ) {
            if( (optionFlags & 0x01) != 0 ) {
              GameScreen.state = 100;
              GameCanvas.soundCommand( 3, 14 );
              cursorIndex = 0;
              return;
            }
            if( (optionFlags & 0x02) != 0 ) {
              optionFlags = 0x01;
              resetLayout();
              cursorIndex = 3;
              if( itemIds[cursorIndex] != 18 ) {
                cursorIndex++;
                return;
              }
            }
            break;
          }
          setBanner( 2, 2 );
          resetLayout();
          return;
        }
        break;
      }
      // Fire acts on the row id under the cursor. Ids 42, 43 and 61 are handled first, and the
      // checks below still run for the same id.
      if( _rowId == 42 ) {
        GameScreen.state = 100;
        GameCanvas.soundCommand( 3, 14 );
        cursorIndex = 0;
      } else if( _rowId == 43 ) {
        // The first press opens banner 2 on a four-row panel. Confirming with focusRow 0 resets
        // the race and sets GameScreen.state to 100; focusRow 1 closes the banner.
        if( bannerFlags == 0 ) {
          itemCount = 4;
          itemWidth = GameCanvas.screenWidth - 6;
          itemHeight = Painter.metrics[1];
          panelW = itemWidth;
          panelHeight = itemCount * itemHeight;
          panelX = GameCanvas.screenWidth - panelW >> 1;
          listTop = (panelY = GameCanvas.centerY
                  - (panelHeight >> 1) - margins[0]
                  - margins[1]) + margins[0] + margins[1];
          setBanner( 1, 2 );
        } else if( (bannerFlags & 1) != 0 ) {
          if( focusRow == 0 ) {
            resetBanner();
            RaceScreen.instance.reset();
            GameScreen.state = 100;
            cursorIndex = 0;
            GameCanvas.soundCommand( 3, 14 );
          } else {
            setBanner( 2, 2 );
            resetLayout();
          }
        }
      } else if( _rowId == 61 ) {
        RaceScreen.instance.startFlash( RaceScreen.instance.scrollDelta );
        GameScreen.state = 100;
        cursorIndex = 0;
      }
      if( _rowId == 21 ) {
        if( GameScreen.musicEnabled = !GameScreen.musicEnabled ) {
          GameCanvas.soundCommand( 3, 10 );
          return;
        }
        GameCanvas.soundCommand( 1 );
        return;
      }
      if( _rowId == 22 ) {
        if( GameScreen.optionOn = !GameScreen.optionOn )
          return;
        break;
      }
      if( _rowId == 23 ) {
        RaceScreen.debugMode = !RaceScreen.debugMode;
        return;
      }
      // Id 18 opens the paged text. layoutPager builds it before optionFlags switches, and
      // layoutBusy keeps paintInfo from drawing fields that are only partly built.
      if( _rowId == 18 ) {
        if( (optionFlags & 0x01) != 0 ) {
          layoutPager();
          optionFlags = 0x02;
          return;
        }
        break;
      }
      // Id 13 confirms through banner 1. A yes in demo mode hands control to DemoScreen; otherwise
      // the game returns to an empty main menu.
      if( _rowId == 13 ) {
        if( bannerFlags == 0 ) {
          itemCount = 4;
          itemWidth = GameCanvas.screenWidth - 6;
          itemHeight = Painter.metrics[1];
          panelW = itemWidth;
          panelHeight = itemCount * itemHeight;
          panelX = GameCanvas.screenWidth - panelW >> 1;
          listTop = (panelY = GameCanvas.centerY
                  - (panelHeight >> 1) - margins[0]
                  - margins[1]) + margins[0] + margins[1];
          setBanner( 1, 1 );
          break;
        }
        if( (bannerFlags & 1) != 0 ) {
          if( focusRow == 0 ) {
            if( DemoScreen.isDemo() ) {
              DemoScreen.enter( true );
              return;
            }
            resetBanner();
            setScreen( 0 );
            RaceScreen.gameMode = 0;
            // Clearing both stacks stops key 128 from popping into states from before the race.
            // menuState is set to 0 first, so setMenuState(0) sees no change and skips
            // finishTransition, which leaves selectedIndex at 0.
            clearPendingStack();
            clearBackStack();
            menuState = 0;
            selectedIndex = 0;
            setMenuState( 0, false );
            cursorIndex = 0;
            RaceScreen.instance.unload();
            break;
          }
          setBanner( 2, 1 );
          resetLayout();
        }
        return;
      }
      break;
    }
    // On screen 300, keys 1 and 2 cycle pageIndex over the three action rows, or toggle the banner
    // row while a banner is open; fire acts on pageIndex.
    case 300:
      if( !GameScreen.consumeKey( 64 ) && !GameScreen.consumeKey( 16 ) ) {
        if( GameScreen.consumeKey( 1 ) ) {
          if( bannerFlags != 0 ) {
            if( (bannerFlags & 1) != 0 ) {
              focusRow--;
              if( focusRow < 0 )
                focusRow = 1;
              return;
            }
            break;
          }
          pageIndex--;
          if( pageIndex < 0 )
            pageIndex = pageCount - 1;
          return;
        }
        if( GameScreen.consumeKey( 2 ) ) {
          if( bannerFlags != 0 ) {
            if( (bannerFlags & 1) != 0 ) {
              // Pre-increment, then wrap: from 1 the value becomes 2, which exceeds 1, so focusRow
              // returns to 0.
              focusRow = ++focusRow > 1 ? 0 : focusRow;
              return;
            }
            break;
          }
          // The same wrap applies to pageIndex; with pageCount 3, a press on row 2 returns to row
          // 0.
          pageIndex = ++pageIndex > pageCount - 1 ? 0 : pageIndex;
        }
        break;
      }
      // Row 0 continues. In demo mode control goes back to DemoScreen, a race started from the
      // track list returns to that list, and any other race returns to a cleared main menu.
      if( pageIndex == 0 ) {
        if( DemoScreen.isDemo() ) {
          DemoScreen.enter( false );
          return;
        }
        if( RaceScreen.gameMode == 0 ) {
          setScreen( 0 );
          setMenuState( 1, false );
          // Written after setMenuState(1), which resets selectedIndex to 0, so the last raced
          // track is highlighted again.
          selectedIndex = lastSelected;
          RaceScreen.gameMode = 0;
          return;
        }
        GameCanvas.soundCommand( 1 );
        setScreen( 0 );
        clearPendingStack();
        clearBackStack();
        setMenuState( 0, false );
        RaceScreen.gameMode = 0;
        return;
      }
      // Row 1 restarts through banner 2. A yes resets the race and sets GameScreen.state to 100; a
      // no closes the banner and restores the three-row layout with resetTabs.
      if( pageIndex == 1 ) {
        if( bannerFlags == 0 ) {
          itemCount = 4;
          itemWidth = GameCanvas.screenWidth - 6;
          itemHeight = Painter.metrics[1];
          panelW = itemWidth;
          panelHeight = itemCount * itemHeight;
          panelX = GameCanvas.screenWidth - panelW >> 1;
          listTop = (panelY = GameCanvas.centerY
                  - (panelHeight >> 1) - margins[0]
                  - margins[1]) + margins[0] + margins[1];
          setBanner( 1, 2 );
          return;
        }
        if( (bannerFlags & 1) != 0 ) {
          if( focusRow == 0 ) {
            resetBanner();
            GameCanvas.soundCommand( 1 );
            RaceScreen.instance.reset();
            GameScreen.state = 100;
            pageIndex = 0;
            GameCanvas.soundCommand( 3, 14 );
            return;
          }
          setBanner( 2, 2 );
          resetTabs();
          return;
        }
        break;
      }
      // Row 2 quits to the main menu through banner 1, clearing both stacks and unloading the race
      // before the menu is shown.
      if( pageIndex == 2 ) {
        if( bannerFlags == 0 ) {
          itemCount = 4;
          itemWidth = GameCanvas.screenWidth - 6;
          itemHeight = Painter.metrics[1];
          panelW = itemWidth;
          panelHeight = itemCount * itemHeight;
          panelX = GameCanvas.screenWidth - panelW >> 1;
          listTop = (panelY = GameCanvas.centerY
                  - (panelHeight >> 1) - margins[0]
                  - margins[1]) + margins[0] + margins[1];
          setBanner( 1, 1 );
          return;
        }
        if( (bannerFlags & 1) != 0 ) {
          if( focusRow == 0 ) {
            resetBanner();
            GameCanvas.soundCommand( 1 );
            setScreen( 0 );
            RaceScreen.gameMode = 0;
            clearPendingStack();
            clearBackStack();
            menuState = 0;
            setMenuState( 0, false );
            pageIndex = 0;
            RaceScreen.instance.unload();
            return;
          }
          setBanner( 2, 1 );
          resetTabs();
          return;
        }
      }
      break;
    // On any key, screen 400 returns to the saved state and row, then clears both saved values.
    case 400:
      if( GameScreen.consumeAnyKey() ) {
        setScreen( 0 );
        setMenuState( pendingAction, false );
        selectedIndex = pendingIndex;
        RaceScreen.gameMode = 0;
        pendingAction = -1;
        pendingIndex = -1;
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Sets GameScreen.state to 10, records the old screen and prepares the new one. Screens 200, 300
   * and 400 clear pending input so that a held key does not act on arrival.
   */
  public static void setScreen( int _screenId )
  {
    GameScreen.state = 10;
    previousScreen = screen;
    screen = _screenId;
    if( _screenId == 200 ) {
      GameScreen.clearInput();
      return;
    }
    if( screen == 300 ) {
      pageIndex = 0;
      GameCanvas.soundCommand( 1 );
      GameScreen.clearInput();
      return;
    }
    // Arriving on screen 0 from another screen plays soundCommand(3, 0); going from 0 to 0 plays
    // nothing.
    if( screen == 0 ) {
      if( previousScreen != 0 ) {
        GameCanvas.soundCommand( 3, 0 );
        return;
      }
    } else if( screen == 400 ) {
      pageIndex = 0;
      GameCanvas.soundCommand( 1 );
      GameScreen.clearInput();
      // Finishing the last track while it is still open shows the result panel
      if( RaceScreen.trackIndex == GameCanvas.trackIds[GameCanvas.trackIds.length - 1] && !isLocked( GameCanvas.trackIds[GameCanvas.trackIds.length - 1] ) ) {
        // The result panel is five rows high and raised by half the soft-key height. pendingAction
        // 1 sends the next key back to the track list on the current row. panelX uses whatever
        // panelW is already set.
        itemCount = layoutCounts[4];
        itemHeight = Painter.metrics[1];
        panelHeight = 5 * itemHeight;
        panelX = GameCanvas.screenWidth - panelW >> 1;
        listTop = (panelY = GameCanvas.centerY - (panelHeight >> 1) - margins[0] - margins[1] - (GameScreen.getSoftKeyHeight() >> 1)) + margins[0] + margins[1];
        pendingAction = 1;
        pendingIndex = selectedIndex;
      }
    }
  }

  /**
   * Records the old state and lays out the new one. finishTransition runs only when the state
   * actually changes, and _back true makes it restore the row saved on the back stack.
   */
  public static void setMenuState( int _stateId, boolean _back )
  {
    previousMenuState = menuState;
    menuState = _stateId;
    if( _stateId == 0 ) {
      layoutMenu();
    } else if( menuState == 5 ) {
      // Uses the itemWidth and itemHeight left by earlier layouts.
      itemCount = layoutCounts[5];
      panelW = itemWidth;
      panelHeight = itemCount * itemHeight;
      panelX = GameCanvas.screenWidth - panelW >> 1;
      listTop = (panelY = GameCanvas.centerY
              - (panelHeight >> 1) - margins[0]
              - margins[1]) + margins[0] + margins[1];
      scrollOffset = 5;
      selectedIndex = 0;
    } else if( menuState == 4 ) {
      layoutPager();
    } else if( menuState == 3 ) {
      layoutSubMenu();
    } else if( menuState == 10 ) {
      // The inner assignment sets itemCount, and the panel is four rows taller than that list.
      panelHeight = ((itemCount = layoutCounts[10]) + 4) * itemHeight;
      listTop = (panelY = GameCanvas.centerY
              - (panelHeight >> 1) - margins[0]
              - margins[1]) + margins[0] + margins[1];
      selectedIndex = 0;
    } else if( menuState == 1 ) {
      // In demo mode the track list is not built: GameScreen.state becomes 30 and the method
      // returns before any transition.
      if( DemoScreen.isDemo() ) {
        GameScreen.state = 30;
        return;
      }
      // One cell per track, drawn in a six-row panel whose first and last rows hold the track name
      // and the footer text.
      itemCount = GameCanvas.trackIds.length;
      panelHeight = 6 * itemHeight;
      listTop = (panelY = GameCanvas.centerY
              - (panelHeight >> 1) - margins[0]
              - margins[1]) + margins[0] + margins[1];
      selectedIndex = 0;
    } else if( menuState == 6 ) {
      // States 6 and 12 share a seven-row panel (layoutCounts[0] - 1) and wrap their text 20
      // pixels narrower than it. textOffset 5 starts the scroll.
      itemCount = layoutCounts[0] - 1;
      itemWidth = GameCanvas.screenWidth - 6;
      itemHeight = Painter.metrics[1];
      panelW = itemWidth;
      panelHeight = itemCount * itemHeight;
      panelX = GameCanvas.screenWidth - panelW >> 1;
      listTop = (panelY = GameCanvas.centerY
              - (panelHeight >> 1) - margins[0]
              - margins[1]) + margins[0] + margins[1];
      textOffset = 5;
      // Text 59 is formatted with the upsell URL property.
      String _buyText = GameScreen.formatText(
              59, GameScreen.getProperty( "ms-upSellUrl" ) );
      textHeight = Painter.textHeight( 2, _buyText, panelW - 20 );
      textLines = GameScreen.wrapText( _buyText, panelW - 20,
              2 );
      selectedIndex = 0;
    } else if( menuState == 12 ) {
      itemCount = layoutCounts[0] - 1;
      itemWidth = GameCanvas.screenWidth - 6;
      itemHeight = Painter.metrics[1];
      panelW = itemWidth;
      panelHeight = itemCount * itemHeight;
      panelX = GameCanvas.screenWidth - panelW >> 1;
      listTop = (panelY = GameCanvas.centerY
              - (panelHeight >> 1) - margins[0]
              - margins[1]) + margins[0] + margins[1];
      textOffset = 5;
      String _infoText = GameScreen.getText( 63 );
      textHeight = Painter.textHeight( 2, _infoText, panelW - 20 );
      textLines = GameScreen.wrapText( _infoText, panelW - 20,
              2 );
      selectedIndex = 0;
    }
    if( previousMenuState != menuState ) {
      if( _back ) {
        finishTransition( false );
        return;
      }
      finishTransition( true );
    }
  }

  // When going back one level, restores the cursor row saved on the back stack
  private static void finishTransition( boolean _forward )
  {
    // Going back restores a row only when backStack is exactly one deeper than pendingStack, which
    // is the case after key 128 has popped pendingStack. Otherwise the row falls to 0.
    transitioning = _forward;
    if( _forward ) {
      // going forward: the new menu keeps the row it set
    } else if( pendingCount + 1 == backCount ) {
      // For example, after one forward step both depths are 1. The back key drops pendingCount to
      // 0, so 0 + 1 == 1 and the saved row is popped.
      int _restoredIndex = -1;
      if( backCount > 0 ) {
        backCount--;
        _restoredIndex = backStack[backCount];
        backStack[backCount] = -1;
      }
      selectedIndex = _restoredIndex;
    } else {
      selectedIndex = 0;
    }
    transitioning = false;
  }

  /**
   * Draws the panel for the current screen and, on screen 0, for menuState. Geometry comes from
   * the last layout call, so every state change must lay out before the next paint.
   */
  public static void paint( Graphics g )
  {
    switch( screen ) {
    case 0:
      if( menuState == 0 ) {
        GameScreen.fillBackground( g, 0 );
        paintBackground( g );
        paintFrame( g, 13, 33 );
        int _menuOffsetV = 0;
        if( DemoScreen.isDemo() )
          _menuOffsetV = itemHeight; // one-row offset for demo
        // Cursor highlight bar
        g.setColor( 20110 );
        // With selectedIndex -1 in demo mode the one-row offset cancels out, so the bar covers the
        // extra row at listTop.
        g.fillRect( panelX + margins[3] + 1, _menuOffsetV + listTop
                + itemHeight
                * selectedIndex,
                itemWidth
                        - (margins[3] << 1) - 2,
                itemHeight );
        if( DemoScreen.isDemo() ) {
          if( selectedIndex == -1 ) {
            Painter.drawText( 5, g, 65,
                    GameCanvas.centerX, listTop, 17 );
          } else {
            Painter.drawText( 1, g, 65,
                    GameCanvas.centerX, listTop, 17 );
          }
        }
        for( int _i = 0; _i < itemCount; _i++ ) {
          int _rowY = _menuOffsetV + itemHeight * _i + listTop;
          int _rowShift = 0;
          if( DemoScreen.isDemo() )
            _rowShift = 2;
          // Labels come from rowTexts through rowOrder. Demo mode shifts by 2, non-demo rows from
          // 2 on skip rowOrder[2], and without the upsell rows 4 and up read further along. For
          // example, outside demo without the upsell, row 5 reads rowOrder[7] and shows text 19,
          // which matches its exit action.
          int _rowText = rowTexts[rowOrder[_i + _rowShift]];
          if( !DemoScreen.isDemo() && _i >= 2 )
            _rowText = rowTexts[rowOrder[_i + _rowShift + 1]];
          if( !upsellEnabled ) {
            if( _i >= 5 )
              _rowText = rowTexts[rowOrder[_i + _rowShift + 2]];
            else if( _i == 4 )
              _rowText = rowTexts[rowOrder[_i + _rowShift + 1]];
          }
          // The highlighted row uses font 5, and the other rows use font 1.
          if( _i == selectedIndex ) {
            Painter.drawText( 5, g, _rowText,
                    GameCanvas.centerX, _rowY, 17 );
          } else if( _i == 6 && !upsellEnabled
                  && selectedIndex == 5 ) {
            Painter.drawText( 5, g, _rowText,
                    GameCanvas.centerX, _rowY, 17 );
          } else {
            Painter.drawText( 1, g, _rowText,
                    GameCanvas.centerX, _rowY, 17 );
          }
        }
        // The message bar, banner and soft-key band are drawn after the list so that they cover
        // it.
        paintAnimation( g );
        paintOverlay( g );
        paintStatusBar( g );
        if( menuState == 0 ) {
          GameScreen.drawSoftKeys( g, 2 );
          break;
        }
        GameScreen.drawSoftKeys( g, 3 );
        return;
      }
      // Track screen: a header row with the track name, a band with one square cell per track
      // joined by short connectors, and a footer row with text 4.
      if( menuState == 1 ) {
        GameScreen.fillBackground( g, 0 );
        paintBackground( g );
        paintFrame( g, 14, 33 );
        // _hh is half a row. A half-row strip sits under the header, and the footer row is
        // extended half a row upward.
        int _hh = itemHeight >> 1;
        g.setColor( 37119 );
        g.fillRect( panelX + margins[3] + 1,
                listTop + itemHeight,
                panelW
                        - (margins[3] + 1 << 1),
                panelHeight - (itemHeight << 1) );
        g.setColor( 11131647 );
        g.fillRect( panelX + margins[3] + 1,
                listTop + itemHeight,
                panelW
                        - (margins[3] + 1 << 1),
                _hh );
        g.setColor( 20110 );
        g.fillRect( panelX + margins[3] + 1,
                listTop
                        + (itemHeight << 2)
                        + itemHeight,
                panelW
                        - (margins[3] + 1 << 1),
                itemHeight );
        g.fillRect( panelX + margins[3] + 1,
                listTop
                        + (itemHeight << 2)
                        + itemHeight - _hh,
                panelW
                        - (margins[3] + 1 << 1),
                _hh );
        // Track cell size and gap
        int _cellSpacing;
        // The gap is panelW / (5n - 1), so n cells of four gaps each plus n - 1 gaps fill the
        // width. It is capped so that a cell fits in two rows minus 6 pixels; for example, panelW
        // 234, n 4 and itemHeight 16 give 12, capped to 6 (cell 24).
        if( (_cellSpacing = panelW / (5 * itemCount - 1)) << 2 > (itemHeight << 1) - 6 )
          _cellSpacing = (itemHeight << 1) - 6 >> 2;
        int _cellSize = _cellSpacing << 2;
        // Centres the row of cells. For example, 24 * 4 + 6 * 3 = 114 pixels wide in a 234-pixel
        // panel starts 60 pixels in.
        int _startX = panelX
                + (panelW - _cellSize * itemCount - _cellSpacing
                * (itemCount - 1) >> 1);
        // Cells are centred vertically in the band between the header and footer rows.
        int _startY = listTop + itemHeight
                + (panelHeight - (itemHeight << 1) - _cellSize >> 1);
        for( int _j = 0; _j < GameCanvas.trackIds.length; _j++ ) {
          if( !isLocked( GameCanvas.trackIds[_j] ) ) {
            g.setColor( 11131647 );
          } else
            g.setColor( 4868682 );
          g.fillRect( _startX + (_cellSize + _cellSpacing) * _j, _startY,
                  _cellSize, _cellSize );
          // Open cells show a 1-based number; locked cells stay blank in the darker colour.
          if( !isLocked( GameCanvas.trackIds[_j] ) ) {
            Painter.drawText( 1, g, "" + (_j + 1), _startX
                    + (_cellSize + _cellSpacing) * _j
                    + (_cellSize >> 1), _startY + _cellSize
                    - (_cellSpacing << 1), 3 );
          }
          // A 2-pixel connector fills the gap between the previous cell and this one, at half the
          // cell height.
          if( _j != 0 ) {
            g.setColor( 20110 );
            g.fillRect( _startX + _cellSize
                    + (_cellSize + _cellSpacing) * (_j - 1),
                    _startY + (_cellSize >> 1) - 1, _cellSpacing, 2 );
          }
        }
        // Selection border (double-drawn offset rect)
        g.setColor( 20110 );
        // Two nested rectangles make a two-pixel border around the selected cell.
        g.drawRect( _startX + (_cellSize + _cellSpacing) * selectedIndex - 1, _startY - 1, _cellSize + 1,
              _cellSize + 1 );
        g.drawRect( _startX + (_cellSize + _cellSpacing) * selectedIndex, _startY, _cellSize - 1, _cellSize - 1 );
        // The name is found through trackNameIndex by track id, not by row.
        Painter.drawText( 1, g, GameCanvas.trackNames[GameCanvas.trackNameIndex[GameCanvas.trackIds[selectedIndex]]],
                GameCanvas.centerX, listTop + (_hh + itemHeight >> 1), 3 );
        Painter.drawText( 5, g, 4, GameCanvas.centerX, listTop
                + panelHeight
                - (_hh + itemHeight >> 1), 3 );
        paintStatusBar( g );
        GameScreen.drawSoftKeys( g, 3 );
        return;
      }
      // menuState 4 draws only the pager.
      if( menuState == 4 ) {
        GameScreen.fillBackground( g, 0 );
        paintPageCounter( g );
        return;
      }
      // States 6 and 12 scroll their wrapped text upward inside a clipped panel.
      if( menuState == 6 || menuState == 12 ) {
        GameScreen.fillBackground( g, 0 );
        paintBackground( g );
        paintFrame( g, 58, 33 );
        g.setColor( 11131647 );
        g.fillRect( panelX + margins[3] + 1, listTop + 1,
                panelW
                        - (margins[3] + 1 << 1),
                panelHeight - 1 );
        // Scrolling text that restarts below the panel
        g.setClip( panelX, listTop, panelW, panelHeight );
        // Each frame textOffset drops by one. When it would pass -textHeight - panelHeight/2 it
        // restarts at 15, and while it is above 5 it drops a second step without drawing. After a
        // restart, five frames stay blank before the text is drawn again at offset 5.
        if( (textOffset = textOffset - 1 < -textHeight
                - (panelHeight >> 1) ? 15 : textOffset - 1) > 5 )
          textOffset--;
        else
          Painter.drawText( 2, g, textLines, GameCanvas.centerX, listTop
                  + (panelHeight >> 1)
                  + textOffset, 17 );
        g.setClip( 0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight );
        paintStatusBar( g );
        GameScreen.drawSoftKeys( g, 1 );
        return;
      }
      if( menuState == 5 ) {
        GameScreen.fillBackground( g, 0 );
        paintBackground( g );
        paintFrame( g, 17, 33 );
        g.setClip( panelX, listTop, panelW, panelHeight );
        g.setColor( 11131647 );
        g.fillRect( panelX + margins[3] + 1,
                listTop + 1,
                panelW
                        - (margins[3] + 1 << 1),
                panelHeight - 1 );
        // scrollOffset falls one pixel per frame and returns to 5 once it passes -scrollLimit -
        // panelHeight. The text is drawn from the panel bottom upward and clipped to the panel.
        scrollOffset = scrollOffset - 1 < -scrollLimit
                - panelHeight ? 5 : scrollOffset - 1;
        try {
          Painter.drawText( 2, g,
                  scrollLines, GameCanvas.centerX, scrollOffset
                          + listTop
                          + panelHeight, 17 );
        } catch( Exception _ex ) {
          _ex.printStackTrace();
        }
        g.setClip( 0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight );
        paintStatusBar( g );
        GameScreen.drawSoftKeys( g, 1 );
        return;
      }
      if( menuState == 3 ) {
        GameScreen.fillBackground( g, 0 );
        paintOptions( g );
        return;
      }
      break;
    case 200:
      // paintInfo repaints the background, then the list, overlay and status bar.
      paintOverlay( g );
      paintStatusBar( g );
      paintInfo( g );
      return;
    case 300: {
      paintOverlay( g );
      paintStatusBar( g );
      paintBackground( g );
      paintFrame( g, 46, 33 );
      g.setColor( 37119 );
      // Only the three stat rows above the action rows are filled: resetTabs makes panelHeight six
      // rows, and itemCount (3) rows are subtracted.
      g.fillRect( panelX + margins[3] + 1, listTop + 1, panelW
                      - (margins[3] + 1 << 1),
              panelHeight
                      - itemHeight * itemCount - 1 );
      g.setColor( 20110 );
      // Separator between the stat rows and the action rows.
      g.drawLine( panelX + margins[3] + 1, listTop + itemHeight
                      * itemCount, panelX
                      + panelW
                      - (margins[3] + 1),
              listTop + itemHeight * itemCount );
      int _rowStart = listTop;
      int _leftX = panelX + margins[3] + 2;
      int _rightX = panelX + panelW - margins[3] - 2;
      // Highlight bar on the selected action row
      g.setColor( 20110 );
      // Action rows start three rows below listTop, so pageIndex 0..2 maps to rows 3..5.
      g.fillRect( panelX + margins[3] + 1,
              listTop + itemHeight * 3 + itemHeight * pageIndex,
              itemWidth - (margins[3] + 1 << 1), itemHeight );
      // Anchor 20 equals Graphics.TOP | Graphics.LEFT and 24 equals Graphics.TOP | Graphics.RIGHT,
      // which puts each label on the left and its value on the right.
      Painter.drawText( 1, g, 48, _leftX, _rowStart + 1,
              20 );
      Painter.drawText( 1, g, ""
              + RaceScreen.finishPosition, _rightX, _rowStart
              + 1, 24 );
      _rowStart += itemHeight;
      Painter.drawText( 1, g, 51, _leftX, _rowStart, 20 );
      Painter.drawText( 1, g, "1", _rightX, _rowStart, 24 );
      _rowStart += itemHeight;
      Painter.drawText( 1, g, 49, _leftX, _rowStart, 20 );
      Painter.drawText( 1, g, ""
              + RaceScreen.formatLapTime(
              RaceScreen.finishScore, true ), _rightX,
              _rowStart, 24 );
      _rowStart += itemHeight;
      Painter.drawText( 1, g, 47, GameCanvas.centerX, _rowStart, 17 );
      _rowStart += itemHeight;
      Painter.drawText( 1, g, 43, GameCanvas.centerX, _rowStart, 17 );
      _rowStart += itemHeight;
      Painter.drawText( 1, g, 13, GameCanvas.centerX, _rowStart, 17 );
      paintAnimation( g );
      paintOverlay( g );
      paintStatusBar( g );
      GameScreen.drawSoftKeys( g, 2 );
      return;
    }
    case 400: {
      GameScreen.fillBackground( g, 0 );
      paintBackground( g );
      paintFrame( g, 34, 33 );
      g.setColor( 11131647 );
      g.fillRect( panelX + margins[3] + 1,
              listTop + 1,
              panelW
                      - (margins[3] + 1 << 1),
              panelHeight - 1 );
      Painter.drawText( 2, g, 35, GameCanvas.centerX,
              GameCanvas.centerY, panelW - itemHeight, 3 );
      paintStatusBar( g );
      GameScreen.drawSoftKeys( g, 2 );
      break;
    }
    default:
      break;
    }
  }

  private static void paintBackground( Graphics g )
  {
    g.setColor( 37119 );
    g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
  }

  // Paged text panel with a "current/total" label
  private static void paintPageCounter( Graphics g )
  {
    paintBackground( g );
    paintFrame( g, 18, 33 );
    // The counter sits on the title bar, right-aligned at panelY; 40 equals Graphics.BOTTOM |
    // Graphics.RIGHT.
    Painter.drawText( 3, g, "" + currentPage + "/"
            + maxPage,
            panelX + panelW - margins[3], panelY, 40 );
    g.setClip( panelX, listTop, panelW, panelHeight );
    g.setColor( 11131647 );
    g.fillRect( panelX + margins[3] + 1, listTop + 1, panelW
                    - (margins[3] + 1 << 1),
            panelHeight
                    - 1 );
    // Arrows appear only when there is a page in that direction.
    if( currentPage != 1 ) {
      Painter.drawText( 2, g, "<", panelX + 1 + margins[3],
              GameCanvas.centerY, 6 );
    }
    if( currentPage != maxPage ) {
      Painter.drawText( 2, g, ">", panelX + panelW - margins[3],
              GameCanvas.centerY, 10 );
    }
    // For example, page 2 with listTop 100 and panelHeight 80 draws from y 21, and the clip shows
    // only the slice inside the panel.
    int _y = listTop - (currentPage - 1) * panelHeight + 1;
    // Text is shifted up by one panel height per page
    Painter.drawText( 2, g, textLines, GameCanvas.centerX, _y, 17 );
    g.setClip( 0, 0, GameCanvas.screenWidth,
            GameCanvas.screenHeight );
    paintStatusBar( g );
    GameScreen.drawSoftKeys( g, 1 );
  }

  private static void paintOptions( Graphics g )
  {
    paintBackground( g );
    paintFrame( g, 16, 33 );
    // Cursor highlight bar
    g.setColor( 20110 );
    g.fillRect( panelX + margins[3] + 1, listTop + itemHeight
                    * subSelection, itemWidth
    - (margins[3] << 1) - 2,
            itemHeight );
    // Equals listTop as the layout computed it.
    int _rowStart = panelY + margins[0] + margins[1];
    int _leftX = panelX + margins[3] + 2;
    // Toggle values are centred four fifths of the way across the row; for example, itemWidth 234
    // gives panelX - margins[3] + 184.
    int _rightX = panelX - margins[3] + (itemWidth / 5 << 2);
    // Option labels, with ON/OFF values for the toggles
    for( int _i = 0; _i < subMenuIds.length; _i++ ) {
      int _font = _i == subSelection ? 5
              : 1;
      Painter.drawText( _font, g, subMenuIds[_i], _leftX, _rowStart
                      + itemHeight * _i,
              20 );
      if( subMenuIds[_i] == 21 ) {
        labelIndex = GameScreen.musicEnabled ? 24 : 25;
        Painter.drawText( _font, g, "< "
                        + GameScreen.texts[labelIndex] + " >", _rightX,
                _rowStart
                        + itemHeight * _i,
                17 );
      } else if( subMenuIds[_i] == 22 ) {
        labelIndex = GameScreen.optionOn ? 24 : 25;
        Painter.drawText( _font, g, "< "
                        + GameScreen.texts[labelIndex] + " >", _rightX,
                _rowStart
                        + itemHeight * _i,
                17 );
      }
    }
    paintAnimation(g);
    paintOverlay(g);
    paintStatusBar( g );
    // Soft keys are drawn only while no message bar is moving: set 3 without a banner, set 2 with
    // one.
    if( animKind == 0 ) {
      if( bannerFlags == 0 ) {
        GameScreen.drawSoftKeys( g, 3 );
        return;
      }
      GameScreen.drawSoftKeys( g, 2 );
    }
  }

  // Draws the panel frame, striped rows and (unless type 13) the title bar
  private static void paintFrame( Graphics g, int _titleId, int _layout )
  {
    // Title 13, used by the main menu, gets no title bar and no title text.
    if( _titleId != 13 ) {
      g.setColor( 20110 );
      g.fillRect( panelX, panelY - Painter.metrics[0], panelW,
              Painter.metrics[0] );
    }
    g.setColor( 16777215 );
    g.fillRect( panelX, panelY, panelW - 1,
            panelHeight + (margins[2] << 1) );
    // Zebra-stripe alternating rows
    int _stripeStart = 0;
    // Title 46, used by screen 300, starts striping below its three stat rows.
    if( _titleId == 46 )
      _stripeStart = itemHeight * 3;
    int stripes = ( itemCount );
    // The demo main menu stripes one more row for the extra entry.
    if( DemoScreen.isDemo() && screen == 0 )
      stripes++;
    for( int _k = 0; _k < stripes; _k++ ) {
      if( _k % 2 == 0 ) {
        g.setColor( 11131647 );
        g.fillRect( panelX + margins[3], listTop + _k
                        * itemHeight + _stripeStart, panelW
                        - (margins[3] << 1) - 1,
                itemHeight );
      }
    }
    if( _titleId != 13 ) {
      g.setColor( 0 );
      g.drawRect( panelX, panelY - Painter.metrics[0], panelW - 1, Painter.metrics[0] );
    }
    // The frame extends margins[2] beyond panelHeight at each end, and the inner outline starts
    // margins[1] below panelY.
    g.drawRect( panelX, panelY, panelW - 1, panelHeight + (margins[2] << 1) );
    g.setColor( 17792 );
    g.drawRect( panelX + margins[3], panelY + margins[1], panelW
            - (margins[3] << 1) - 1,
            panelHeight );
    if( _titleId >= 0 && _titleId != 13 ) {
      Painter.drawText( 0, g, _titleId, GameCanvas.centerX, panelY,
              Graphics.BOTTOM | Graphics.HCENTER );
    }
  }

  /**
   * Sizes the screen-200 list from GameCanvas.pauseItems and puts the cursor on row 0. Callers
   * that want another row set cursorIndex afterwards, as key 128 does.
   */
  static void resetLayout()
  {
    itemCount = listLength = (itemIds = GameCanvas.pauseItems).length;
    itemWidth = GameCanvas.screenWidth - 6;
    itemHeight = Painter.metrics[1];
    panelW = itemWidth;
    panelHeight = itemCount * itemHeight;
    panelX = GameCanvas.screenWidth - panelW >> 1;
    listTop = (panelY = GameCanvas.centerY - (panelHeight >> 1)
            - margins[0]
            - margins[1]) + margins[0] + margins[1];
    cursorIndex = 0;
  }

  // In-game menu: item list, or the paged text when that mode is active
  private static void paintInfo( Graphics g )
  {
    paintBackground( g );
    // Only the background is drawn while layoutBusy is set or outside list mode; in page mode the
    // pager replaces the list.
    if( layoutBusy || (optionFlags & 0x01) == 0 ) {
      if( (optionFlags & 0x02) != 0 ) {
        paintPageCounter( g );
        GameScreen.drawSoftKeys( g, 1 );
      }
      return;
    }

    paintFrame( g, 41, 33 );
    // Cursor highlight bar
    g.setColor( 20110 );
    g.fillRect( panelX + margins[3] + 1,
            listTop
                    + itemHeight
                    * cursorIndex,
            itemWidth
                    - (margins[3] + 1 << 1),
            itemHeight );
    for( int _i = 0; _i < listLength; _i++ ) {
      int _rowY = itemHeight * _i + listTop;
      // Toggle rows append the current value between angle brackets.
      if( itemIds[_i] == 21 ) {
        Painter.drawText( 1, g, GameScreen.texts[itemIds[_i]]
                        + " < "
                        + GameScreen.texts[GameScreen.musicEnabled ? 24 : 25]
                        + " > ", GameCanvas.centerX, _rowY, 17 );
      } else if( itemIds[_i] == 22 ) {
        Painter.drawText( 1, g, GameScreen.texts[itemIds[_i]]
                        + " < "
                        + GameScreen.texts[GameScreen.optionOn ? 24 : 25]
                        + " > ", GameCanvas.centerX, _rowY, 17 );
      } else {
        Painter.drawText( 1, g, itemIds[_i],
                GameCanvas.centerX, _rowY, 17 );
      }
    }
    paintAnimation(g);
    paintOverlay(g);
    paintStatusBar( g );
    GameScreen.drawSoftKeys( g, 3 );
  }

  /**
   * Screen 300 layout: three stat rows above three action rows make a six-row panel, and pageCount
   * 3 bounds pageIndex.
   */
  static void resetTabs()
  {
    pageCount =
                      3;
    itemCount = 3;
    itemWidth = GameCanvas.screenWidth - 6;
    itemHeight = Painter.metrics[1];
    panelW = itemWidth;
    panelHeight = (itemCount + 3) * itemHeight;
    panelX = GameCanvas.screenWidth - panelW >> 1;
    listTop = (panelY = GameCanvas.centerY - (panelHeight >> 1)
            - margins[0]
            - margins[1]) + margins[0] + margins[1];
  }

  /**
   * Main-menu row count is layoutCounts[0] less 1 with the upsell (7) or less 2 without it (6),
   * with one more removed in demo mode.
   */
  private static void layoutMenu()
  {
    itemCount = upsellEnabled ? layoutCounts[0] - 1 : layoutCounts[0] - 2;
    if( DemoScreen.isDemo() )
      itemCount--;
    itemWidth = GameCanvas.screenWidth - 6;
    itemHeight = Painter.metrics[1];
    panelW = itemWidth;
      // Demo mode keeps the panel at the non-demo height, because the extra row -1 takes the row
      // that itemCount lost; for example, with the upsell, 6 rows plus 1 gives 7.
      int _rowCount = itemCount;
      if( DemoScreen.isDemo() )
        _rowCount++;
    panelHeight = _rowCount * itemHeight;
    panelX = GameCanvas.screenWidth - panelW >> 1;
    listTop = (panelY = GameCanvas.centerY - (panelHeight >> 1)
            - margins[0]
            - margins[1]) + margins[0] + margins[1];
  }

  /**
   * Lays out the options list from GameCanvas.optionItems in a panel one row taller than the list;
   * both cursors return to row 0.
   */
  private static void layoutSubMenu()
  {
    int len = ( subMenuIds = GameCanvas.optionItems ).length;
    textLength = len;
    itemCount = len;
    panelHeight = ( (len + 1) * itemHeight );
    listTop = (panelY = GameCanvas.centerY - (panelHeight >> 1)
            - margins[0]
            - margins[1]) + margins[0] + margins[1];
    selectedIndex = 0;
    subSelection = 0;
  }

  private static void layoutPager()
  {
    // Marked busy while the geometry and text are rebuilt, so paintInfo skips the list in the
    // meantime.
    layoutBusy = true;
    itemCount = layoutCounts[4];
    panelW = itemWidth;
  panelHeight=itemCount*itemHeight;
  panelX = GameCanvas.screenWidth - panelW >> 1;
  listTop = (panelY = GameCanvas.centerY - (panelHeight >> 1)
          - margins[0]
          - margins[1]) + margins[0] + margins[1];
    // The wrap width leaves room for a '<' arrow on each side plus 20 pixels.
    textHeight = Painter.textHeight( 2,
                    28,
                    panelW - (Painter.charWidth( 2, '<' ) << 1) - 20 );
    textLines = GameScreen.wrapText(
                  GameScreen.texts[28],
                  panelW
                    - (Painter.charWidth( 2, '<' ) << 1) - 20,
                  2 );
    // Number of pages needed for the text
    if( textHeight <= panelHeight )
      maxPage = 1;
    else if( textHeight % panelHeight == 0 )
      maxPage = textHeight / panelHeight;
    else
      maxPage = textHeight / panelHeight + 1;
    // maxPage is textHeight divided by panelHeight, rounded up; for example, 170 over 80 gives 3.
    // selectedIndex and currentPage restart at the first page.
    selectedIndex = 0;
    currentPage = 1;
    layoutBusy = false;
  }

  /**
   * Resets backStack and both depths. Callers in this class run it after clearPendingStack, which
   * keeps the two stacks in step.
   */
  public static void clearBackStack()
  {
    int i;
    for( i = 0; i < 20; i++ )
      backStack[i] = -1;
    pendingCount = 0;
    backCount = 0;
  }

  /**
   * Resets pendingStack and its depth; backCount is left to clearBackStack.
   */
  public static void clearPendingStack()
  {
    int _i;
    for( _i = 0; _i < 20; _i++ )
      pendingStack[_i] = -1;
    pendingCount = 0;
  }

  /**
   * Holds at most 19 values, because the push is skipped once backCount + 1 reaches 20.
   * pushPending has the same limit, so paired pushes stay in step.
   */
  private static void pushBack(int value )
  {
    if( backCount + 1 < 20 ) {
      backStack[backCount] = value;
      backCount++;
    }
  }

  private static void pushPending(int value )
  {
    if( pendingCount + 1 < 20 ) {
      pendingStack[pendingCount] = value;
      pendingCount++;
    }
  }

  /**
   * Takes a track id, not a row, and reads GameCanvas.trackLocked directly.
   */
  public static boolean isLocked( int index )
  {
    return GameCanvas.trackLocked[index];
  }

  /**
   * Clears the lock for the given track id.
   */
  public static void unlock( int index, boolean flag )
  {
    GameCanvas.trackLocked[index] = false;
  }

  /**
   * Fills the soft-key band at the bottom of the screen and draws a dark line just above it.
   */
  private static void paintStatusBar( Graphics g )
  {
    g.setColor( 20110 );
    g.fillRect( 0,
            GameCanvas.screenHeight - GameScreen.getSoftKeyHeight(),
            GameCanvas.screenWidth,
            GameScreen.getSoftKeyHeight() );
    g.setColor( 0 );
    g.drawLine( 0,
            GameCanvas.screenHeight - GameScreen.getSoftKeyHeight()
                    - 1,
            GameCanvas.screenWidth,
            GameCanvas.screenHeight - GameScreen.getSoftKeyHeight()
                    - 1 );
  }

  // Sliding message bar above the soft keys
  private static void paintAnimation( Graphics g )
  {
    if( animKind != 0 ) {
      // In the pending phase the bar first moves to the soft-key line in steps of animDistance/8,
      // and animX resets to 5 when it arrives.
      if( animPending != 0 ) {
        if( (animY += animDistance / 8) > GameCanvas.screenHeight - GameScreen.getSoftKeyHeight() ) {
          animY = GameCanvas.screenHeight - GameScreen.getSoftKeyHeight();
        }
        if( animY == GameCanvas.screenHeight - GameScreen.getSoftKeyHeight() ) {
          animPending = 0;
          animX = 5;
        }
      } else {
        // Kind 1 rises by animDistance/8 per frame until the bar is fully shown; for example,
        // animDistance 15 moves 1 pixel per frame.
        if( (animKind & 1) != 0 ) {
          animY -= animDistance / 8;
          if( animY < GameCanvas.screenHeight - GameScreen.getSoftKeyHeight() - animDistance ) {
            animY = GameCanvas.screenHeight - GameScreen.getSoftKeyHeight() - animDistance;
          }
        } else if( (animKind & 2) != 0 ) {
          // Kind 2 falls twice as fast and clears all bar state once it reaches the soft-key line.
          animY += animDistance / 8 << 1;
          if( animY > GameCanvas.screenHeight - GameScreen.getSoftKeyHeight() ) {
            animY = GameCanvas.screenHeight - GameScreen.getSoftKeyHeight();
          }
          if( animY == GameCanvas.screenHeight - GameScreen.getSoftKeyHeight() ) {
            resetAnimationState();
            animKind = 0;
            animFlags = 0;
          }
          if( menuState == 1 && animActive == 1 ) {
            int last = GameCanvas.trackIds[GameCanvas.trackIds.length - 1];
            if( !isLocked( last ) ) {
              resetAnimationState();
            }
          } else if( menuState == 3 && animActive == 1 ) {
            resetAnimationState();
          }
        }
        // Scrolling text moves 3 pixels left per frame while the bar is fully up, and restarts at
        // the right edge once it has left on the left.
        if( (animFlags & 1) != 0
            && animY == GameCanvas.screenHeight - GameScreen.getSoftKeyHeight() - animDistance
            && (animX -= 3) < -Painter.textWidth( 1, animText[animArg] ) ) {
          animX = GameCanvas.screenWidth;
        }
        // animTimer counts down only while the bar is active. When it goes below 0, the bar is
        // sent down with kind 2.
        if( animActive == 1 && --animTimer < 0 ) {
          startAnimation( 1, 2, 2, animArg );
        }
      }
      g.setColor( 20110 );
      g.fillRect( 0, animY, GameCanvas.screenWidth, animDistance );
      // Style 0x02 centres the text vertically in the bar, within the width between animX and its
      // mirror position.
      if( (animFlags & 2) != 0 ) {
        Painter.drawText( 1, g, animText[animArg], animX, animY
            + animDistance / 2, GameCanvas.screenWidth - (animX << 1), 6 );
      } else if( (animFlags & 1) != 0 ) {
        Painter.drawText( 1, g, animText[animArg], animX, animY + 1, 20 );
      }
    }
  }

  /**
   * Type 1 starts an 80-frame display at the saved bar height. animPending is 1 here because
   * animActive was just set, so the bar first settles at the soft-key line.
   */
  private static void startAnimation( int v1, int type, int v3, int arg )
  {
    animActive = 1;
    if( type == 1 ) {
      animTimer = 80;
      animDistance = animDistanceSaved;
    } else if( animActive == 0 && type == 1 ) {
      animTimer = 0;
      animX = GameCanvas.screenWidth;
      animDistance = animDistanceDefault;
    }
    animPending = animActive;
    animKind = type;
    animFlags = 0x02;
    animArg = arg;
  }

  // Yes/no confirmation panel
  private static void paintOverlay( Graphics g )
  {
    if( bannerFlags != 0 ) {
      int bottomY = 0;
      // On screen 0 the banner rests above the soft keys; on other screens it rests at the screen
      // bottom.
      if( screen != 200 && screen != 300 ) {
        if( screen == 0 ) {
          bottomY = GameScreen.getSoftKeyHeight();
        }
      } else {
        bottomY = 0;
      }
      if( (bannerFlags & 1) != 0 ) {
        // bannerY moves up by a quarter of barHeight per frame until it reaches that resting line;
        // for example, barHeight 60 gives 15-pixel steps.
        bannerY -= barHeight / 4;
        if( bannerY < GameCanvas.screenHeight - bottomY - barHeight ) {
          bannerY = GameCanvas.screenHeight - bottomY - barHeight;
        }
      } else if( (bannerFlags & 2) != 0 ) {
        // A closing banner is handled in a single paint: bannerFlags drops to 0, pendingTarget 7
        // skips drawing, and pendingExit starts the message bar with animText[0] before the panel
        // is drawn one last time.
        bannerFlags = 0;
        if( pendingTarget == 7 ) {
          return;
        }
        if( pendingExit ) {
          pendingExit = false;
          startAnimation( 1, 1, 2, 0 );
        }
      }
      paintBackground( g );
      g.setColor( 20110 );
      g.fillRect( panelX, panelY - Painter.metrics[0], panelW, Painter.metrics[0] );
      g.setColor( 16777215 );
      g.fillRect( panelX, panelY, panelW - 1, panelHeight + (margins[2] << 1) );
          for( int _i = 0; _i < itemCount; _i++ ) {
        if( _i % 2 == 0 ) {
          g.setColor( 11131647 );
          g.fillRect( panelX + margins[3], listTop + _i * itemHeight, panelW
              - (margins[3] << 1) - 1, itemHeight );
        }
      }
      g.setColor( 0 );
      g.drawRect( panelX, panelY - Painter.metrics[0], panelW - 1, Painter.metrics[0] );
      g.drawRect( panelX, panelY, panelW - 1, panelHeight + (margins[2] << 1) );
      g.setColor( 17792 );
      g.drawRect( panelX + margins[3], panelY + margins[1], panelW
          - (margins[3] << 1) - 1, panelHeight );
      g.setColor( 20110 );
      // The first row stays empty. focusRow 0 and 1 highlight rows 1 and 2, which show texts 53
      // and 54.
      g.fillRect( panelX + margins[3] + 1, listTop + itemHeight * (focusRow + 1),
          itemWidth - (margins[3] << 1) - 2, itemHeight );
      Painter.drawText( 5, g, bannerTitles[bannerIndex], GameCanvas.centerX, panelY,
          Graphics.BOTTOM | Graphics.HCENTER );
      int rowY = listTop + itemHeight;
      Painter.drawText( focusRow == 0 ? 5 : 1, g,
          53, GameCanvas.centerX, rowY,
          Graphics.TOP | Graphics.HCENTER );
      rowY += itemHeight;
      Painter.drawText( focusRow == 1 ? 5 : 1, g,
          54, GameCanvas.centerX, rowY,
          Graphics.TOP | Graphics.HCENTER );
    }
  }

    /**
     * Flag 1 opens the banner and flag 2 closes it. Opening puts focusRow on 1, so the second
     * choice is highlighted first, and sets bannerY for the current screen the way paintOverlay
     * expects.
     */
    private static void setBanner( int flags, int index )
  {
    bannerFlags = flags;
    bannerIndex = index;
    if( (bannerFlags & 1) != 0 ) {
      if( screen != 200 && screen != 300 ) {
        if( screen == 0 ) {
          bannerY = GameCanvas.screenHeight - GameScreen.getSoftKeyHeight();
        }
      } else {
        bannerY = GameCanvas.screenHeight;
      }
      focusRow = 1;
    }
  }

    /**
     * Hides the banner at once, without the closing frame that flag 2 gives.
     */
    public static void resetBanner()
  {
    bannerFlags = 0;
    bannerIndex = -1;
    bannerY = GameCanvas.screenHeight;
  }

  /**
   * With animKind at 0, paintAnimation draws nothing, so the -1 in animArg is never used as an
   * index there.
   */
  private static void resetAnimationState()
  {
    animActive = 0;
    animPending = 0;
    animKind = 0;
    animFlags = 0;
    animArg = -1;
  }
}
