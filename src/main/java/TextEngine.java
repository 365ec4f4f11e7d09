/*
 * Renders bitmap-font text, pages localized strings in and out of memory, and drives MIDI
 * playback, record-store saves and a few MIDlet services, all through shared static state. Text
 * becomes arrays of charTable indexes, either from encodeText or from packed string tables read by
 * loadPack. getExpandedString splices shared segments into those arrays, wrapLines splits them
 * into line tables, and drawLines and drawGlyph draw them with whichever font selectFont made
 * current. resetFontState or initCaches must run before fonts or strings are used. Audio callers
 * leave requests in static fields that the polling loop in audioLoop consumes; waitForAck spins
 * until that loop finishes a pass, so the loop must be running on another thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class TextEngine
{

  /**
   * Handed to ChunkedResourceReader.init with the "fn" prefix each time font data is read.
   */
  private static int[] resourceIds = new int[] {0, 2, 3, 4, 5};

  static final int[] lowerIndexes = new int[] {0, 1, 2, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 23, 24};

  static final int[] upperIndexes = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 27, 28};

  static final int[] digitIndexes = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

  static final int[] flagIndexes = new int[] {0, 1, 2};

  static final int[] stepIndexes = new int[] {0, 4, 8};

  /**
   * Maps a text code to its character; a code is an index into this array, so every per-glyph
   * table is sized to charTable.length.
   */
  private static char[] charTable;

  /**
   * Advance used for line-break codes, and loadFont copies it into the advance of codes 0 and 1 so
   * they behave as blanks.
   */
  private static byte spaceWidth;

  private static byte letterSpacing;

  /**
   * Vertical distance between wrapped lines and the offset used for bottom and centre anchoring.
   */
  public static int cellHeight;

  private static int capsMaxWidth;

  private static int capsMaxHeight;

  private static int maxWidth;

  private static int maxHeight;

  private static int glyphCount;

  private static int pairCount;

  private static int rowCount;

  /**
   * Per-code horizontal size used both as a glyph's advance and as the width of its clip cell in
   * drawGlyph.
   */
  private static byte[] glyphAdvance;

  /**
   * Per-code value drawGlyph uses as the height of the clip cell, and loadFont scans to find the
   * widest letter.
   */
  private static byte[] glyphWidths;

  /**
   * Distance from the baseline up to the top of the glyph's cell.
   */
  private static byte[] glyphTopOffset;

  /**
   * Position of the glyph inside the font sprite sheet, read as unsigned 0..255 at draw time.
   */
  private static byte[] glyphSrcX;

  private static byte[] glyphSrcY;

  /**
   * For composed codes, the index of the first of their two entries in the pair arrays; -1 means a
   * plain glyph.
   */
  private static short[] glyphNext;

  /**
   * Pair arrays hold two entries per composed code: the part to draw with its offsets, then the
   * code to continue with.
   */
  private static short[] pairTargets;

  private static byte[] pairDx;

  private static byte[] pairDy;

  private static MenuPanel fontSprite;

  private static int ascent;

  /**
   * Extra spacing added after every glyph advance; it is the current font's letterSpacing and is
   * part of the wrap cache key.
   */
  private static int advanceBias;

  /**
   * Index of the font whose tables are in the active fields, or -1 when none has been loaded since
   * resetFontState.
   */
  private static int loadedPage = -1;

  /**
   * Per-font copies of the active tables, filled by loadFont so selectFont can swap fonts without
   * rereading resources.
   */
  private static byte[][][] pageGlyphTables;

  private static short[][][] pageWidthTables;

  private static byte[][][] pageSrcTables;

  /**
   * Per font: space width, spacing, cell height, ascent, pair count and row count, in that order.
   */
  private static int[][] pageHeaders;

  private static short[][] pageNext;

  private static MenuPanel[] pageFonts;

  /**
   * Milliseconds carried between advanceReveal calls that have not yet revealed a character.
   */
  private static long tickAccum;

  private static int revealFrac;

  private static boolean revealUsesText;

  private static String revealText;

  private static short revealIndex;

  /**
   * Milliseconds per revealed character.
   */
  private static short revealStep;

  private static boolean revealActive;

  /**
   * Raw string arrays that still contain segment markers, indexed in step with cachedPageIds; up
   * to 19 entries.
   */
  private static short[][] cachedPageData;

  /**
   * Lazily built copies of cachedPageData with every marker replaced by its segment's codes.
   */
  private static short[][] expandedPages;

  private static short[] cachedPageIds;

  /**
   * Code arrays for segment ids, built on demand by buildSegment; 56 slots.
   */
  private static short[][] sharedSegments;

  private static int cachedCount = 0;

  /**
   * Loaded string arrays indexed by string id; null when not loaded or when the string is held in
   * cachedPageData instead.
   */
  private static short[][] stringTable;

  private static byte currentPack;

  // per slot: loaded pack, first string id, string count
  private static short[] packStatus = new short[21];

  /**
   * Five cached wrap results; entry 0 of each array is the string id it belongs to.
   */
  private static short[][] slotCache = new short[5][];

  /**
   * Slot evicted next when every slot is full; advances round-robin in releaseSlot.
   */
  private static byte nextSlot;

  /**
   * Pack-name strings indexed by pack id, as read from the "I" resource.
   */
  public static short[][] packNames;

  /**
   * Positions in the "I" list whose PACK resource exists.
   */
  public static int[] availablePacks;

  public static int[] packIds;

  public static boolean packsLoaded;

  /**
   * Set after the first failed save; loadRecord and saveRecord then return at once.
   */
  private static boolean recordsDisabled = false;

  /**
   * 0 normal, 1 a save just failed, 2 checkSaveState is waiting for the player's key response.
   */
  public static byte saveState = 0;

  /**
   * Indexed by a request's low nine bits; a playing priority track blocks a new one whose value is
   * not higher.
   */
  private static int[] soundPriority = {1, 1, 1, 1, 1};

  /**
   * Volume levels applied through VolumeControl, chosen by playerType 0 or any other value.
   */
  private static byte primaryVolume = 100;

  private static byte secondaryVolume = 100;

  private static int volumeLevel = 10;

  /**
   * Non-priority requests arriving within 300 ms of the previous accepted one are dropped.
   */
  private static long lastRequestTime = System.currentTimeMillis();

  private static boolean musicEnabled = true;

  private static boolean sfxEnabled = true;

  private static boolean vibrationOn = false;

  private static boolean paused = false;

  /**
   * True while resumeAudio rebuilds the player; most entry points spin on it through
   * waitForSwitch.
   */
  private static boolean switchingPlayer = false;

  /**
   * True while switchTrack replaces the player, so pauseAudio waits instead of closing it
   * mid-creation.
   */
  private static boolean startingPlayer = false;

  /**
   * Request value of the loaded track, or -1; bits above the resource index are kept so
   * comparisons match whole requests.
   */
  private static int currentTrack = -1;

  private static Player player;

  private static InputStream trackStream;

  /**
   * Bits 13 and 14 of the track value, used to pick both the MIME type and the volume.
   */
  private static int playerType;

  private static boolean looping = false;

  /**
   * Remaining plays; audioLoop decrements it each time the player stops and restarts until it
   * reaches zero.
   */
  private static int repeatCount;

  /**
   * MIME type per playerType; only values 0 and 1 reach createPlayer through audioLoop.
   */
  private static String[] contentTypes = new String[] {"audio/midi", "audio/midi"};

  /**
   * Priority request remembered while paused and replayed by resumeAudio.
   */
  private static int pendingRequest = -1;

  private static int pendingArg;

  private static AudioWorker audioThread;

  /**
   * Set by audioLoop after each pass and cleared when it resumes; waitForAck spins on it.
   */
  private static boolean acknowledged;

  /**
   * While true audioLoop stays parked after a pass, giving the caller sole use of the player.
   */
  private static boolean requestPending = false;

  private static boolean running;

  /**
   * One-deep mailbox from requestTrack to audioLoop; a newer request overwrites an unconsumed one.
   */
  private static int queuedRequest = -1;

  private static int queuedArg = 0;

  /**
   * Track value audioLoop should stop on its next pass; restartRequest works the same way for a
   * single extra play.
   */
  private static int stopRequest = -1;

  private static int restartRequest = -1;

  public static boolean threadStarted = false;

  private static boolean linkOpened;

  private static boolean hasInfoUrl;

  private static String pendingUrl;

  private static String infoUrl;

  /**
   * Must run before loadFont or selectFont, which index these two-font arrays directly; it forces
   * the next selectFont to copy tables.
   */
  public static void resetFontState()
  {
    loadCharTable();
    pageGlyphTables = new byte[2][5][];
    pageWidthTables = new short[2][1][];
    pageSrcTables = new byte[2][2][];
    pageHeaders = new int[2][6];
    pageNext = new short[2][];
    pageFonts = new MenuPanel[2];
    loadedPage = -1;
  }

  public static void loadFont(int fontIndex)
  {
    // A font already loaded is not reread, but its tables are not made active either; callers
    // still need selectFont.
    if (pageFonts[fontIndex] != null)
    {
      return;
    }
    ChunkedResourceReader.init("fn", resourceIds);
    int entry;
    // Font n keeps its metrics in entry 1 + 2n and its sprite sheet in the following entry; entry
    // 0 holds the character table.
    byte[] data = ChunkedResourceReader.readEntry(entry = 1 + (fontIndex << 1));
    int pos = 3;
    byte heightByte = data[0];
    byte ascentByte = data[1];
    spaceWidth = data[2];
    int extended = 0;
    pairCount = 0;
    // an extended header starts with "FAC"
    if (heightByte == 70 && ascentByte == 65 && spaceWidth == 67)
    {
      extended = 1;
      heightByte = data[3];
      ascentByte = data[4];
      spaceWidth = data[5];
      pos = 6;
    }
    letterSpacing = data[pos];
    pos++;
    ascent = ascentByte;
    cellHeight = heightByte;
    glyphCount = PackedIntReader.readShortAt(data, pos);
    pos += 2;
    if (extended != 0)
    {
      // With the extended header pos is 9 at this point (6 header bytes, one spacing byte, two
      // count bytes), so the fixed offset reads the next field.
      pairCount = PackedIntReader.readShortAt(data, 9);
      pos += 2;
    }
    rowCount = PackedIntReader.readShortAt(data, pos);
    pos += 2;
    int charCount;
    // Tables are sized to the whole character table so any code indexes them; codes without a
    // record keep zeros.
    glyphAdvance = new byte[charCount = charTable.length];
    glyphWidths = new byte[charCount];
    glyphSrcX = new byte[charCount];
    glyphSrcY = new byte[charCount];
    glyphTopOffset = new byte[charCount];
    glyphNext = new short[charCount];
    advanceBias = letterSpacing;
    if (pairCount > 0)
    {
      pairTargets = new short[pairCount << 1];
      pairDx = new byte[pairCount << 1];
      pairDy = new byte[pairCount << 1];
    }
    pageGlyphTables[fontIndex] = new byte[5][];
    pageWidthTables[fontIndex] = new short[1][];
    pageHeaders[fontIndex] = new int[6];
    pageSrcTables[fontIndex] = new byte[2][];
    short pairIndex = 0;
    // Each plain glyph record is a two-byte code followed by advance, width, sprite x, sprite y
    // and top offset.
    for (int glyph = 0;
    glyph < glyphCount;
    glyph++)
    {
      int charIndex = PackedIntReader.readShortAt(data, pos);
      pos += 2;
      glyphAdvance[charIndex] = data[pos++];
      glyphWidths[charIndex] = data[pos++];
      glyphSrcX[charIndex] = data[pos++];
      glyphSrcY[charIndex] = data[pos++];
      glyphTopOffset[charIndex] = data[pos++];
      glyphNext[charIndex] = -1;
    }
    // Each composed record has a code, advance, width and top offset, then two entries of a
    // two-byte target code with dx and dy bytes.
    for (int glyph = 0;
    glyph < pairCount;
    glyph++)
    {
      int charIndex = PackedIntReader.readShortAt(data, pos);
      pos += 2;
      glyphAdvance[charIndex] = data[pos++];
      glyphWidths[charIndex] = data[pos++];
      glyphTopOffset[charIndex] = data[pos++];
      glyphNext[charIndex] = pairIndex;
      for (int k = 0;
      k < 2;
      k++)
      {
        int target = PackedIntReader.readShortAt(data, pos);
        pos += 2;
        pairTargets[pairIndex] = (short) target;
        pairDx[pairIndex] = data[pos++];
        pairDy[pairIndex] = data[pos++];
        pairIndex++;
      }
    }
    // Codes 0 and 1 are forced to plain blanks of spaceWidth; wrapLines treats code 0 as the break
    // point.
    glyphAdvance[0] = spaceWidth;
    glyphNext[0] = -1;
    glyphAdvance[1] = spaceWidth;
    glyphNext[1] = -1;
    fontSprite = new MenuPanel();
    byte[] spriteData = ChunkedResourceReader.readEntry(entry + 1);
    fontSprite.load(spriteData, false);
    fontSprite.setIndex(0);
    // Publishes the freshly read tables into the per-font slots so selectFont can switch back to
    // them later.
    pageGlyphTables[fontIndex][0] = glyphWidths;
    pageGlyphTables[fontIndex][1] = glyphAdvance;
    pageGlyphTables[fontIndex][2] = glyphTopOffset;
    pageGlyphTables[fontIndex][3] = pairDx;
    pageGlyphTables[fontIndex][4] = pairDy;
    pageWidthTables[fontIndex][0] = pairTargets;
    pageSrcTables[fontIndex][0] = glyphSrcX;
    pageSrcTables[fontIndex][1] = glyphSrcY;
    pageNext[fontIndex] = glyphNext;
    pageHeaders[fontIndex][0] = spaceWidth;
    pageHeaders[fontIndex][1] = letterSpacing;
    pageHeaders[fontIndex][2] = cellHeight;
    pageHeaders[fontIndex][3] = ascent;
    pageHeaders[fontIndex][4] = pairCount;
    pageHeaders[fontIndex][5] = rowCount;
    pageFonts[fontIndex] = fontSprite;
    loadedPage = fontIndex;
    int charTotal = charTable.length;
    maxWidth = 0;
    maxHeight = 0;
    capsMaxWidth = 0;
    capsMaxHeight = 0;
    // Only ASCII letters count toward maxWidth and maxHeight; capsMaxWidth and capsMaxHeight only
    // take A to Z.
    for (int idx = 0;
    idx < charTotal;
    idx++)
    {
      char ch = charTable[idx];
      if (ch >= 'a' && ch <= 'z' || isUpperCase(ch))
      {
        if (glyphWidths[idx] > maxWidth)
        {
          maxWidth = glyphWidths[idx];
        }
        if (glyphTopOffset[idx] > maxHeight)
        {
          maxHeight = glyphTopOffset[idx];
        }
        if (isUpperCase(charTable[idx]))
        {
          if (glyphWidths[idx] > capsMaxWidth)
          {
            capsMaxWidth = glyphWidths[idx];
          }
          if (glyphTopOffset[idx] > capsMaxHeight)
          {
            capsMaxHeight = glyphTopOffset[idx];
          }
        }
      }
    }
    ChunkedResourceReader.release();
    System.gc();
  }

  /**
   * Copies the chosen font's tables into the active fields only when it differs from the current
   * one; the spacing is reapplied every time.
   */
  public static void selectFont(int fontIndex)
  {
    int spacing = pageHeaders[fontIndex][1];
    int target = fontIndex;
    if (loadedPage != target)
    {
      glyphWidths = pageGlyphTables[target][0];
      glyphAdvance = pageGlyphTables[target][1];
      glyphTopOffset = pageGlyphTables[target][2];
      pairDx = pageGlyphTables[target][3];
      pairDy = pageGlyphTables[target][4];
      pairTargets = pageWidthTables[target][0];
      glyphSrcX = pageSrcTables[target][0];
      glyphSrcY = pageSrcTables[target][1];
      glyphNext = pageNext[target];
      spaceWidth = (byte) pageHeaders[target][0];
      letterSpacing = (byte) pageHeaders[target][1];
      cellHeight = pageHeaders[target][2];
      ascent = pageHeaders[target][3];
      pairCount = pageHeaders[target][4];
      rowCount = pageHeaders[target][5];
      fontSprite = pageFonts[target];
    }
    loadedPage = target;
    advanceBias = spacing;
  }

  /**
   * Reads the character table once; later calls keep the existing table, and both resetFontState
   * and initCaches rely on it.
   */
  private static void loadCharTable()
  {
    if (charTable == null)
    {
      ChunkedResourceReader.init("fn", resourceIds);
      byte[] data = ChunkedResourceReader.readEntry(0);
      int pos = 0;
      // Layout is a two-byte count followed by one two-byte character per code.
      int count = PackedIntReader.readShortAt(data, 0);
      pos
          += 2;
      charTable
          = new char[count];
      for (int i = 0;
    i
         < count;
    i++)
      {
        charTable[i] = (char) PackedIntReader.readShortAt(data, pos);
        pos += 2;
      }

      ChunkedResourceReader.release();
    }
  }

  /**
   * encodeText returns null for an unknown character, so text must only use characters in
   * charTable.
   */
  public static void drawString(Graphics graphics, String text, int x, int y, int flags)
  {
    short[] codes = encodeText(text);
    drawLines(graphics, codes, x, y, 0, codes.length - 1, flags);
  }

  /**
   * Draws codes from..to on one row; callers split wrapped text into rows first. Flag bits match
   * the MIDP Graphics anchors: 64 baseline, 32 bottom, 2 vcenter, 1 hcenter, 8 right.
   */
  private static void drawLines(Graphics graphics, short[] codes, int x, int y, int from, int to, int flags)
  {
    if (from >= codes.length)
    {
      return;
    }
    if (to >= codes.length)
    {
      return;
    }
    if ((flags & 64) != 0)
    {
      y -= ascent;
    }else     if ((flags & 32) != 0)
    {
      y -= cellHeight;
    }else     if ((flags & 2) != 0)
    {
      y -= (cellHeight >> 1);
    }
    if ((flags & 1) != 0)
    {
      // Horizontal centring uses the widest line inside the range, because measureSegment measures
      // per line break.
      x -= (measureSegment(codes, from, to) >> 1);
    }else     if ((flags & 8) != 0)
    {
      x -= measureSegment(codes, from, to);
    }
    // drawGlyph takes the baseline, so the top-left y is moved down by ascent.
    int baseY = y + ascent;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int code;
    // code 65535 marks an embedded segment, 65534 a line break
    for (;
    from <= to;
    from++)
    {
      if ((code = codes[from] & 65535) != 65535)
      {
        // A line break only advances x by spaceWidth; it never moves to a new row here.
        if (code != 65534)
        {
          drawGlyph(graphics, code, x, baseY);
          x += ((codes[from] & 65535) == 65534
                ? spaceWidth
                : glyphAdvance[codes[from] & 65535]
                  + advanceBias);
        }else         {
          x += spaceWidth;
        }
      }
    }
    // Restores the caller's clip, which drawGlyph narrows per glyph.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws one code with its cell's top at y minus the top offset, clipping the sprite sheet so
   * only that glyph's region shows.
   */
  private static void drawGlyph(Graphics graphics, int glyph, int x, int y)
  {
    byte step;
    short nextGlyph;
    // composed glyphs draw their first part and continue with the second
    for (;
    glyphNext[glyph] != -1;
    glyph = nextGlyph)
    {
      int pair = glyphNext[glyph];
      int dx;
      // A negative second dx means the part is drawn at the negated value and the pen does not
      // move; otherwise dx comes from the first entry and the second gives the pen step.
      if (pairDx[pair + 1] < 0)
      {
        dx = -pairDx[pair + 1];
        step = 0;
      }else       {
        dx = pairDx[pair];
        step = pairDx[pair + 1];
      }
      // The first part is drawn recursively, so it may itself be composed.
      drawGlyph(graphics, pairTargets[pair], x + dx, y + pairDy[pair]);
      pair++;
      // The second entry names the code the loop continues with, after shifting y by its dy and x
      // by the step.
      nextGlyph = pairTargets[pair];
      y += pairDy[pair];
      x += step;
    }
    int width;
    int height;
    int srcX;
    int srcY;
    int baseY = y - glyphTopOffset[glyph];
    width = glyphAdvance[glyph];
    height = glyphWidths[glyph];
    srcX = glyphSrcX[glyph] & 255;
    srcY = glyphSrcY[glyph] & 255;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    boolean hidden;
    int drawX;
    int drawY;
    int drawW;
    int drawH;
    drawX = x;
    drawY = baseY;
    hidden = false;
    // Intersects the cell with the current clip. Example: cell x 10 width 6 against clip x 12
    // width 100 gives drawX 12 and drawW 16 - 12 = 4.
    if (x <= clipX && clipX < x + width)
    {
      drawX = clipX;
    }else     if (clipX >= x + width)
    {
      hidden = true;
    }
    if (baseY <= clipY && clipY < baseY + height)
    {
      drawY = clipY;
    }else     if (clipY >= baseY + height)
    {
      hidden = true;
    }
    if (clipX + clipWidth < x || clipY + clipHeight < baseY)
    {
      hidden = true;
    }
    if (x + width
        <= (clipWidth + clipX))
    {
      drawW = x + width - drawX;
    }else {
      drawW = clipX + clipWidth - drawX;
    }
    if (baseY + height
        <= (clipHeight + clipY))
    {
      drawH = baseY + height - drawY;
    }else {
      drawH = clipY + clipHeight - drawY;
    }
    // The clip is left untouched when the glyph lies fully outside it.
    if (hidden)
    {
      return;
    }
    graphics.setClip(drawX, drawY, drawW, drawH);
    // Offsetting by the glyph's sheet position lands that region exactly on
    // the clip cell.
    fontSprite.draw(graphics, x - srcX, baseY - srcY, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static int measureWidth(short[] codes)
  {
    return measureSegment(codes, 0, codes.length - 1);
  }

  /**
   * Returns the widest run between line breaks, minus one advanceBias for the spacing after the
   * last glyph. Example: advances 5, 6 and 4 with bias 1 give 6 + 7 + 5 = 18, returned as 17. Null
   * codes give 0 - advanceBias.
   */
  private static int measureSegment(short[] codes, int from, int to)
  {
    int best = 0;
    int run = 0;
    int code;
    if (codes == null)
    {
    }else {
      for (;
      from <= to;
      from++)
      {
        // Marker codes take no width.
        if ((code = codes[from] & 65535) != 65535)
        {
          if (code != 65534)
          {
            run += ((codes[from] & 65535) == 65534
                    ? spaceWidth
                    : glyphAdvance[codes[from] & 65535]
                      + advanceBias);
          }else           {
            if (run > best)
            {
              best = run;
            }
            run = 0;
          }
        }
      }
    }
    if (run > best)
    {
      best = run;
    }
    return best - advanceBias;
  }

  /**
   * Wraps afresh on every call; countLinesById reuses the slot cache instead.
   */
  public static int countLines(short[] codes, int width)
  {
    return (wrapLines(codes, width).length - 4) / 2;
  }

  /**
   * Chooses the frame of the active font sprite, which drawGlyph then draws from.
   */
  public static void setFrame(int frame)
  {
    fontSprite.setIndex(frame);
  }

  private static boolean isUpperCase(char ch)
  {
    if (ch >= 'A' && ch <= 'Z')
    {
      return true;
    }
    return false;
  }

  /**
   * Linear search over the cachedCount filled entries; -1 when the id's string is not held there.
   */
  private static int findCachedIndex(int id)
  {
    for (int i = 0;
    i
         < cachedCount;
    i++)
    {
      if (cachedPageIds[i] == id)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Drops expanded strings and segments; getExpandedString and buildSegment rebuild them lazily,
   * for example after a language change.
   */
  public static void clearCaches()
  {
    if (expandedPages != null)
    {
      for (int i = 0;
      i
           < 19;
      i++)
      {
        expandedPages[i] = null;
      }
    }
    if (sharedSegments != null)
    {
      for (int i = 0;
      i
           < 56;
      i++)
      {
        sharedSegments[i] = null;
      }
    }
  }

  /**
   * Reads a big-endian count then that many big-endian shorts; any read failure returns the partly
   * filled array, or null if the count was never read.
   */
  private static short[] readShortArray(DataInputStream stream)
  {
    short[] shorts = null;
    try
    {
      short count;
      shorts = new short[count = stream.readShort()];
      for (int i = 0;
      i
           < count;
      i++)
      {
        shorts[i] = (short) (((stream.readByte() & 255) << 8) + (stream.readByte() & 255));
      }
    }catch (Exception ex)
    {
    }
    return shorts;
  }

  private static String readString(DataInputStream stream)
  {
    String text = null;
    try
    {
      text = stream.readUTF();
    }catch (Exception ex)
    {
    }
    return text;
  }

  /**
   * Reuses a wrap result only when it was made for the same width, spacing and font, since any of
   * them changes the breaks; otherwise it rewraps into the id's slot.
   */
  private static short[] getWrappedText(int id, int width)
  {
    int slot = acquireSlot(id, true);
    if (slotCache[slot] == null || slotCache[slot][1] != width
         || slotCache[slot][2] != advanceBias
         || slotCache[slot][3] != loadedPage)
    {
      slotCache[slot] = wrapLines(getExpandedString(id), width);
      // wrapLines writes -1 as owner, so the slot is claimed here for acquireSlot lookups.
      slotCache[slot][0] = (short) id;
    }
    return slotCache[slot];
  }

  /**
   * Result layout: four header values, then a line-end index and line width per line. Example with
   * spaceWidth 3, bias 1, letters of advance 4 and width 20: codes a b space c d e give lines
   * ending at 2 with width 10 and at 5 with width 14.
   */
  private static short[] wrapLines(short[] codes, int width)
  {
    int[] lines;
    // header: owner id, width, spacing and font the lines were wrapped for,
    // followed by pairs of line end index and line width
    (lines = new int[(codes.length << 1) + 4])[0] = -1;
    lines[1] = width;
    lines[2] = advanceBias;
    lines[3] = loadedPage;
    int outPos = 4;
    int lineStart = 0;
    int lineWidth = 0;
    int breakIdx = 0;
    int breakWidth = 0;
    for (short idx = 0; idx < codes.length; idx++)
    {
      // An explicit line break ends the line at itself and resets the break candidate.
      if ((codes[idx] & 65535) == 65534)
      {
        lines[outPos] = idx;
        outPos++;
        lines[outPos] = lineWidth;
        outPos++;
        lineStart = idx + 1;
        lineWidth = 0;
        breakIdx = idx;
        breakWidth = 0;
      }else       {
        // Code 0 is the only soft break; the width recorded is the line's width before the blank.
        if (codes[idx] == 0)
        {
          breakIdx = idx;
          breakWidth = lineWidth;
        }
        lineWidth += ((codes[idx] & 65535) == 65534
                      ? spaceWidth
                      : glyphAdvance[codes[idx] & 65535]
                        + advanceBias);
        // The limit allows one extra advanceBias because the trailing spacing of the last glyph is
        // not visible.
        if (lineWidth > width + advanceBias)
        {
          // With no blank since the line began, or none since the previous break, the line is cut
          // just before the glyph that overflowed.
          if (breakIdx == 0 || outPos > 4
 && breakIdx == lines[outPos - 2])
          {
            breakIdx = idx - 1;
            breakWidth = measureSegment(codes, lineStart, idx - 1);
          }
          lines[outPos] = breakIdx;
          outPos++;
          lines[outPos] = breakWidth;
          outPos++;
          lineStart = breakIdx + 1;
          // Width of the text carried to the new line, measured without its trailing spacing.
          lineWidth = measureSegment(codes, lineStart, idx);
        }
      }
    }
    // Text after the last break becomes a final line; empty input yields only the header.
    if (codes.length > 0 && lineStart != codes.length)
    {
      lines[outPos] = codes.length - 1;
      outPos++;
      lines[outPos] = lineWidth;
      outPos++;
    }
    short[] result = new short[outPos];
    for (int k = 0;
    k
         < outPos;
    k++)
    {
      // Indexes and widths are narrowed to short, so values above 32767 would wrap.
      result[k] = (short) lines[k];
    }
    return result;
  }

  /**
   * Returns the slot holding id first. With allowEvict it otherwise returns the first empty slot
   * or evicts nextSlot; without it, it returns -1, which releaseSlot ignores.
   */
  private static int acquireSlot(int id, boolean allowEvict)
  {
    int free = -1;
    for (int i = 0; i < 5; i++)
    {
      if (slotCache[i] == null)
      {
        if (allowEvict && free < 0)
        {
          free = i;
        }
      }else       if (slotCache[i][0] == id)
      {
        return i;
      }
    }
    if (free >= 0)
    {
      return free;
    }
    if (allowEvict)
    {
      byte victim = nextSlot;
      releaseSlot(nextSlot);
      return victim;
    }
    return -1;
  }

  /**
   * Moving nextSlot past a released slot keeps eviction round-robin across all five.
   */
  private static void releaseSlot(int slot)
  {
    if (slot >= 0 && slot < 5 && slotCache[slot] != null)
    {
      if (nextSlot == slot)
      {
        nextSlot = (byte) ((nextSlot + 1) % 5);
      }
      slotCache[slot] = null;
    }
  }

  /**
   * Must run before any pack or string call. Only the seven loaded-pack entries are reset; the
   * first-id and count entries are overwritten by loadPack.
   */
  public static void initCaches()
  {
    loadCharTable();
    stringTable = new short[706][];
    for (int i = 0;
    i
         < 7;
    i++)
    {
      packStatus[i] = -1;
    }
    expandedPages = new short[19][];
    cachedPageData = new short[19][];
    cachedPageIds = new short[19];
    cachedCount = 0;
    for (int i = 0;
    i
         < 19;
    i++)
    {
      cachedPageIds[i] = -1;
    }
    sharedSegments = new short[56][];
  }

  /**
   * Reads the "I" resource twice: first to encode the name of every pack whose PACK resource
   * exists, then to list the positions of those packs. Any failure leaves the tables partly built.
   */
  public static void loadTextTables()
  {
    try
    {
      DataInputStream stream;
      byte count = (stream = StreamOpener.openResource("I")).readByte();
      // The second byte is the highest pack id, so the array is sized one past it.
      packNames
           = new short[stream.readByte() + 1][];
      packIds
           = new int[count];
      int loaded = 0;
      for (int i = 0;
      i
           < count;
      i++)
      {
        packIds[i] = stream.readByte();
        if (packExists(packIds[i]))
        {
          packNames[packIds[i]] = encodeText(readString(stream));
          loaded++;
        }else         {
          readString(stream);
        }
      }

      stream.close();
      availablePacks = new int[loaded];
      DataInputStream secondPass;
      byte secondCount = (secondPass = StreamOpener.openResource("I")).readByte();
      // Skips the highest-id byte read in the first pass.
      secondPass.readByte();
      int idx = 0;
      for (int i = 0;
      i
           < secondCount;
      i++)
      {
        packIds[i] = secondPass.readByte();
        readString(secondPass);
        if (packExists(packIds[i]))
        {
          availablePacks[idx] = i;
          idx++;
        }
      }

      secondPass.close();
    }catch (Exception e)
    {
      return;
    }
  }

  /**
   * Switches language: cached ids and cachedCount are reset before reloading so loadPack
   * repopulates cachedPageData, and every slot that held strings is reread from the new pack.
   */
  public static void setPack(int pack)
  {
    currentPack = (byte) pack;
    cachedCount = 0;
    for (int i = 0;
    i
         < 19;
    i++)
    {
      cachedPageIds[i] = -1;
    }
    for (int i = 0;
    i
         < 7;
    i++)
    {
      if (packStatus[i] != -1)
      {
        loadPack(i);
      }
    }
    for (int i = 0;
    i
         < 5;
    i++)
    {
      slotCache[i] = null;
    }
    clearCaches();
  }

  /**
   * A pack counts as present when its resource opens; any exception counts as absent.
   */
  private static boolean packExists(int id)
  {
    boolean found = false;
    try
    {
      DataInputStream stream;
      if ((stream = StreamOpener.openResource(new StringBuffer().append(
                                                                        "PACK").append(id).toString())) != null)
      {
        found = true;
        stream.close();
      }
    }catch (Exception e)
    {
      found = false;
    }
    return found;
  }

  /**
   * Each slot's data is found through a two-byte offset table at the start of the PACK resource;
   * the offset is skipped from just after that entry.
   */
  public static void loadPack(int slot)
  {
    if (packStatus[slot] == currentPack)
    {
      return;
    }
    try
    {
      DataInputStream stream;
      PackedIntReader.skipFully(stream = StreamOpener.openResource(new StringBuffer().append(
                                                                    "PACK").append(currentPack).toString()),
          slot << 1);
      PackedIntReader.skipFully(stream, stream.readUnsignedShort());
      // If the id and count cannot be read they stay 0 and no strings are loaded.
      short firstId = 0;
      short pageCount = 0;
      try
      {
        firstId = stream.readShort();
        pageCount =
            stream.readShort();
      }catch (Exception e)
      {
      }
      packStatus[slot + 7] = firstId;
      packStatus[slot + 14] = pageCount;
      for (int p = 0;
      p
           < pageCount;
      p++)
      {
        int pageId = firstId + p;
        stringTable[pageId] = readShortArray(stream);
        boolean hasSentinel = false;
        for (int q = 0;
        q
             < stringTable[pageId].length;
        q++)
        {
          if ((stringTable[pageId][q] & 65535) == 65535)
          {
            hasSentinel = true;
            break;
          }
        }
        // strings with embedded segments are kept apart and expanded on demand
        if (hasSentinel)
        {
          // Reloading the same id replaces its cached entry instead of adding a duplicate; at most
          // 19 such strings fit.
          int cacheIdx = -1;
          for (int k = 0;
          k
               < cachedCount;
          k++)
          {
            if (cachedPageIds[k] == pageId)
            {
              cacheIdx = k;
            }
          }
          if (cacheIdx == -1)
          {
            cachedPageData[cachedCount] = stringTable[pageId];
            cachedPageIds[cachedCount++] = (short) pageId;
          }else           {
            cachedPageData[cacheIdx] = stringTable[pageId];
            cachedPageIds[cacheIdx] = (short) pageId;
          }
          stringTable[pageId] = null;
        }
      }

      stream.close();
      System.gc();
      // Marked loaded only after every string was read; an exception leaves the slot's earlier
      // state and the next call retries.
      packStatus[slot] = currentPack;
      if (!packsLoaded)
      {
        packsLoaded = true;
      }
    }catch (Exception e)
    {
      return;
    }
  }

  /**
   * Frees each string of the slot together with its expanded copy and any wrap cached for its id.
   */
  public static void unloadPack(int slot)
  {
    if (packStatus[slot] == -1)
    {
      return;
    }
    int firstId = packStatus[slot + 7];
    short pageCount = packStatus[slot + 14];
    for (int p = 0;
    p
         < pageCount;
    p++)
    {
      stringTable[firstId] = null;
      int cacheIdx;
      if ((cacheIdx = findCachedIndex(firstId)) >= 0)
      {
        expandedPages[cacheIdx] = null;
      }
      // acquireSlot without eviction finds the id's slot or -1, so only an existing wrap is
      // dropped.
      releaseSlot(acquireSlot(firstId, false));
      firstId++;
    }
    packStatus[slot] = -1;
  }

  public static void unloadAllPacks()
  {
    for (int i = 0;
    i
         < 7;
    i++)
    {
      unloadPack(i);
    }
  }

  public static void drawStringLines(Graphics graphics, short[] codes, int x, int y, int flags)
  {
    drawLinesAligned(graphics, codes, codes.length - 1, x, y, flags);
  }

  public static void drawTextById(Graphics graphics, int id, int x, int y, int flags)
  {
    short[] codes = getExpandedString(id);
    drawLinesAligned(graphics, codes, codes.length - 1, x, y, flags);
  }

  /**
   * The horizontal offset is computed once over the widest line and the flag is cleared so
   * drawLines does not shift again.
   */
  private static void drawLinesAligned(Graphics graphics, short[] codes, int to, int x, int y, int flags)
  {
    int startX = x;
    int mode = flags;
    if ((flags & 1) != 0)
    {
      startX = x - (measureSegment(codes, 0, to) >> 1);
      mode = flags & ~1;
    }else     if ((flags & 8) != 0)
    {
      startX = x - measureSegment(codes, 0, to);
      mode = flags & ~8;
    }
    drawLines(graphics, codes, startX, y, 0, to, mode | 16);
  }

  /**
   * getWrappedText reuses a cached wrap for the id; drawWrappedLines wraps on every call.
   */
  public static boolean drawWrappedById(Graphics graphics, int id, int x, int y, int width, int height, int firstLine, int flags)
  {
    return drawWrappedCore(graphics, getExpandedString(id), getWrappedText(id, width), x, y, width, height, firstLine, flags);
  }

  public static boolean drawWrappedLines(Graphics graphics, short[] codes, int x, int y, int width, int height, int flags)
  {
    return drawWrappedCore(graphics, codes, wrapLines(codes, width), x, y, width, height, 0, flags);
  }

  /**
   * Draws lines from firstLine down, returning false when the box filled before the last line and
   * true when everything from firstLine fit.
   */
  private static boolean drawWrappedCore(Graphics graphics, short[] codes, short[] lines, int x, int y, int width, int height, int firstLine, int flags)
  {
    int lineCount = (lines.length - 4) / 2;
    if (firstLine >= lineCount)
    {
      return true;
    }
    int baseX = x;
    int lh = cellHeight;
    int prevEnd = 0;
    // Flag 2 centres the block vertically; when it is taller than the box, only half the leftover
    // of a partial line is added.
    if ((flags & 2) != 0)
    {
      int pad;
      if ((pad = (height - (lineCount * lh)) / 2) > 0)
      {
        y += pad;
      }else       {
        y += ((height % lh) / 2);
      }
    }
    if ((flags & 32) != 0)
    {
      int pad;
      if ((pad = height - (lineCount * lh)) > 0)
      {
        y += pad;
      }else       {
        if ((firstLine = lineCount - height / lh)
            < 0)
        {
          firstLine = 0;
        }
      }
    }
    // Horizontal alignment is applied per line from the widths stored in the line table.
    boolean centerOff = false;
    boolean rightOff = false;
    if ((flags & 1) != 0)
    {
      baseX = x + (width >> 1);
      centerOff = true;
    }else     if ((flags & 8) != 0)
    {
      baseX = x + width;
      rightOff = true;
    }
    // A line is only drawn while its top stays within height - lh. Example: y 0, height 40, lh 14
    // gives a limit of 26, so lines at 0 and 14 draw, then y 28 stops with false if lines remain.
    int limitY = height + (y - lh);
    if (firstLine != 0)
    {
      // A line starts one code after the previous line's end, so the blank or break ending a line
      // belongs to that line.
      prevEnd = lines[2 * (firstLine - 1) + 4] + 1;
    }
    for (;
    firstLine < lineCount;
    firstLine++)
    {
      int shift = 0;
      int idx = (firstLine << 1) + 4;
      if (centerOff)
      {
        shift = lines[idx + 1] / 2;
      }
      if (rightOff)
      {
        shift = lines[idx + 1];
      }
      drawLines(graphics, codes, baseX - shift, y, prevEnd, lines[idx], 20);
      if ((y += lh) > limitY
          && firstLine
          < (lineCount - 1))
      {
        return false;
      }
      prevEnd = lines[idx] + 1;
    }
    return true;
  }

  /**
   * Precondition: id is either loaded in stringTable or held among the cached ids; otherwise the
   * -1 index fails.
   */
  public static short[] getExpandedString(int id)
  {
    if (stringTable[id] != null)
    {
      return stringTable[id];
    }
    int cacheIdx = findCachedIndex(id);
    if (expandedPages
             [cacheIdx]
        == null)
    {
      short[] cached;
      int length = (cached = cachedPageData[cacheIdx]).length;
      // each marker and its segment id are replaced by the segment's codes
      for (int i = 0;
      i
           < cached.length;
      i++)
      {
        if ((cached[i] & 65535) == 65535)
        {
          length -= 2;
          i++;
          short segId = cached[i];
          if (sharedSegments[segId] == null)
          {
            // buildSegment may itself call getExpandedString, so segments can nest.
            sharedSegments[segId] = buildSegment(segId);
          }
          length += sharedSegments[segId].length;
        }
      }

      int pos = 0;
      short[] expanded = new short[length];
      for (int i = 0;
      i
           < cached.length;
      i++)
      {
        if ((cached[i] & 65535) == 65535)
        {
          i++;
          for (int k = 0;
          k
               < sharedSegments[cached[i]].length;
          k++)
          {
            expanded[pos++] = sharedSegments[cached[i]][k];
          }
        }else         {
          expanded[pos++] = cached[i];
        }
      }

      expandedPages[cacheIdx] = expanded;
      // The expanded text differs from what any earlier wrap saw, so a cached wrap for this id is
      // dropped.
      releaseSlot(acquireSlot(cachedPageIds[cacheIdx], false));
    }
    return expandedPages[cacheIdx];
  }

  /**
   * Each character becomes its charTable index by linear search and '\n' becomes -2, read as
   * 65534; one unknown character makes the whole result null.
   */
  public static short[] encodeText(String text)
  {
    int length = text.length();
    char[] chars = text.toCharArray();
    short[] codes = new short[length];
    for (int i = 0;
    i
         < length;
    i++)
    {
      char ch;
      if ((ch = chars[i]) != 10)
      {
        int k;
        for (k = 0;
        k
             < charTable.length;
        k++)
        {
          if (ch == charTable[k])
          {
            codes[i] = (short) k;
            break;
          }
        }

        if (k == charTable.length)
        {
          return null;
        }
      }else       {
        codes[i] = -2;
      }
    }

    return codes;
  }

  /**
   * Inverse of encodeText; a null array gives an empty string.
   */
  public static String decodeText(short[] codes)
  {
    if (codes == null)
    {
      return "";
    }
    int length = codes.length;
    StringBuffer buffer = new StringBuffer();
    int code;
    for (int i = 0;
    i
         < length;
    i++)
    {
      if ((code = codes[i] & 65535) == 65534)
      {
        buffer.append('\n');
      }else       {
        buffer.append(charTable[code]);
      }
    }

    return buffer.toString();
  }

  public static int countLinesById(int id, int width)
  {
    return (getWrappedText(id, width).length - 4) / 2;
  }

  public static String getTextById(int id)
  {
    return decodeText(getExpandedString(id));
  }

  public static int measureText(String text)
  {
    return measureWidth(encodeText(text));
  }

  public static int measureById(int id)
  {
    return measureWidth(getExpandedString(id));
  }

  /**
   * Reveals 65 ms per character; the text is encoded and wrapped again on every drawRevealFrame.
   */
  public static void startReveal(String text)
  {
    revealText = text;
    tickAccum = 0L;
    revealIndex = 0;
    revealFrac = 0;
    revealStep = 65;
    revealActive = true;
    revealUsesText = true;
  }

  /**
   * Adds elapsed time and advances one character per whole step, reporting true once the index
   * reaches the last code. Example: 200 ms at 65 ms per step reveals three characters and keeps 5
   * ms.
   */
  public static boolean advanceReveal(long elapsed)
  {
    int length;
    if (revealUsesText)
    {
      length = revealText.length();
    }else     {
      length = getExpandedString(0).length;
    }
    if (revealActive)
    {
      tickAccum
          += elapsed;
      while (tickAccum
             > revealStep)
      {
        tickAccum -= revealStep;
        if (++revealIndex
            == (length - 1))
        {
          revealActive = false;
          return true;
        }
      }

    }else     if (revealIndex
          == (length - 1))
    {
      return true;
    }
    return false;
  }

  /**
   * Draws full lines until the one containing revealIndex, which is drawn only up to that code
   * before returning false; true means everything is shown.
   */
  public static boolean drawRevealFrame(Graphics graphics, int x, int y, int width, int height)
  {
    short[] codes;
    short[] lines;
    if (revealUsesText)
    {
      codes = encodeText(revealText);
      lines = wrapLines(codes, width);
    }else     {
      codes = getExpandedString(0);
      lines = getWrappedText(0, width);
    }
    int lineCount;
    if ((lineCount = (lines.length - 4) / 2) <= 0)
    {
      return true;
    }
    int lh = cellHeight;
    int startLine = 0;
    int top;
    // Same vertical centring rule as flag 2 in drawWrappedCore.
    if ((height - (lineCount * lh)) / 2 > 0)
    {
      top = y + (height - (lineCount * lh)) / 2;
    }else     {
      top = y + ((height % lh) / 2);
    }
    int limit = height + (top - lh);
    for (int line = 0;
    line
         < lineCount;
    line++)
    {
      int idx = (line << 1) + 4;
      if (lines[idx]
          >= revealIndex
          && revealIndex != (codes.length - 1))
      {
        drawLines(graphics, codes, x, top, startLine, revealIndex, 20);
        return false;
      }
      drawLines(graphics, codes, x, top, startLine, lines[idx], 20);
      if ((top += lh) > limit
          && line
          < (lineCount - 1))
      {
        return false;
      }
      startLine = lines[idx] + 1;
    }
    return true;
  }

  public static void clearRevealText()
  {
    revealText = null;
  }

  /**
   * Opens the store without creating it when it is listed, otherwise creates it, and falls back to
   * creating when listing fails.
   */
  private static RecordStore openRecordStore(String name)
  {
    RecordStore store = null;
    String[] names = null;
    try
    {
      names = RecordStore.listRecordStores();
    }catch (Exception e)
    {
    }
    if (names != null)
    {
      try
      {
        int i;
        for (i = 0;
        i
             < names.length;
        i++)
        {
          if (names[i].compareTo(name) == 0)
          {
            store = RecordStore.openRecordStore(name, false);
            break;
          }
        }

        if (i
            == names.length)
        {
          store = RecordStore.openRecordStore(name, true);
        }
      }catch (Exception e)
      {
      }
    }
    if (store == null)
    {
      try
      {
        store = RecordStore.openRecordStore(name, true);
      }catch (Exception e)
      {
      }
    }
    // a new store gets its five empty records
    try
    {
      // A new store gets records 1 to 5 so that later saves can always use setRecord.
      if (store.getNextRecordID()
          == 1)
      {
        try
        {
          for (int i = 0;
          i
               < 5;
          i++)
          {
            store.addRecord(new byte[0], 0, 0);
          }
        }catch (Exception e)
        {
        }
      }
    }catch (Exception e)
    {
    }
    return store;
  }

  /**
   * After a failed save, waits for the player's answer: one key mask exits the application,
   * another clears the state back to 0.
   */
  public static void checkSaveState()
  {
    if (saveState == 1)
    {
      saveState = 2;
    }
    if (saveState == 2)
    {
      if (StreamOpener.isPressed(532480L, 532480L))
      {
        StreamOpener.exitApp();
        return;
      }
      if (StreamOpener.isPressed(4096L, 4096L))
      {
        saveState = 0;
      }
    }
  }

  /**
   * Callers use ids 0 to 4; record ids start at 1, hence the increment. Returns null when records
   * are disabled or reading fails.
   */
  public static ByteArrayInputStream loadRecord(int recordId)
  {
    ++recordId;
    ByteArrayInputStream stream = null;
    if (recordsDisabled)
    {
      return null;
    }
    RecordStore store = openRecordStore("Tekken2DRMS");
    try
    {
      byte[] record;
      if ((record = store.getRecord(recordId)) != null)
      {
        stream = new ByteArrayInputStream(record);
      }
      store.closeRecordStore();
    }catch (Exception e)
    {

    }
    return stream;
  }

  public static boolean saveRecord(int recordId, ByteArrayOutputStream stream)
  {
    if (recordsDisabled)
    {
      return false;
    }
    boolean ok = false;
    ++recordId;
    RecordStore store = null;
    try
    {
      byte[] bs = stream.toByteArray();
      (store = openRecordStore("Tekken2DRMS"))
          .setRecord(recordId, bs, 0, bs.length);
      try
      {
        store.closeRecordStore();
      }catch (Exception e)
      {

      }
      ok = true;
    }catch (Exception e)
    {
      // a failed setRecord still closes the store it opened
      try
      {
        store.closeRecordStore();
      }catch (Exception e2)
      {
      }
    }
    // One failure disables all later record access and sets saveState to 1 for checkSaveState.
    recordsDisabled |= !ok;
    saveState
        = ok ? (byte) 0 : 1;
    return ok;
  }

  /**
   * Forgets the current track and closes the player, so the next request builds a new one.
   */
  private static void resetPlayback()
  {
    currentTrack = -1;
    playerType
        = -1;
    repeatCount
        = 0;
    closePlayer();
    looping
        = false;
  }

  private static void closePlayer()
  {
    try
    {
      if (player != null)
      {
        player.close();
        player = null;
      }
    }catch (Throwable e)
    {

    }
  }

  /**
   * Scales the volumes of c.p by level, 0 to 10, from the next start of a player.
   */
  public static void setVolume(int level)
  {
    volumeLevel = level;
  }

  /**
   * Sets the volume for the player's type before starting; failures are ignored and leave the
   * player as it was.
   */
  private static void startPlayback()
  {
    try
    {
      VolumeControl control;
      if ((control = (VolumeControl) player.getControl("VolumeControl"))
          != null)
      {
        if (playerType == 0)
        {
          control.setLevel(primaryVolume * volumeLevel / 10);
        }else         {
          control.setLevel(secondaryVolume * volumeLevel / 10);
        }
      }
      player.start();
    }catch (Throwable e)
    {

    }
  }

  /**
   * The low nine bits pick resource "a<n>" and bits 13 and 14 pick the MIME type; on failure
   * player may stay null.
   */
  private static void createPlayer()
  {
    try
    {
      trackStream
          = StreamOpener.openResource(new StringBuffer().append(
                                                                "a").append(currentTrack & 511).toString());
      playerType
          = (currentTrack >> 13) & 3;
      (player
           = Manager.createPlayer(trackStream, contentTypes[playerType]))
          .prefetch();
    }catch (Throwable e)
    {

    }
  }

  private static void stopPlayer()
  {
    try
    {
      player.stop();
    }catch (Throwable e)
    {
    }
    repeatCount
        = 0;
    pendingRequest = -1;
  }

  /**
   * Sets requestPending and spins until audioLoop finishes a pass, which parks the loop; the
   * caller must clear requestPending afterwards to let it run again.
   */
  private static void waitForAck()
  {
    for (requestPending
         = true;
         !acknowledged;
         )
    {
      try
      {
        Thread.sleep(1);
      }catch (Exception e)
      {
      }
    }
  }

  public static void startAudioThread()
  {
    threadStarted = true;
    new Thread(audioThread = new AudioWorker()).start();
  }

  /**
   * startingPlayer lets pauseAudio wait until the new player exists. Returns -1 while paused and 0
   * otherwise, including when the track is already loaded.
   */
  private static int switchTrack(int track)
  {
    startingPlayer = true;
    waitForSwitch();
    if (paused)
    {
      startingPlayer = false;
      return -1;
    }
    if (currentTrack == track)
    {
      startingPlayer = false;
      return 0;
    }
    if (currentTrack > 0)
    {
      resetPlayback();
    }
    currentTrack = track;
    createPlayer();
    startingPlayer = false;
    return 0;
  }

  /**
   * Bit 15 marks a priority request: it is remembered while paused and bypasses the 300 ms
   * throttle. A still-unconsumed request gets one 1 ms wait and is then overwritten.
   */
  public static void requestTrack(int request, int arg)
  {
    waitForSwitch();
    if (paused)
    {
      if ((request & 32768) != 0)
      {
        pendingRequest = request;
        pendingArg = arg;
      }
      return;
    }
    long now;
    if ((now = System.currentTimeMillis())
        - lastRequestTime
        < 300L
        && (request & 32768) == 0)
    {
      return;
    }
    lastRequestTime = now;
    if (queuedRequest >= 0)
    {
      try
      {
        Thread.sleep(1);
      }catch (Exception e)
      {
      }
    }
    queuedRequest = request;
    queuedArg = arg;
  }

  private static void waitForSwitch()
  {
    while (switchingPlayer)
    {
      try
      {
        Thread.sleep(1);
      }catch (Exception e)
      {
      }
    }
  }

  /**
   * Rebuilds and restarts the player for the remaining plays, releases the loop that pauseAudio
   * left parked, then replays a request that arrived while paused.
   */
  public static void resumeAudio()
  {
    if (paused)
    {
      switchingPlayer = true;
      paused = false;
      if (repeatCount != 0)
      {
        repeatCount--;
        createPlayer();
        startPlayback();
      }
      requestPending = false;
      switchingPlayer = false;
      if (pendingRequest >= 0)
      {
        requestTrack(pendingRequest, pendingArg);
        pendingRequest = -1;
      }
    }
  }

  public static void silenceAudio()
  {
    stopMusic();
  }

  /**
   * Parks the loop, closes any player and releases the loop; a priority request held during a
   * pause is discarded.
   */
  public static void stopMusic()
  {
    pendingRequest = -1;
    waitForSwitch();
    if (paused)
    {
      return;
    }
    waitForAck();
    if (player != null)
    {
      resetPlayback();
    }
    looping
        = false;
    requestPending = false;
    System.gc();
  }

  /**
   * Waits out track creation and switching, then parks the loop and closes the player. The loop
   * stays parked until resumeAudio clears requestPending.
   */
  public static void pauseAudio()
  {
    while (startingPlayer)
    {
      try
      {
        Thread.sleep(1);
      }catch (Exception e)
      {
      }
    }
    waitForSwitch();
    if (!paused)
    {
      paused = true;
      waitForAck();
      queuedRequest = -1;
      // A looping track keeps its remaining count, less the interrupted play, so resumeAudio can
      // continue it.
      if (looping)
      {
        if (repeatCount > 0)
        {
          repeatCount--;
        }
      }else       {
        repeatCount = 0;
      }
      if (repeatCount == 0)
      {
        currentTrack = -1;
      }
      closePlayer();
    }
  }

  /**
   * Uses stopRequest as a one-deep mailbox, waiting for audioLoop to consume any earlier stop; a
   * repeated stop is ignored.
   */
  public static void requestStop()
  {
    if (pendingRequest == 32769)
    {
      pendingRequest = -1;
    }
    if (paused && !looping)
    {
      return;
    }
    if (stopRequest == 32769)
    {
      return;
    }
    while (stopRequest >= 0)
    {
      try
      {
        Thread.sleep(1);
      }catch (Exception e)
      {
      }
    }
    stopRequest = 32769;
  }

  /**
   * Stops the current track if it is playing, otherwise cancels its remaining plays, with the loop
   * parked during the change.
   */
  public static void releasePlayback()
  {
    if (!paused)
    {
      waitForAck();
      if (currentTrack >= 0)
      {
        if (player != null && player.getState() == Player.STARTED)
        {
          stopPlayer();
        }else         {
          repeatCount
              = 0;
        }
      }
      looping
          = false;
      requestPending = false;
    }
  }

  /**
   * Only a started player on track value 32768 counts.
   */
  public static boolean isPlaying()
  {
    if (player != null && player.getState() == Player.STARTED
        && 32768
        == currentTrack)
    {
      return true;
    }
    return false;
  }

  /**
   * Runs until running is cleared: applies stop and restart requests, starts a queued request,
   * repeats finished tracks, then signals the pass done and sleeps in 20 ms steps while
   * requestPending holds.
   */
  public static void audioLoop()
  {
    running = true;
    int stopTrack;
    int request;
    int arg;
    int track;
    int currentIdx;
    boolean isPriority;
    do
    {
      if (stopRequest >= 0)
      {
        stopTrack = stopRequest;
        if (currentTrack == stopTrack)
        {
          if (player != null && player.getState() == Player.STARTED)
          {
            stopPlayer();
          }else           {
            repeatCount
                = 0;
          }
        }
        if (stopRequest == queuedRequest)
        {
          queuedRequest = -1;
        }
        stopRequest = -1;
      }
      int restartTrack;
      if (restartRequest >= 0)
      {
        // A restart while the track still plays leaves exactly one more play; otherwise the count
        // is cleared.
        restartTrack = restartRequest;
        if (currentTrack == restartTrack)
        {
          if (player != null && player.getState() == Player.STARTED)
          {
            repeatCount
                = 1;
          }else           {
            repeatCount
                = 0;
          }
        }
        if (restartRequest
            == queuedRequest)
        {
          queuedRequest = -1;
        }
        restartRequest = -1;
      }
      alldone:
      {
        if (queuedRequest >= 0)
        {
          request = queuedRequest;
          queuedRequest = -1;
          arg = queuedArg;
          track = request;
          if (paused)
          {
            if ((track & 32768) != 0)
            {
              pendingRequest = track;
              pendingArg = arg;
            }
          }else           {
            // Only player types 0 and 1 are handled; other requests are dropped.
            if (((track >> 13) & 3) < 2)
            {
              // A finished player whose plays are used up is released so a new request can create
              // one.
              if (player != null && player.getState() != Player.STARTED
                  && repeatCount == 0)
              {
                resetPlayback();
              }
              // Priority requests follow musicEnabled and others sfxEnabled.
              if (!(isPriority
                      = (track & 32768) != 0)
                  || musicEnabled)
              {
                // A non-priority request only starts when no player is active; while one exists it
                // is ignored.
                if (isPriority || sfxEnabled)
                {
                  if (player == null)
                  {
                    looping
                        = isPriority;
                    if (currentTrack != track)
                    {
                      switchTrack(track);
                    }
                    repeatCount
                        = arg;
                    try
                    {
                      player.setMediaTime(0L);
                    }catch (Throwable e)
                    {
                    }
                    startPlayback();
                  }else                   {
                    if (isPriority)
                    {
                      // a playing track of equal or higher priority is not interrupted
                      if (player.getState()
                          == Player.STARTED)
                      {
                        currentIdx = currentTrack;
                        if (
                            soundPriority[currentIdx & 511] >= soundPriority[track & 511])
                        {
                          break alldone;
                        }
                      }
                      // A different track replaces the player; the same track is rewound and
                      // restarted.
                      if (currentTrack != track)
                      {
                        resetPlayback();
                      }
                      looping
                          = isPriority;
                      if (currentTrack != track)
                      {
                        switchTrack(track);
                      }
                      repeatCount
                          = arg;
                      try
                      {
                        player.setMediaTime(0L);
                      }catch (Throwable e)
                      {
                      }
                      startPlayback();
                    }
                  }
                }
              }
            }
          }
        }
      }
      if (player != null)
      {
        // Restarts a stopped player while plays remain. Example: arg 3 plays once, restarts at
        // counts 2 and 1, and stops at 0. A negative count moves away from zero, so the track
        // keeps repeating.
        if (repeatCount != 0 && player.getState() != Player.STARTED
            && --repeatCount != 0)
        {
          try
          {
            player.setMediaTime(0L);
          }catch (Throwable e)
          {
          }
          startPlayback();
        }
        if (looping)
        {
          player.getState();
        }

      }
      // Lets waitForAck return, then stays parked while a caller holds requestPending.
      acknowledged
          = true;
      do
      {
        try
        {
          Thread.sleep(20);
        }catch (Exception e)
        {
        }
      } while (requestPending);
      acknowledged
          = false;
    } while (running);
  }

  public static void vibrate()
  {
    if (vibrationOn)
    {
      try
      {
        StreamOpener.display.vibrate(500);
      }catch (Throwable e)
      {
      }
    }
  }

  public static boolean isVibrationOn()
  {
    return vibrationOn;
  }

  /**
   * Current playback is released before the flags change so the next request follows the new
   * settings.
   */
  public static void setAudioEnabled(boolean music, boolean sfx)
  {
    releasePlayback();
    musicEnabled
        = music;
    sfxEnabled =
            sfx;
  }

  public static void setVibrationOn(boolean on)
  {
    // Turning vibration off also calls vibrate(0), which stops any vibration in progress.
    if ((vibrationOn = on) == false)
    {
      StreamOpener.display.vibrate(0);
    }
  }

  public static boolean hasInfoUrlFlag()
  {
    return hasInfoUrl;
  }

  public static boolean isLinkOpened()
  {
    return linkOpened;
  }

  /**
   * Opens the prepared URL once; pendingUrl is cleared before the request, so a second call does
   * nothing until prepareInfoUrl runs again.
   */
  public static void openUrl()
  {
    String url;
    if ((url = pendingUrl) != null)
    {
      pendingUrl =
          null;
      try
      {
        StreamOpener.game.platformRequest(url);
        Thread.sleep(500L);
        linkOpened = true;
      }catch (Exception e)
      {
      }
    }
  }

  /**
   * A missing property makes getAppProperty return null and trim throw, which leaves hasInfoUrl
   * false.
   */
  public static void readInfoUrl()
  {
    try
    {
      if ((infoUrl
              = StreamOpener.game
                  .getAppProperty("MIDlet-Info-URL").trim())
          .length() > 0)
      {
        hasInfoUrl = true;
      }
    }catch (Exception e)
    {
      hasInfoUrl = false;
    }
  }

  public static void prepareInfoUrl()
  {
    if (hasInfoUrl)
    {
      pendingUrl
          = infoUrl;
    }
  }

  /**
   * Reads "c.p": two volume bytes, one skipped byte, then a short timeout. Zero values keep the
   * defaults, and a missing resource leaves idleTimeout at -1.
   */
  public static void loadSettings()
  {
    StreamOpener.idleTimeout = -1;
    try
    {
      DataInputStream stream;
      byte primary;
      if ((primary = (stream = StreamOpener.openResource("c.p")).readByte())
          != 0)
      {
        primaryVolume = primary;
      }
      byte secondary;
      if ((secondary = stream.readByte()) != 0)
      {
        secondaryVolume = secondary;
      }
      stream.readByte();
      short timeout;
      if ((timeout = stream.readShort()) != 0)
      {
        StreamOpener.idleTimeout = timeout;
      }
      stream.close();
    }catch (Throwable e)
    {
    }
  }

  /**
   * Fills the screen with two mirrored gradients and draws string 1 centred in a bordered box
   * sized to its wrapped height.
   */
  public static void drawTitle(Graphics graphics)
  {
    graphics.setClip(0, 0, StreamOpener.screenWidth, StreamOpener.screenHeight);
    TextEngine.selectFont(0);
    TextEngine.setFrame(0);
    StreamOpener.fillGradient(graphics, 0, 0, StreamOpener.screenWidth, StreamOpener.screenHeight >> 1, 9013641,
                        0);
    // Adding screenHeight % 2 makes the lower half cover the last row when the height is odd.
    StreamOpener.fillGradient(graphics, 0, StreamOpener.screenHeight >> 1, StreamOpener.screenWidth,
                        (StreamOpener.screenHeight >> 1)
                        + StreamOpener.
                        screenHeight % 2,
                        0, 9013641);
    int lines;
    int textH =
        (lines = countLinesById(1, StreamOpener.screenWidth - 10)) * cellHeight + 6;
    int textW =
        StreamOpener.screenWidth
        - 10;
    // Subtraction binds before the shift: 320 pixels high with 3 lines of 14 gives (320 - 42) >> 1
    // = 139.
    int textY =
        StreamOpener.screenHeight
        - lines * cellHeight >> 1;
    StreamOpener.drawVignette(graphics, 5, textY - 3,
                        textW, textH + 3);
    StreamOpener.drawBorderedGradient(graphics, 5, textY - 3,
                                textW, textH + 3, 3, 16478220,
                                16303620);
    // Flags 3 combine hcenter and vcenter.
    drawWrappedById(graphics, 1, 9, textY,
                    StreamOpener.screenWidth - 18,
                    textH, 0, 3);
  }

  /**
   * Marks the game paused and dirty, then rebuilds what the current state needs, most often a back
   * buffer sized to the current screen, and releases playback.
   */
  public static void updateScreen()
  {
    StreamOpener.paused = true;
    StreamOpener.drawDirty = true;
    switch (StreamOpener.getState())
    {
      case 20:
        if (StreamOpener.battle != null)
        {
          StreamOpener.battle.setCenter(StreamOpener.screenWidth >> 1, StreamOpener.screenHeight >> 1);
        }
        break;
      case 50:
        StreamOpener.dispatchState(StreamOpener.currentSection);
        if (StreamOpener.stateKind(
                             StreamOpener.currentSection)
            == 8)
        {
          StreamOpener.updateLayout();
          StreamOpener.bufferImage = null;
          StreamOpener.backBuffer = null;
          StreamOpener.drawCurrentState(StreamOpener.backBuffer = (
                               StreamOpener.bufferImage = Image.
                               createImage(
                                   StreamOpener.
                                   screenWidth,
                                   StreamOpener.
                                   screenHeight))
                           .getGraphics());
        }
        switch (StreamOpener.currentSection)
        {
          case 33:
            StreamOpener.openList(9);
            break;
          default:
            break;
        }
        break;
      case 60:
        StreamOpener.updateLayout();
        StreamOpener.bufferImage = null;
        StreamOpener.backBuffer = null;
        StreamOpener.backBuffer = (StreamOpener.bufferImage = Image.createImage(
                             StreamOpener.screenWidth,
                             StreamOpener.
                             screenHeight))
                         .getGraphics();
        break;
      case 70:
        if (StreamOpener.dpiNum
            >= 23)
        {
          StreamOpener.bufferImage = null;
          StreamOpener.backBuffer = null;
          StreamOpener.backBuffer = (StreamOpener.bufferImage = Image.createImage(
                               StreamOpener.screenWidth,
                               StreamOpener.
                               screenHeight))
                           .getGraphics();
        }
        StreamOpener.needsReset = true;
        break;
    }
    SoftKeyMenu.layoutReady
        = false;
    TextEngine.releasePlayback();
    if (StreamOpener.gameMode == 2)
    {
      if (StreamOpener.getState() == 50 && StreamOpener.stateKind(StreamOpener.currentSection) == 4)
      {
        // Value 32769 is a priority request, and a repeat count of -1 keeps it repeating in
        // audioLoop.
        TextEngine.requestTrack(32769, -1);
        return;
      }
      if (StreamOpener.getState() == 60)
      {
        StreamOpener.clearSaveSlot();
      }
    }
  }

  /**
   * Builds the codes of a shared segment: some reuse other strings, one reads version properties
   * from the MIDlet, and the rest give "NA" or an empty text.
   */
  private static short[] buildSegment(int id)
  {
    String text = "";
    switch (id)
    {
      case 0:
        return getExpandedString(9);
      case 1:
      case 51:
        break;
      case 2:
        text = getTextById(11);
        break;
      case 3:
        text = getTextById(12);
        break;
      case 4:
        text = getTextById(13);
        break;
      case 5:
        text = getTextById(14);
        break;
      case 6:
        text = getTextById(82);
        break;
      case 7:
      case 8:
        text = "NA";
        break;
      case 9:
        String version = "";
        try
        {
          version
              = StreamOpener.game
                  .getAppProperty("MIDlet-Version").trim();
        }catch (Exception e)
        {
        }
        // A missing Internal-Version makes trim throw, so only the MIDlet version is shown.
        boolean hasInternal = true;
        String internalVersion = null;
        try
        {
          internalVersion =
              StreamOpener.game.getAppProperty("Internal-Version").trim();
        }catch (Exception e)
        {
          hasInternal
              = false;
        }
        if (hasInternal && internalVersion.length() > 0)
        {
          text = new StringBuffer().append(version).append(", ").append(
                                                                        internalVersion).toString();
        }else         {
          text = version;
        }
        break;
      case 11:
        text = getTextById(14);
        break;
      case 12:
        text = getTextById(13);
        break;
      case 13:
        text = getTextById(12);
        break;
      case 14:
      case 15:
        text = "NA";
        break;
      case 16:
        text = new StringBuffer().append(getTextById(14)).append("-").append(
                                                                       getTextById(
                                                                           14)).toString();
        break;
      case 17:
        text = new StringBuffer().append(getTextById(13)).append("-").append(
                                                                       getTextById(
                                                                           13)).toString();
        break;
      case 18:
        text = getTextById(11);
        break;
      case 20:
        text = "NA";
        break;
      case 21:
        text = getTextById(82);
        break;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 35:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
        text = "NA";
        break;
      case 44:
      case 45:
        return getExpandedString(157);
      case 46:
        return getExpandedString(156);
      case 47:
        return getExpandedString(152);
      case 48:
        return getExpandedString(159);
      case 49:
        return getExpandedString(161);
      case 50:
        return getExpandedString(638);
      case 52:
        return getExpandedString(629);
      case 53:
        text = "";
        break;
      case 54:
        return getExpandedString(630);
      case 55:
        return getExpandedString(705);
      default:
        text = "";
        break;
    }
    return encodeText(text);
  }

  /**
   * Same layout as drawTitle but for string 10, with the soft-key labels set before and paintSoftKeys drawn
   * over it afterwards.
   */
  public static void drawMenuScreen(Graphics graphics)
  {
    StreamOpener.setSoftKeyLabels(5, 4);
    graphics.setClip(0, 0, StreamOpener.screenWidth, StreamOpener.screenHeight);
    TextEngine.selectFont(0);
    StreamOpener.fillGradient(graphics, 0, 0, StreamOpener.screenWidth, StreamOpener.screenHeight >> 1, 9013641, 0);
    StreamOpener.fillGradient(graphics, 0, StreamOpener.screenHeight >> 1, StreamOpener.screenWidth, StreamOpener.screenHeight >> 1,
                        0, 9013641);
    int lines;
    int textH =
        (lines = countLinesById(10, StreamOpener.screenWidth - 10)) * cellHeight + 6;
    int textW =
        StreamOpener.screenWidth
        - 10;
    int textY =
        StreamOpener.screenHeight
        - lines * cellHeight >> 1;
    StreamOpener.drawVignette(graphics, 5, textY - 3,
                        textW, textH + 3);
    StreamOpener.drawBorderedGradient(graphics, 5, textY - 3,
                                textW, textH + 3, 3, 16478220,
                                16303620);
    drawWrappedById(graphics, 10, 9, textY,
                    StreamOpener.screenWidth - 18,
                    textH, 0, 3);
    StreamOpener.paintSoftKeys(graphics);
  }

  private TextEngine()
  {
  }

}
