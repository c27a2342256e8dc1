/*
 * Shows a map larger than the screen in a full-screen canvas, with a moving cursor, clickable
 * hotspots, an optional title bar and an optional softkey footer. Key and pointer input set a
 * scroll target (scrollX, scrollY) and the cursor, either freely or by jumping between hotspots. A
 * render thread started by start() eases animScrollX and animScrollY toward that target in
 * 1/10000-pixel units, publishes whole-pixel viewOffsetX and viewOffsetY, and repaints. Each paint
 * first marks the hotspot under the cursor as selected; the title bar then shows that hotspot's
 * status image and texts, and the fire key, taps and "currentpoly" commands pass its action to the
 * navigator. release sets render state 4, which ends the thread's loop and stops painting.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs its own render thread as the Runnable, and receives title-bar image results from
 * UrlImageLoader through onImageLoaded and onError as the ImageCallback.
 */
public class MapCanvas extends Canvas implements Runnable, CanvasListener, ImageCallback {
  private M2Active navigator;
  private TileMap viewport;
  /**
   * Hotspots are in map coordinates. paint rewrites every selected flag each frame, and the input
   * handlers read those flags, so selection always reflects the last painted cursor position.
   */
  private Hotspot[] hotspots;
  /**
   * Initial hotspot to focus in layout; -1 or an index past the array centres the cursor instead.
   */
  private int selectedIndex;
  /**
   * A value of -1 turns off the X-shaped cursor marker for that state.
   */
  private int normalMarkerColor, activeMarkerColor;
  private Image normalCursorImage, activeCursorImage;
  private Image backgroundImage;
  private int backgroundColor;
  /**
   * Screen rows of the map area; pointer handlers subtract viewTop to turn screen y into map y.
   */
  private int viewTop, viewBottom;
  private int screenWidth, screenHeight;
  /**
   * Size of the map area on screen, capped in layout at the map's own size.
   */
  private int visibleWidth, visibleHeight;
  private int halfVisibleWidth, halfVisibleHeight;
  private int mapWidth, mapHeight;
  /**
   * Scroll target in whole map pixels, the map point shown at the top-left of the map area; the
   * render thread animates toward it.
   */
  private int scrollX = 0, scrollY = 0;
  /**
   * Cursor position in map coordinates, not screen coordinates.
   */
  private int cursorX, cursorY;
  /**
   * Pixels the cursor or map moves per arrow key press.
   */
  private int scrollStep = 10;
  private boolean hasTitleBar = false;
  private int titleBarY, titleBarBottom;
  /**
   * Filled from the style in applyAttributes; layout subtracts it from the height available to the
   * map.
   */
  private int titleBarHeight = -1;
  private byte titleBarAlignment;
  private byte textAlignment;
  /**
   * As with the other colour fields here, -1 means the area is not filled.
   */
  private int titleBarColor = -1;
  private Image titleBarImage;
  private int titleBarSeparatorHeight;
  private int titleBarSeparatorColor = -1;
  /**
   * Fallback status image name and parallel per-line text arrays, shown in the title bar when the
   * selected hotspot supplies no content.
   */
  private String fallbackStatusImage;
  private String[] fallbackTexts;
  private int[] fallbackFontSizes;
  private int[] fallbackFontTypes;
  private int[] fallbackColors;
  /**
   * Margins around the title-bar image and text, overwritten from the style box in
   * applyAttributes.
   */
  private int textOffsetY = 1, textPaddingBottom = 1, textOffsetX = 1, textPaddingRight = 1, textGap = 1;
  private UrlImageLoader imageLoader;
  private Image polyImage;
  /**
   * Name of the image last requested; drawPolyImage starts a new load only when the requested name
   * differs from this.
   */
  private String currentPolyName = "";
  /**
   * Cleared by stop and release so drawPolyImage starts no new loads.
   */
  private boolean polyLoadingEnabled = true;
  private boolean hasFooterText;
  private int footerHeight;
  private int footerY, footerBottom;
  private int footerColor = -1;
  private Image footerImage;
  private int textColor = -1;
  private int fontSize;
  private int fontStyle;
  private Font textFont;
  private String leftLabel;
  private String leftCommand;
  private String rightLabel;
  private String rightCommand;
  /**
   * When true the footer is drawn over the bottom of the map area instead of shrinking it.
   */
  private boolean footerOverlaps;
  private int footerSeparatorHeight = -1;
  private int footerSeparatorColor;
  // scroll position in 1/10000 pixel units, animated towards scrollX/scrollY
  public int animScrollX = 0;
  public int animScrollY = 0;
  /**
   * Whole-pixel scroll offset actually drawn, animScroll divided by 10000; it lags behind scrollX
   * and scrollY while an animation runs, and paint and the pointer handlers use it.
   */
  public int viewOffsetX = 0;
  public int viewOffsetY = 0;
  private Thread renderThread;
  private Object renderLock = new Object();
  // render thread state: 1 = new scroll target, 2 = animating, 0 and 3 = idle, 4 = released
  private volatile byte renderState;
  /**
   * Divisor for the per-frame step: each frame moves 1/animSmoothing of the distance measured at
   * the start; zero or less jumps in one frame.
   */
  public int animSmoothing = 10;
  /**
   * Milliseconds the render thread sleeps between animation frames.
   */
  public int animFrameDelay = 100;
  /**
   * Scroll zone per axis as used by handleKey and setCursorPosition: 0 means scroll pinned at 0
   * and the cursor moves, 1 means the cursor stays centred while the map scrolls, and 2 means
   * scroll pinned at the far edge and the cursor moves.
   */
  public byte scrollStateX;
  public byte scrollStateY;
  /**
   * In handleKey, modes 0 and 3 move a free cursor with the arrows, modes 1 and 4 jump between
   * hotspot neighbours, and modes 2 to 4 let number keys 1 to 9 jump to hotspots; taps in modes 1
   * and 4 only snap to hotspots.
   */
  public byte navigationMode;
  public byte displayMode;

  /**
   * Optional images are loaded from resource paths; one that fails to load stays null and is then
   * not drawn. An Integer saved under selectionKey in selection overrides selectedIndex. Styling
   * must run before layout, because layout measures textFont and titleBarHeight.
   */
  public MapCanvas(M2Active navigator, TileMap viewport, Hotspot[] hotspots, int selectedIndex, String normalCursorPath, String activeCursorPath, int normalMarkerColor, int activeMarkerColor, int navigationMode, String backgroundPath, int backgroundColor, boolean hasTitleBar, String fallbackStatusImage, String[] fallbackTexts, int[] fallbackFontSizes, int[] fallbackFontTypes, int[] fallbackColors, String leftLabel, String leftCommand, String rightLabel, String rightCommand, boolean footerOverlaps, int footerColor, String footerPath, String selectionKey, Hashtable selection, byte displayMode) {
    this.setFullScreenMode(true);
    this.navigator = navigator;
    this.viewport = viewport;
    // The viewport and hotspots are attached with the fixed 240x320 design size, and the map size
    // is read from the viewport after attaching.
    viewport.attach(this, this.getDesignWidth(), this.getDesignHeight());
    this.mapWidth = viewport.width;
    this.mapHeight = viewport.height;
    this.hotspots = hotspots;
    this.selectedIndex = selectedIndex;
    // saveSelection writes this entry under the same key, so a reopened canvas refocuses the
    // hotspot that was last selected.
    Integer savedIndex = (Integer)selection.get(selectionKey);
    if(savedIndex != null) {
      this.selectedIndex = savedIndex.intValue();
    }

    for(int i = 0; i < hotspots.length; ++i) {
      hotspots[i].attach(this, this.getDesignWidth(), this.getDesignHeight());
    }

    this.normalMarkerColor = normalMarkerColor;
    this.activeMarkerColor = activeMarkerColor;
    if(normalCursorPath != null) {
      try {
        normalCursorImage = Image.createImage(normalCursorPath);
      }
      catch(IOException e) {
        ;
      }
    }

    if(activeCursorPath != null) {
      try {
        activeCursorImage = Image.createImage(activeCursorPath);
      }
      catch(IOException e) {
        ;
      }
    }

    this.navigationMode = (byte)navigationMode;
    this.displayMode = displayMode;
    if(backgroundPath != null) {
      try {
        backgroundImage = Image.createImage(backgroundPath);
      }
      catch(IOException e) {
        ;
      }
    }

    this.backgroundColor = backgroundColor;
    this.hasTitleBar = hasTitleBar;
    this.fallbackStatusImage = fallbackStatusImage;
    this.fallbackTexts = fallbackTexts;
    this.fallbackFontSizes = fallbackFontSizes;
    this.fallbackFontTypes = fallbackFontTypes;
    this.fallbackColors = fallbackColors;
    this.leftLabel = leftLabel;
    this.leftCommand = leftCommand;
    this.rightLabel = rightLabel;
    this.rightCommand = rightCommand;
    this.footerOverlaps = footerOverlaps;
    this.footerColor = footerColor;
    if(footerPath != null) {
      try {
        footerImage = Image.createImage(footerPath);
      }
      catch(IOException e) {
        ;
      }
    }

    this.applyAttributes(StyleRegistry.titleStyle);
    this.layout();
  }

  /**
   * Layout and attachment use this fixed 240x320 design size rather than the canvas's reported
   * size.
   */
  public int getDesignWidth() {
    return 240;
  }

  public int getDesignHeight() {
    return 320;
  }

  /**
   * Each style value is copied only when the key is present, so missing keys leave the field
   * defaults. The size and style codes are then mapped to Font constants: 0 small, 1 medium, 2
   * large, anything else medium; 0 plain, 1 bold, 2 italic, 3 underlined, anything else plain. The
   * mapped values build textFont.
   */
  private void applyAttributes(Style config) {
    Integer titleBarHeightValue = config.getInteger(277);
    if(titleBarHeightValue != null) {
      titleBarHeight = titleBarHeightValue.intValue();
    }

    Integer titleBarAlignmentValue = config.getInteger(317);
    if(titleBarAlignmentValue != null) {
      titleBarAlignment = titleBarAlignmentValue.byteValue();
    }

    Integer textAlignmentValue = config.getInteger(302);
    if(textAlignmentValue != null) {
      textAlignment = textAlignmentValue.byteValue();
    }

    Integer titleBarColorValue = config.getInteger(291);
    if(titleBarColorValue != null) {
      titleBarColor = titleBarColorValue.intValue();
    }

    Integer titleBarSeparatorHeightValue = config.getInteger(319);
    if(titleBarSeparatorHeightValue != null) {
      titleBarSeparatorHeight = titleBarSeparatorHeightValue.intValue();
    }

    Integer titleBarSeparatorColorValue = config.getInteger(229);
    if(titleBarSeparatorColorValue != null) {
      titleBarSeparatorColor = titleBarSeparatorColorValue.intValue();
    }

    Integer footerColorValue = config.getInteger(316);
    if(footerColorValue != null) {
      footerColor = footerColorValue.intValue();
    }

    Integer textColorValue = config.getInteger(294);
    if(textColorValue != null) {
      textColor = textColorValue.intValue();
    }

    Integer fontSizeValue = config.getInteger(270);
    if(fontSizeValue != null) {
      fontSize = fontSizeValue.intValue();
    }

    Integer fontStyleValue = config.getInteger(272);
    if(fontStyleValue != null) {
      fontStyle = fontStyleValue.intValue();
    }

    Integer footerSeparatorHeightValue = config.getInteger(246);
    if(footerSeparatorHeightValue != null) {
      footerSeparatorHeight = footerSeparatorHeightValue.intValue();
    }

    Integer footerSeparatorColorValue = config.getInteger(229);
    if(footerSeparatorColorValue != null) {
      footerSeparatorColor = footerSeparatorColorValue.intValue();
    }

    switch(fontSize) {
      case 0:
        fontSize = Font.SIZE_SMALL;
        break;
      case 1:
        fontSize = Font.SIZE_MEDIUM;
        break;
      case 2:
        fontSize = Font.SIZE_LARGE;
        break;
      default:
        fontSize = Font.SIZE_MEDIUM;
    }

    switch(fontStyle) {
      case 0:
        fontStyle = Font.STYLE_PLAIN;
        break;
      case 1:
        fontStyle = Font.STYLE_BOLD;
        break;
      case 2:
        fontStyle = Font.STYLE_ITALIC;
        break;
      case 3:
        fontStyle = Font.STYLE_UNDERLINED;
        break;
      default:
        fontStyle = Font.STYLE_PLAIN;
    }

    // Note the argument order is face, style, size.
    textFont = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
    // The text margins come from the style's box fields rather than from numbered keys.
    textOffsetY = config.top;
    textPaddingBottom = config.left;
    textOffsetX = config.width;
    textPaddingRight = config.height;
    textGap = config.marginY;
  }

  /**
   * Splits the design height into footer, title bar and map area, then focuses the cursor.
   * Example: font height 16 and a 1-row separator give footerHeight 19, footerY 301 and
   * footerBottom 319; a non-overlapping footer leaves 301 rows, and a 20-row top title bar leaves
   * 281, so viewTop is 20 and viewBottom is 300.
   */
  private void layout() {
    this.screenWidth = this.getDesignWidth();
    this.screenHeight = this.getDesignHeight();
    int availableHeight = this.screenHeight;
    // The footer is shown when either side has both a label and a command, or when there is a
    // footer image and at least one command.
    this.hasFooterText = this.leftLabel != null && this.leftCommand != null || this.rightLabel != null && this.rightCommand != null;
    if(!this.hasFooterText) {
      this.hasFooterText = this.footerImage != null && (this.leftCommand != null || this.rightCommand != null);
    }

    if(this.hasFooterText && this.textFont != null) {
      // Font height plus 2 pixels plus the separator rows; a taller footer image raises the height
      // to match the image.
      this.footerHeight = this.textFont.getHeight() + 2 + this.footerSeparatorHeight;
      if(this.footerImage != null && this.footerHeight < this.footerImage.getHeight()) {
        this.footerHeight = this.footerImage.getHeight();
      }

      this.footerY = availableHeight - this.footerHeight;
      this.footerBottom = this.footerY + this.footerHeight - 1;
      if(!this.footerOverlaps) {
        availableHeight -= this.footerHeight;
      }
    }

    if(this.hasTitleBar) {
      // Alignment 0 puts the title bar on top with the map below it; any other value puts it under
      // the map, directly above the footer when there is one.
      availableHeight -= this.titleBarHeight;
      if(this.titleBarAlignment == 0) {
        this.titleBarY = 0;
        this.titleBarBottom = this.titleBarHeight - 1;
        this.viewTop = this.titleBarHeight;
        this.viewBottom = this.titleBarHeight + availableHeight - 1;
      } else {
        if(this.hasFooterText) {
          this.titleBarY = this.footerY - this.titleBarHeight;
          this.titleBarBottom = this.footerY - 1;
        } else {
          this.titleBarY = availableHeight;
          this.titleBarBottom = availableHeight + this.titleBarHeight - 1;
        }

        this.viewTop = 0;
        this.viewBottom = availableHeight - 1;
      }
    } else {
      this.viewTop = 0;
      if(this.hasFooterText) {
        this.viewBottom = this.footerY - 1;
      } else {
        this.viewBottom = availableHeight - 1;
      }
    }

    this.visibleWidth = this.screenWidth;
    this.visibleHeight = availableHeight;
    // Capping at the map size keeps the scroll maths from going past the map's far edge when the
    // map is smaller than the screen.
    if(this.visibleWidth > this.mapWidth) {
      this.visibleWidth = this.mapWidth;
    }

    if(this.visibleHeight > this.mapHeight) {
      this.visibleHeight = this.mapHeight;
    }

    // Half sizes are the distances from the scroll edges at which the cursor starts or stops being
    // held centred.
    this.halfVisibleWidth = this.visibleWidth / 2;
    this.halfVisibleHeight = this.visibleHeight / 2;
    // focusCursor also snaps the animated scroll to the target, so the first frame opens at the
    // hotspot without animating. Otherwise the cursor sits mid-view with both axes in zone 1 and
    // scroll left at 0.
    if(this.selectedIndex != -1 && this.selectedIndex < this.hotspots.length) {
      this.focusCursor(this.hotspots[this.selectedIndex].centerX, this.hotspots[this.selectedIndex].centerY);
    } else {
      this.cursorX = this.visibleWidth / 2;
      this.cursorY = this.visibleHeight / 2;
      this.scrollStateX = 1;
      this.scrollStateY = 1;
    }

  }

  /**
   * Stores the index of the first selected hotspot, which depends on the last paint. When none is
   * selected nothing is written, so an older entry under the key is kept.
   */
  public void saveSelection(String key, Hashtable selection) {
    for(int i = 0; i < this.hotspots.length; ++i) {
      if(this.hotspots[i].selected) {
        selection.put(key, new Integer(i));
        break;
      }
    }

  }

  /**
   * Sets state 4 under the lock and notifies, so a render thread that is waiting wakes and leaves
   * its loop, and paint stops drawing. Then the pending image load is cancelled and the map
   * resources are dropped. start and stop must not be called afterwards, because viewport and
   * hotspots are null.
   */
  public void release() {
    synchronized(this.renderLock) {
      this.renderState = 4;
      this.renderLock.notify();
    }

    this.polyLoadingEnabled = false;
    if(this.imageLoader != null) {
      // Any exception from cancel is ignored so the rest of the teardown still runs.
      try {
        this.imageLoader.cancel();
      } catch (Exception e) {
        ;
      }

      this.imageLoader = null;
    }

    this.viewport.dispose();
    this.viewport = null;

    for(int i = 0; i < this.hotspots.length; ++i) {
      this.hotspots[i].release();
    }

    this.hotspots = null;
    this.backgroundImage = null;
    this.normalCursorImage = null;
    this.activeCursorImage = null;
    this.polyImage = null;
    this.titleBarImage = null;
  }

  /**
   * The render thread is created only once; state 1 makes its first pass move toward the current
   * scroll target. Later calls only re-enable image loading and reactivate the viewport and
   * hotspots.
   */
  public void start() {
    if(this.renderThread == null) {
      this.renderThread = new Thread(this);
      this.renderState = 1;
      this.renderThread.start();
    }

    this.polyLoadingEnabled = true;
    this.viewport.setActive(true);

    for(int i = 0; i < this.hotspots.length; ++i) {
      this.hotspots[i].setActive(true);
    }

  }

  /**
   * Pauses image loading and deactivates the viewport and hotspots; the render thread keeps
   * running and can still animate.
   */
  public void stop() {
    this.polyLoadingEnabled = false;
    if(this.imageLoader != null) {
      this.imageLoader.cancel();
    }

    this.viewport.setActive(false);

    for(int i = 0; i < this.hotspots.length; ++i) {
      this.hotspots[i].setActive(false);
    }

  }

  /**
   * Re-runs layout, which uses the fixed design size, then asks the render thread for a new pass.
   */
  public void sizeChanged(int width, int height) {
    this.layout();
    this.requestRender();
  }

  public void showNotify() {
  }

  public void hideNotify() {
  }

  private void handleCommand(String action) {
    if(action.equals("currentpoly")) {
      for(int i = 0; i < this.hotspots.length; ++i) {
        if(this.hotspots[i].selected && this.hotspots[i].action != null) {
          action = this.hotspots[i].action;
          break;
        }
      }
    }

    if(!action.equals("currentpoly")) {
      if(action.startsWith("cmd://")) {
        this.navigator.handleCommand(action.substring("cmd://".length()));
      } else {
        this.navigator.loadUrl(action);
      }
    }

  }

  /**
   * Key code -6 runs leftCommand and -7 runs rightCommand. Any other key, or either of these when
   * its command is null, is turned into a game action for handleKey.
   */
  public void keyPressed(int keyCode) {
    if(keyCode == -6 && this.leftCommand != null) {
      this.handleCommand(this.leftCommand);
    } else if(keyCode == -7 && this.rightCommand != null) {
      this.handleCommand(this.rightCommand);
    } else {
      int gameAction = this.getGameAction(keyCode);
      this.handleKey(keyCode, gameAction);
    }

  }

  /**
   * Branch order matters: number keys in modes 2 to 4 come first, then FIRE, then hotspot hopping
   * in modes 1 and 4, then free cursor moves in modes 0 and 3. In mode 2 only number keys and FIRE
   * do anything. Footer taps pass key code -1, so they never match the number-key branch.
   */
  private void handleKey(int keyCode, int gameAction) {
    if((this.navigationMode == 2 || this.navigationMode == 3 || this.navigationMode == 4) && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
      // KEY_NUM1 maps to index 0, so key 3 jumps to hotspots[2]; keys past the hotspot count are
      // ignored.
      if(keyCode - Canvas.KEY_NUM1 < this.hotspots.length) {
        this.setCursorPosition(this.hotspots[keyCode - Canvas.KEY_NUM1].centerX, this.hotspots[keyCode - Canvas.KEY_NUM1].centerY);
      }
    } else if(gameAction == Canvas.FIRE) {
      // Fires only the first selected hotspot that has an action.
      for(int i = 0; i < this.hotspots.length; ++i) {
        if(this.hotspots[i].selected && this.hotspots[i].action != null) {
          this.handleCommand(this.hotspots[i].action);
          break;
        }
      }
    } else if(this.navigationMode == 1 || this.navigationMode == 4) {
      this.selectByAction(gameAction);
    } else if(this.navigationMode == 0 || this.navigationMode == 3) {
      // In zone 0 the cursor moves down until it is half a view below scrollY, then is held
      // centred (zone 1). In zone 1 the map and cursor move together until the view's bottom
      // reaches mapHeight-1, then the cursor moves alone (zone 2). Example: mapHeight 600,
      // visibleHeight 281, scrollY 310 gives 591 < 599, so scrollY grows by min(10, 8) = 8; the
      // next press moves the cursor and enters zone 2.
      if(gameAction == Canvas.DOWN) {
        if(this.scrollStateY == 0) {
          this.cursorY += this.scrollStep;
          if(this.cursorY - this.scrollY >= this.halfVisibleHeight) {
            this.cursorY = this.scrollY + this.halfVisibleHeight;
            this.scrollStateY = 1;
          }
        } else if(this.scrollStateY == 1) {
          if(this.scrollY + this.visibleHeight < this.mapHeight - 1) {
            int scrollAmount = Math.min(this.scrollStep, this.mapHeight - 1 - (this.scrollY + this.visibleHeight));
            this.scrollY += scrollAmount;
            this.cursorY += scrollAmount;
          } else if(this.cursorY < this.mapHeight - 1) {
            this.cursorY += Math.min(this.scrollStep, this.mapHeight - 1 - this.cursorY);
            this.scrollStateY = 2;
          }
        } else if(this.cursorY < this.mapHeight - 1) {
          this.cursorY += Math.min(this.scrollStep, this.mapHeight - 1 - this.cursorY);
        }

        // Each arrow move only changes the target; the render thread animates the visible scroll.
        this.requestRender();
      } else if(gameAction == Canvas.UP) {
        // Mirror of DOWN: in zone 2 the cursor moves back up to the centre and enters zone 1; zone
        // 1 scrolls up until scrollY reaches 0, then the cursor moves alone in zone 0.
        if(this.scrollStateY == 2) {
          this.cursorY -= this.scrollStep;
          if(this.cursorY - this.scrollY <= this.halfVisibleHeight) {
            this.cursorY = this.scrollY + this.halfVisibleHeight;
            this.scrollStateY = 1;
          }
        } else if(this.scrollStateY == 1) {
          if(this.scrollY > 0) {
            int scrollAmount = Math.min(this.scrollStep, this.scrollY);
            this.scrollY -= scrollAmount;
            this.cursorY -= scrollAmount;
          } else if(this.cursorY > 0) {
            this.cursorY -= Math.min(this.scrollStep, this.cursorY);
            this.scrollStateY = 0;
          }
        } else if(this.cursorY > 0) {
          this.cursorY -= Math.min(this.scrollStep, this.cursorY);
        }

        this.requestRender();
      } else if(gameAction == Canvas.RIGHT) {
        // Same three-zone stepping as DOWN, along x, with mapWidth and visibleWidth.
        if(this.scrollStateX == 0) {
          this.cursorX += this.scrollStep;
          if(this.cursorX - this.scrollX >= this.halfVisibleWidth) {
            this.cursorX = this.scrollX + this.halfVisibleWidth;
            this.scrollStateX = 1;
          }
        } else if(this.scrollStateX == 1) {
          if(this.scrollX + this.visibleWidth < this.mapWidth - 1) {
            int scrollAmount = Math.min(this.scrollStep, this.mapWidth - 1 - this.scrollX - this.visibleWidth);
            this.scrollX += scrollAmount;
            this.cursorX += scrollAmount;
          } else if(this.cursorX < this.mapWidth - 1) {
            this.cursorX += Math.min(this.scrollStep, this.mapWidth - 1 - this.cursorX);
            this.scrollStateX = 2;
          }
        } else if(this.cursorX < this.mapWidth - 1) {
          this.cursorX += Math.min(this.scrollStep, this.mapWidth - 1 - this.cursorX);
        }

        this.requestRender();
      } else if(gameAction == Canvas.LEFT) {
        // Same three-zone stepping as UP, along x toward scrollX 0.
        if(this.scrollStateX == 2) {
          this.cursorX -= this.scrollStep;
          if(this.cursorX - this.scrollX <= this.halfVisibleWidth) {
            this.cursorX = this.scrollX + this.halfVisibleWidth;
            this.scrollStateX = 1;
          }
        } else if(this.scrollStateX == 1) {
          if(this.scrollX > 0) {
            int scrollAmount = Math.min(this.scrollStep, this.scrollX);
            this.scrollX -= scrollAmount;
            this.cursorX -= scrollAmount;
          } else if(this.cursorX > 0) {
            this.cursorX -= Math.min(this.scrollStep, this.cursorX);
            this.scrollStateX = 0;
          }
        } else if(this.cursorX > 0) {
          this.cursorX -= Math.min(this.scrollStep, this.cursorX);
        }

        this.requestRender();
      }
    }

  }

  public void keyReleased(int keyCode) {
  }

  /**
   * Moves to the selected hotspot's neighbour in the pressed direction. It does nothing when no
   * hotspot is selected, when the action is not an arrow, or when that neighbour index is -1.
   */
  public void selectByAction(int gameAction) {
    int activeIndex = -1;
    int nextIndex = -1;

    for(int i = 0; i < this.hotspots.length; ++i) {
      if(this.hotspots[i].selected) {
        activeIndex = i;
        break;
      }
    }

    if(activeIndex != -1) {
      switch(gameAction) {
        case Canvas.UP:
          nextIndex = this.hotspots[activeIndex].upIndex;
          break;
        case Canvas.LEFT:
          nextIndex = this.hotspots[activeIndex].leftIndex;
          break;
        case Canvas.RIGHT:
          nextIndex = this.hotspots[activeIndex].rightIndex;
          break;
        case Canvas.DOWN:
          nextIndex = this.hotspots[activeIndex].downIndex;
      }

      if(nextIndex != -1) {
        this.setCursorPosition(this.hotspots[nextIndex].centerX, this.hotspots[nextIndex].centerY);
      }
    }

  }

  /**
   * Picks a scroll target that centres the point when it can. Example with mapWidth 500,
   * visibleWidth 240 and half 120: x=50 gives scroll 0 (zone 0); x=300 gives 420 <= 499, so scroll
   * 180 (zone 1); x=450 gives 570 > 499, so scroll is pinned at 260 (zone 2). The cursor takes the
   * point unchanged.
   */
  public void setCursorPosition(int x, int y) {
    if(x < this.halfVisibleWidth) {
      this.scrollX = 0;
      this.scrollStateX = 0;
    } else if(x + this.halfVisibleWidth <= this.mapWidth - 1) {
      this.scrollX = x - this.halfVisibleWidth;
      this.scrollStateX = 1;
    } else {
      this.scrollX = this.mapWidth - this.visibleWidth;
      this.scrollStateX = 2;
    }

    if(y < this.halfVisibleHeight) {
      this.scrollY = 0;
      this.scrollStateY = 0;
    } else if(y + this.halfVisibleHeight <= this.mapHeight - 1) {
      this.scrollY = y - this.halfVisibleHeight;
      this.scrollStateY = 1;
    } else {
      this.scrollY = this.mapHeight - this.visibleHeight;
      this.scrollStateY = 2;
    }

    this.cursorX = x;
    this.cursorY = y;
    this.requestRender();
  }

  /**
   * Also sets the animated scroll to the target, so the render pass started by requestRender finds
   * no distance to cover and the view jumps instead of gliding.
   */
  public void focusCursor(int x, int y) {
    this.setCursorPosition(x, y);
    this.animScrollX = this.scrollX * 10000;
    this.animScrollY = this.scrollY * 10000;
  }

  /**
   * Repeats act as fresh presses: a held arrow keeps moving, and a held soft key runs its command
   * again.
   */
  public void keyRepeated(int keyCode) {
    this.keyPressed(keyCode);
  }

  /**
   * Map-area taps are turned into map coordinates with viewOffset and viewTop. Tapping inside the
   * selected hotspot fires its action; in modes 1 and 4, tapping another hotspot moves the cursor
   * to that hotspot's centre. In the footer, a centre band footerHeight wide acts as a direction
   * pad, and the sides run the left or right command.
   */
  public void pointerPressed(int x, int y) {
    if(y >= this.viewTop && y < this.viewBottom) {
      for(int i = 0; i < this.hotspots.length; ++i) {
        if(this.hotspots[i].selected) {
          if(this.hotspots[i].contains(this.viewOffsetX + x, this.viewOffsetY + y - this.viewTop) && this.hotspots[i].action != null) {
            this.handleCommand(this.hotspots[i].action);
            break;
          }
        } else if((this.navigationMode == 1 || this.navigationMode == 4) && this.hotspots[i].contains(this.viewOffsetX + x, this.viewOffsetY + y - this.viewTop)) {
          this.setCursorPosition(this.hotspots[i].centerX, this.hotspots[i].centerY);
          break;
        }
      }

      // In modes other than 1 and 4 the cursor always jumps to the tapped point, even after a
      // hotspot action has fired.
      if(this.navigationMode != 1 && this.navigationMode != 4) {
        this.setCursorPosition(this.viewOffsetX + x, this.viewOffsetY + y - this.viewTop);
      }
    } else if(y >= this.footerY && y <= this.footerBottom) {
      // the middle of the footer acts as a direction pad
      if(x > this.visibleWidth / 2 - this.footerHeight / 2 && x < this.visibleWidth / 2 + this.footerHeight / 2) {
        // Offsets from the pad centre; diagonals are split by comparing dy with dx and -dx.
        // Example: dx=-5, dy=-8 gives UP because -8 < -5; dx=-5, dy=2 gives LEFT because 2 is not
        // greater than 5.
        int dx = x - this.visibleWidth / 2;
        int dy = y - (this.footerY + this.footerHeight / 2);
        if(dx < 0) {
          if(dy < dx) {
            this.handleKey(-1, Canvas.UP);
          } else if(dy > -dx) {
            this.handleKey(-1, Canvas.DOWN);
          } else {
            this.handleKey(-1, Canvas.LEFT);
          }
        } else if(dy < -dx) {
          this.handleKey(-1, Canvas.UP);
        } else if(dy > dx) {
          this.handleKey(-1, Canvas.DOWN);
        } else {
          this.handleKey(-1, Canvas.RIGHT);
        }
      } else if(x <= this.visibleWidth / 2) {
        if(this.leftCommand != null) {
          this.handleCommand(this.leftCommand);
        }
      } else if(this.rightCommand != null) {
        this.handleCommand(this.rightCommand);
      }
    }

  }

  /**
   * In free-cursor modes the cursor and scroll target follow the finger; modes 1 and 4 ignore
   * drags.
   */
  public void pointerDragged(int x, int y) {
    if(y >= this.viewTop && y < this.viewBottom && this.navigationMode != 1 && this.navigationMode != 4) {
      this.setCursorPosition(this.viewOffsetX + x, this.viewOffsetY + y - this.viewTop);
    }

  }

  /**
   * Sets the cursor to the point where the finger lifts, with the same mode rule as dragging.
   */
  public void pointerReleased(int x, int y) {
    if(y >= this.viewTop && y < this.viewBottom && this.navigationMode != 1 && this.navigationMode != 4) {
      this.setCursorPosition(this.viewOffsetX + x, this.viewOffsetY + y - this.viewTop);
    }

  }

  /**
   * Setting state 1 under the lock and notifying wakes a waiting render thread. An animation in
   * progress sees the state leave 2, ends its frame loop, and restarts from its current position
   * toward the new target.
   */
  private void requestRender() {
    synchronized(this.renderLock) {
      this.renderState = 1;
      this.renderLock.notify();
    }

  }

  /**
   * Each pass in state 1 measures the distance to the target and falls through into the frame loop
   * of state 2. Example: target scrollX 180 from 0 with smoothing 10 gives a diff of 1,800,000 and
   * a step of 180,000 (18 pixels) per frame. The ninth frame snaps to the target, because the
   * remaining 180,000 is no more than one step. Scroll values must stay below about 214,748 pixels
   * so that multiplying by 10000 fits an int.
   */
  public void run() {
    int deltaX = 0;
    int deltaY = 0;
    int targetX = 0;
    int targetY = 0;

    while(this.renderState != 4) {
      switch(this.renderState) {
        case 1:
          // Taken before the target is read, and only from state 1, so a requestRender or release
          // meanwhile is not overwritten: it starts the next pass or ends the loop.
          synchronized(this.renderLock) {
            if(this.renderState == 1) {
              this.renderState = 2;
            }
          }
          targetX = this.scrollX * 10000;
          targetY = this.scrollY * 10000;
          int diffX = targetX - this.animScrollX;
          int diffY = targetY - this.animScrollY;
          if(this.animSmoothing > 0) {
            deltaX = diffX / this.animSmoothing;
            deltaY = diffY / this.animSmoothing;
          } else {
            deltaX = diffX;
            deltaY = diffY;
          }

          // Steps of a pixel or less are replaced by the whole difference, so short moves finish
          // in a single frame.
          if(Math.abs(deltaX) <= 10000) {
            deltaX = diffX;
          }

          if(Math.abs(deltaY) <= 10000) {
            deltaY = diffY;
          }

        // Case 1 has no break, so a newly computed step starts animating at once.
        case 2:
          // The loop ends when the state changes: reaching the target sets 0, requestRender sets 1
          // to recompute, and release sets 4.
          while(this.renderState == 2) {
            this.animScrollX += deltaX;
            // Snapping when the remaining distance is at most one step stops overshoot and handles
            // a step of 0.
            if(Math.abs(targetX - this.animScrollX) <= Math.abs(deltaX)) {
              this.animScrollX = targetX;
            }

            this.animScrollY += deltaY;
            if(Math.abs(targetY - this.animScrollY) <= Math.abs(deltaY)) {
              this.animScrollY = targetY;
            }

            // Integer division truncates, so sub-pixel progress is kept in animScroll but not
            // drawn.
            this.viewOffsetX = this.animScrollX / 10000;
            this.viewOffsetY = this.animScrollY / 10000;
            this.repaint();
            // Only state 2 is changed to 0, so a requestRender or release that arrives during the
            // last frame is kept.
            if(this.animScrollX == targetX && this.animScrollY == targetY) {
              synchronized(this.renderLock) {
                if(this.renderState == 2) {
                  this.renderState = 0;
                }
              }
            } else {
              try {
                // The thread sleeps only between unfinished frames; the final frame goes straight
                // on to the idle wait.
                Thread.sleep((long)this.animFrameDelay);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          break;
        default:
          break;
      }

      // Idle states sleep until requestRender or release notifies; the state is checked under the
      // lock they notify with, so a notify between the check and the wait is not lost.
      try {
        synchronized(this.renderLock) {
          if(this.renderState == 0 || this.renderState == 3) {
            this.renderLock.wait();
          }
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Selection is recomputed before anything is drawn, so the title bar and input handlers see the
   * hotspot under the current cursor. After the background, footer and title bar, drawing is
   * clipped to the map area and shifted into map coordinates for the viewport, visible hotspots
   * and cursor.
   */
  public void paint(Graphics graphics) {
    if(this.renderState != 4) {
      // Resets any translation left from earlier drawing so the chrome is drawn in screen
      // coordinates.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      boolean cursorOnHotspot = false;

      // Only the first hotspot containing the cursor is selected; later overlapping hotspots are
      // cleared.
      for(int i = 0; i < this.hotspots.length; ++i) {
        if(this.hotspots[i].contains(this.cursorX, this.cursorY) && !cursorOnHotspot) {
          this.hotspots[i].selected = true;
          cursorOnHotspot = true;
        } else {
          this.hotspots[i].selected = false;
        }
      }

      if(this.backgroundImage != null) {
        graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if(this.backgroundColor != -1) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, this.viewTop, this.screenWidth, this.screenHeight);
      }

      if(this.hasFooterText) {
        this.drawFooter(graphics);
      }

      if(this.hasTitleBar) {
        this.drawTitleBar(graphics);
      }

      // An overlapping footer shortens the clip by footerHeight, so the map is not drawn over the
      // footer.
      if(!this.footerOverlaps) {
        graphics.setClip(0, this.viewTop, this.visibleWidth, this.visibleHeight);
      } else {
        graphics.setClip(0, this.viewTop, this.visibleWidth, this.visibleHeight - this.footerHeight);
      }

      // After this, map point (viewOffsetX, viewOffsetY) lands at screen (0, viewTop), and the
      // hotspots and cursor are drawn with plain map coordinates.
      graphics.translate(-this.viewOffsetX - graphics.getTranslateX(), -this.viewOffsetY + this.viewTop - graphics.getTranslateY());
      this.viewport.paint(graphics, this.viewOffsetX, this.viewOffsetY, this.visibleWidth, this.visibleHeight);

      for(int i = 0; i < this.hotspots.length; ++i) {
        // Only hotspots that meet the inclusive visible rectangle are painted.
        if(this.hotspots[i].intersects(this.viewOffsetX, this.viewOffsetY, this.viewOffsetX + this.visibleWidth - 1, this.viewOffsetY + this.visibleHeight - 1)) {
          this.hotspots[i].paint(graphics);
        }
      }

      graphics.setColor(11184810);
      // A cursor image is drawn with its top-left at the cursor; the marker is a 5x5 X centred on
      // the cursor.
      if(cursorOnHotspot) {
        if(this.activeCursorImage != null) {
          graphics.drawImage(this.activeCursorImage, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
        }

        if(this.activeMarkerColor != -1) {
          graphics.setColor(this.activeMarkerColor);
          graphics.drawLine(this.cursorX - 2, this.cursorY - 2, this.cursorX + 2, this.cursorY + 2);
          graphics.drawLine(this.cursorX - 2, this.cursorY + 2, this.cursorX + 2, this.cursorY - 2);
        }
      } else {
        if(this.normalCursorImage != null) {
          graphics.drawImage(this.normalCursorImage, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
        }

        if(this.normalMarkerColor != -1) {
          graphics.setColor(this.normalMarkerColor);
          graphics.drawLine(this.cursorX - 2, this.cursorY - 2, this.cursorX + 2, this.cursorY + 2);
          graphics.drawLine(this.cursorX - 2, this.cursorY + 2, this.cursorX + 2, this.cursorY - 2);
        }
      }

      // Clears the map translation so later drawing starts from the screen origin.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

  }

  /**
   * The footer image is drawn first, so a footer colour other than -1 fills over it. The separator
   * rows run along the footer's top edge, and the labels are drawn only when textColor is set.
   */
  private void drawFooter(Graphics graphics) {
    if(this.footerImage != null) {
      graphics.drawImage(this.footerImage, 0, this.footerY, Graphics.TOP | Graphics.LEFT);
    }

    if(this.footerColor != -1) {
      graphics.setColor(this.footerColor);
      graphics.fillRect(0, this.footerY, this.screenWidth, this.footerHeight);
    }

    if(this.footerSeparatorColor != -1 && this.footerSeparatorHeight > 0) {
      graphics.setColor(this.footerSeparatorColor);

      for(int i = 0; i < this.footerSeparatorHeight; ++i) {
        graphics.drawLine(0, this.footerY + i, this.screenWidth, this.footerY + i);
      }
    }

    if(this.textColor != -1) {
      graphics.setColor(this.textColor);
      graphics.setFont(this.textFont);
      if(this.leftLabel != null) {
        // Labels are placed at 5% and 95% of the width on the footer's bottom row, with anchors
        // BOTTOM|LEFT and BOTTOM|RIGHT.
        graphics.drawString(this.leftLabel, this.screenWidth * 500 / 10000, this.footerBottom, Graphics.BOTTOM | Graphics.LEFT);
      }

      if(this.rightLabel != null) {
        graphics.drawString(this.rightLabel, this.screenWidth * 9500 / 10000, this.footerBottom, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }

  }

  /**
   * Draws the fill, the image and a separator on the edge facing the map, which is the bottom rows
   * when the bar is on top and the top rows otherwise. It then draws the selected hotspot's
   * content, or the fallback content, in the remaining text area.
   */
  private void drawTitleBar(Graphics graphics) {
    boolean hasContent = false;
    graphics.setClip(0, this.titleBarY, this.screenWidth, this.titleBarHeight);
    if(this.titleBarColor != -1) {
      graphics.setColor(this.titleBarColor);
      graphics.fillRect(0, this.titleBarY, this.screenWidth, this.titleBarHeight);
    }

    if(this.titleBarImage != null) {
      graphics.drawImage(this.titleBarImage, 0, this.titleBarY, Graphics.TOP | Graphics.LEFT);
    }

    if(this.titleBarSeparatorColor != -1) {
      graphics.setColor(this.titleBarSeparatorColor);
      // Example: titleBarBottom 19 with a 2-row separator starts at row 18, so rows 18 and 19 are
      // drawn.
      int separatorTop = this.titleBarAlignment == 0?this.titleBarBottom - this.titleBarSeparatorHeight + 1:this.titleBarY;

      for(int i = 0; i < this.titleBarSeparatorHeight; ++i) {
        graphics.drawLine(0, separatorTop + i, this.screenWidth, separatorTop + i);
      }
    }

    // The text area leaves out the separator rows on the edge facing the map.
    int textAreaTop = this.titleBarAlignment == 0?0:this.titleBarY + this.titleBarSeparatorHeight;
    int textAreaBottom = this.titleBarAlignment == 0?this.titleBarBottom - this.titleBarSeparatorHeight:this.titleBarY + this.titleBarHeight;
    graphics.setClip(0, textAreaTop, this.screenWidth, textAreaBottom + 1);

    // Content comes from the first selected hotspot. The fallback status is used when no hotspot is
    // selected or it has neither a status image nor texts.
    for(int i = 0; i < this.hotspots.length; ++i) {
      if(this.hotspots[i].selected) {
        String polyName = this.hotspots[i].statusImage;
        String[] texts = this.hotspots[i].texts;
        int[] fontSizes = this.hotspots[i].fontSizes;
        int[] fontTypes = this.hotspots[i].fontTypes;
        int[] colors = this.hotspots[i].colors;
        // A selected hotspot with neither a status image nor texts leaves hasContent false, so the
        // fallback is drawn; the loop still stops at this first selected hotspot.
        if(polyName != null || texts != null && texts.length > 0) {
          if(polyName != null) {
            this.drawPolyImage(graphics, textAreaTop, textAreaBottom, polyName);
          }

          if(texts != null && texts.length > 0) {
            this.drawTextLines(graphics, textAreaTop, textAreaBottom, texts, fontSizes, fontTypes, colors);
          }

          hasContent = true;
        }
        break;
      }
    }

    if(!hasContent) {
      if(this.fallbackStatusImage != null) {
        this.drawPolyImage(graphics, textAreaTop, textAreaBottom, this.fallbackStatusImage);
      }

      if(this.fallbackTexts != null && this.fallbackTexts.length > 0) {
        this.drawTextLines(graphics, textAreaTop, textAreaBottom, this.fallbackTexts, this.fallbackFontSizes, fallbackFontTypes, fallbackColors);
      }
    }

  }

  /**
   * Requests the image named polyName through UrlImageLoader with the 240x320 path prefix. The
   * image either comes back at once from loadImageWithPrefix or arrives later through
   * onImageLoaded; a TransferException leaves it null. The image is drawn inside the text margins,
   * then the clip is widened back to the full area.
   */
  private void drawPolyImage(Graphics graphics, int top, int bottom, String polyName) {
    try {
      // A new loader starts only when the name changes. Until onImageLoaded arrives, polyImage is
      // null and nothing is drawn. After stop or release, no further loads start.
      if(!this.currentPolyName.equals(polyName) && this.polyLoadingEnabled) {
        // The previous loader is cancelled and dropped before the new request starts.
        if(this.imageLoader != null) {
          this.imageLoader.cancel();
          this.imageLoader = null;
        }

        this.imageLoader = new UrlImageLoader();
        this.polyImage = null;
        this.currentPolyName = polyName;

        try {
          // The returned image may be null while the load is still running; onImageLoaded fills it
          // in and repaints.
          this.polyImage = this.imageLoader.loadImageWithPrefix("/poly/240x320/", polyName, this);
        } catch (TransferException e) {
          ;
        }
      }

      if(this.polyImage != null) {
        graphics.setClip(this.textOffsetX, top + this.textOffsetY, this.visibleWidth - this.textOffsetX - this.textPaddingRight, bottom - this.textPaddingBottom);
        // Alignment 0 puts the image at the left margin; any other value anchors it at the right
        // padding.
        if(this.textAlignment == 0) {
          graphics.drawImage(this.polyImage, this.textOffsetX, top + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
        } else {
          // Anchored TOP|RIGHT, so the image ends at the right padding.
          graphics.drawImage(this.polyImage, this.visibleWidth - this.textPaddingRight, top + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
        }

        graphics.setClip(0, top, this.visibleWidth, bottom + 1);
      }

    } catch (IOException e) {
      ;
    }
  }

  /**
   * Text starts to the right of the status image, shifted by its width plus textGap. Each line
   * advances by its own font height and is clipped to the margins. A single text is wrapped with
   * the first line's font; several texts are drawn one per line, unwrapped.
   */
  private void drawTextLines(Graphics graphics, int top, int bottom, String[] texts, int[] fontSizes, int[] fontTypes, int[] colors) {
    int currentY = top;
    int offsetX = 0;
    if(this.polyImage != null) {
      offsetX = this.polyImage.getWidth() + this.textGap;
    }

    String[] wrappedLines = null;
    int[] wrappedTypes = null;
    // a single text is word-wrapped to at most three lines
    if(texts.length == 1) {
      int[] fontInfo = this.resolveFont(fontSizes, fontTypes, 0);
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, fontInfo[1], fontInfo[0]);
      // Example: width 240, margins 1 and 1, and a 32-pixel image with gap 1 give 240 - 1 - 1 - 33
      // = 205 pixels per line.
      int lineWidth = this.visibleWidth - this.textOffsetX - this.textPaddingRight - offsetX;
      wrappedLines = StringUtil.wrapString(texts[0], font, lineWidth, lineWidth);
      // Lines past the third are dropped.
      if(wrappedLines.length > 3) {
        wrappedLines = new String[]{wrappedLines[0], wrappedLines[1], wrappedLines[2]};
      }

      texts = wrappedLines;
      // Missing or empty arrays give each line the fallback codes resolveFont gives the first.
      boolean given = fontSizes != null && fontSizes.length > 0 && fontTypes != null && fontTypes.length > 0;
      int typeValue = given ? fontTypes[0] : 0;
      int sizeValue = given ? fontSizes[0] : 1;
      wrappedTypes = new int[texts.length];
      int[] wrappedSizes = new int[texts.length];

      for(int i = 0; i < texts.length; ++i) {
        wrappedTypes[i] = typeValue;
        wrappedSizes[i] = sizeValue;
      }

      fontTypes = wrappedTypes;
      fontSizes = wrappedSizes;
    }

    for(int i = 0; i < texts.length; ++i) {
      // A line without its own colour keeps the colour set for the line before it.
      if(colors != null && i < colors.length) {
        graphics.setColor(colors[i]);
      }

      int[] fontInfo = this.resolveFont(fontSizes, fontTypes, i);
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, fontInfo[1], fontInfo[0]);
      graphics.setFont(font);
      // Each line moves down by its own font height and is drawn on its baseline.
      currentY += graphics.getFont().getHeight();
      // When aligned right the image sits at the right, so text starts at the left margin with the
      // clip narrowed by the image width; otherwise text starts after the image.
      if(this.textAlignment == 0) {
        graphics.setClip(this.textOffsetX + offsetX, top + this.textOffsetY, this.visibleWidth - this.textOffsetX - this.textPaddingRight - offsetX, bottom - this.textPaddingBottom);
        graphics.drawString(texts[i], this.textOffsetX + offsetX, currentY, Graphics.BASELINE | Graphics.LEFT);
      } else {
        graphics.setClip(this.textOffsetX, top + this.textOffsetY, this.visibleWidth - this.textOffsetX - this.textPaddingRight - offsetX, bottom - this.textPaddingBottom);
        graphics.drawString(texts[i], this.textOffsetX, currentY, Graphics.BASELINE | Graphics.LEFT);
      }
    }

    graphics.setClip(0, top, this.visibleWidth, bottom + 1);
  }

  /**
   * Stores the finished image and drops the loader, then repaints so the title bar draws it.
   */
  public void onImageLoaded(Image image, String path) {
    this.polyImage = image;
    this.imageLoader = null;
    this.repaint();
  }

  /**
   * Clears the loader and image; currentPolyName keeps the failed name, so the same name is not
   * requested again until a different one has been asked for.
   */
  public void onError(int responseCode, String errorText) {
    this.imageLoader = null;
    this.polyImage = null;
  }

  // maps configured codes to Font constants: result[0] is the size, result[1] the style
  private int[] resolveFont(int[] fontSizes, int[] fontTypes, int index) {
    int sizeCode = 1;
    int typeCode = 0;
    // Both arrays must reach index; otherwise medium plain is used for both. Example: index 2 with
    // two sizes falls back to both defaults even when fontTypes has a third entry.
    if(fontSizes != null && index < fontSizes.length && fontTypes != null && index < fontTypes.length) {
      sizeCode = fontSizes[index];
      typeCode = fontTypes[index];
    }

    int sizeConstant;
    switch(sizeCode) {
      case 0:
        sizeConstant = Font.SIZE_SMALL;
        break;
      case 1:
        sizeConstant = Font.SIZE_MEDIUM;
        break;
      case 2:
        sizeConstant = Font.SIZE_LARGE;
        break;
      default:
        sizeConstant = Font.SIZE_MEDIUM;
    }

    int styleConstant;
    switch(typeCode) {
      case 0:
        styleConstant = Font.STYLE_PLAIN;
        break;
      case 1:
        styleConstant = Font.STYLE_BOLD;
        break;
      case 2:
        styleConstant = Font.STYLE_ITALIC;
        break;
      case 3:
        styleConstant = Font.STYLE_UNDERLINED;
        break;
      default:
        styleConstant = Font.STYLE_PLAIN;
    }

    int[] result = new int[]{sizeConstant, styleConstant};
    return result;
  }
}
