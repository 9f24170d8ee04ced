/*
 * Draws one text screen at a time on a MIDP canvas, in one of three modes: a scrolling menu of
 * items (1), a titled page of wrapped text (2), or a boxed dialog (3). All state is static and
 * shared: showMenu, showTitle and showDialog call reset(), pick the mode and lay out the area.
 * setItem (menu) or setText (page and dialog) then fills the content, and drawScreen renders
 * whichever mode is current. Calls must run in that order, after init has loaded the fonts and
 * palette, because the arrays and area sizes they use are created by the show calls. Drawing runs
 * only while Flags.visible is set, and redraw requests go through Flags.dirty; wrapLines does the
 * word wrapping for titles, items and pages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {
   /**
    * Copies of the last showDialog arguments, written only while Flags.getState() is 1, so another
    * part of the program can rebuild the same dialog.
    */
   public static boolean dialogSaved = false;
   public static int savedX = 0;
   public static int savedY = 0;
   public static int savedWidth = 0;
   public static int savedHeight = 0;
   public static int savedStyle = 0;
   public static int savedAlign = 0;
   public static int savedColor = 0;
   /**
    * Holds the last setText argument, under the same state-1 rule as the dialog copies.
    */
   public static String savedText = null;
   private static Image icon = null;
   private static String[] titleLines = null;
   private static int[] colors = null;
   /**
    * -1 before any show call and 0 after reset(); drawScreen draws nothing for either value but
    * still clears Flags.visible.
    */
   private static int mode = -1;
   private static int alignMode = 0;
   private static boolean multiPage = false;
   private static int pageIndex = 0;
   private static Image arrowImage = null;
   /**
    * True once the last page is showing; setText sets it at once for single-page text,
    * moveSelection when the index reaches the last page.
    */
   private static boolean atEnd = false;
   private static int itemCount = 0;
   /**
    * Copied from Flags.cursor in moveSelection; drawMenu highlights this index and scrolls to it.
    */
   private static int selectedItem = 0;
   /**
    * Zero means title cycling has not started; drawHeader stamps the clock on the first multi-line
    * title frame, and only showMenu clears it again.
    */
   private static long startTime = 0L;
   private static Image[] itemImages = null;
   private static String[][] itemLines = null;
   private static int[] itemKinds = null;
   /**
    * Running maxima over every image passed to setItem; they set the row height and the text
    * indent for all items.
    */
   private static int maxImageHeight = 0;
   private static int maxImageWidth = 0;
   /**
    * Pages of wrapped lines; drawBody reads pageLines[pageIndex], so setText must run before mode
    * 2 or 3 is drawn.
    */
   private static String[][] pageLines = null;
   /**
    * Set only by setArea, to 16 less than the clamped area width; reset() returns it to -1.
    */
   private static int wrapWidth = -1;
   private static int areaHeight = -1;
   private static int areaX = -1;
   private static int areaY = -1;
   private static int areaWidth = -1;
   private static int areaStyle = -1;
   private static int textColor = -1;
   private static Font titleFont = null;
   private static Font bodyFont = null;
   private static boolean iconCentered = false;
   /**
    * Hold counter read by scroll(); showDialog loads it with 500.
    */
   private static int pauseTimer = 0;
   private static boolean focused = true;
   /**
    * Line count of the longest page from setText; canScroll compares against it.
    */
   private static int maxLines = 0;

   /**
    * Must run before any other call, since setItem, setText and every draw path read the fonts and
    * the palette; colour slots 0, 1, 3, 5, 6, 7, 8 and 9 of the palette are used below.
    */
   public static void init(int[] palette) {
      titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      colors = palette;
      arrowImage = ResourceLoader.getImage(0);
      Flags.dirty = true;
   }

   /**
    * Exceptions from menu and dialog drawing are caught and printed, so a bad frame leaves the
    * screen partly drawn instead of stopping the paint loop; page drawing is not wrapped.
    */
   public static void drawScreen(Graphics g) {
      switch(mode) {
      case 1:
         try {
            drawMenu(g);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("draw.drawScreenWithMenu:").append(e).toString());
         }
         break;
      case 2:
         drawPage(g);
         break;
      case 3:
         try {
            drawBox(g);
         } catch (Exception e) {
            System.out.println(e);
         }
      }

      // Cleared after each frame, so the next frame draws its body only if Flags.visible is set
      // again, for example by drawHeader while a title line is scrolling.
      Flags.visible = false;
   }

   /**
    * Allocates item arrays of exactly count slots, so setItem indices must stay below count. Width
    * and height of -1 mean the full screen size.
    */
   public static void showMenu(int count, Image headerImage, String headerText, int align, int x, int y, int width, int height, boolean hasFocus) {
      itemCount = 0;
      reset();
      itemImages = new Image[count];
      itemLines = new String[count][];
      itemKinds = new int[count];
      areaX = x;
      areaY = y;
      areaWidth = width;
      if(areaWidth == -1) {
         areaWidth = GameMIDlet.screenWidth;
      }

      // Keeps the area inside the screen: with x 10 and width -1 on a 240-pixel screen, areaWidth
      // becomes 230.
      areaWidth = Math.min(areaWidth, GameMIDlet.screenWidth - areaX);
      areaHeight = height;
      if(areaHeight == -1) {
         areaHeight = GameMIDlet.screenHeight;
      }

      mode = 1;
      alignMode = align;
      setHeader(headerImage, headerText);
      startTime = 0L;
      Flags.dirty = true;
      // Set after reset(), which would otherwise force focus back to true.
      focused = hasFocus;
   }

   /**
    * Places the text area under the header bar and leaves 20 pixels free at the bottom. For
    * example, on a 320-pixel screen with a text title, minY 0 and height -1, the area starts at y
    * 30 and is 270 pixels tall.
    */
   public static void showTitle(Image headerImage, String headerText, int align, int x, int minY, int width, int height) {
      reset();
      mode = 2;
      setHeader(headerImage, headerText);
      int top = 30;
      // A null title gives a centred icon, so the area must also start below the icon's full
      // height.
      if(iconCentered && icon != null) {
         top = Math.max(top, icon.getHeight());
      }

      top = Math.max(top, minY);
      if(height == -1) {
         height = GameMIDlet.screenHeight;
      }

      if(width == -1) {
         width = GameMIDlet.screenWidth;
      }

      setArea(x, top, width, Math.min(GameMIDlet.screenHeight - top - 20, height), 255, align);
      Flags.dirty = true;
   }

   /**
    * Slides the area sideways by delta. While pauseTimer is nonzero and areaX is within one step
    * of zero, it pins areaX at 0 and uses up the timer instead. With pauseTimer 500 and delta 3,
    * the timer falls to 2 after 166 calls, goes negative on the next call, is set to 3, and
    * reaches 0 one call later; after that the area moves again.
    */
   public static void scroll(int delta) {
      if(Math.abs(areaX) <= Math.abs(delta) && pauseTimer != 0) {
         areaX = 0;
         pauseTimer -= delta;
         if(pauseTimer < 0) {
            pauseTimer = delta;
         }
      } else {
         areaX += delta;
      }

   }

   /**
    * Sets up the boxed mode; color replaces the palette's body-text colour for this dialog, and
    * style 0 draws text without a frame.
    */
   public static void showDialog(int x, int y, int width, int height, int style, int align, int color) {
      reset();
      mode = 3;
      setArea(x, y, width, height, style, align);
      textColor = color;
      Flags.dirty = true;
      // While recording, the arguments are copied into the public saved fields and dialogSaved is set;
      // reset() clears dialogSaved only while recording.
      if(Flags.getState() == 1) {
         savedX = x;
         savedY = y;
         savedWidth = width;
         savedHeight = height;
         savedStyle = style;
         savedAlign = align;
         savedColor = color;
         dialogSaved = true;
      }

      // Arms the hold in scroll(), so the dialog rests at x 0 before moving on.
      pauseTimer = 500;
   }

   /**
    * Puts the screen into mode 0, so later drawScreen calls render nothing from this class until a
    * show call runs.
    */
   public static void requestRedraw() {
      reset();
      Flags.dirty = true;
   }

   /**
    * Ignored outside menu mode. Text is wrapped to the area width less 16 and less the widest
    * image seen so far; with areaWidth 240 and a 16-pixel image, that is 208 pixels. Items set
    * before a wider image keep their older wrapping.
    */
   public static void setItem(int index, Image image, String text, int kind) {
      if(mode == 1) {
         if(image != null) {
            maxImageHeight = Math.max(maxImageHeight, image.getHeight());
            maxImageWidth = Math.max(maxImageWidth, image.getWidth());
         }

         // The count only grows by one per call, so items must be set in order 0, 1, 2 and so on:
         // setting index 3 on an empty menu raises the count to 1 only.
         if(index + 1 > itemCount) {
            ++itemCount;
         }

         itemImages[index] = image;
         itemLines[index] = wrapText(text, areaWidth - 16 - maxImageWidth, bodyFont);
         itemKinds[index] = kind;
      }

   }

   public static void setText(String text) {
      // Subtracts the 24 and 16 pixels of padding above and below the text: an area 270 pixels
      // tall with 14-pixel lines holds (270 - 40) / 14 = 16 lines per page.
      int linesPerPage = (areaHeight - 24 - 16) / bodyFont.getHeight();
      pageLines = wrapLines(text, linesPerPage, wrapWidth, bodyFont);
      int longest = 0;

      for(int page = 0; page < pageLines.length; ++page) {
         if(pageLines[page].length > longest) {
            longest = pageLines[page].length;
         }
      }

      maxLines = longest;
      // Multi-page text starts on page 0 with atEnd false; single-page text is finished at once.
      if(pageLines.length > 1) {
         multiPage = true;
         pageIndex = 0;
      } else {
         atEnd = true;
      }

      Flags.dirty = true;
      if(Flags.getState() == 1) {
         savedText = text;
      }

   }

   /**
    * Pages are clamped to the valid range: with 3 pages at index 2, delta +1 stays on 2 and atEnd
    * becomes true. The menu cursor is taken from Flags.cursor, not from delta.
    */
   public static void moveSelection(int delta) {
      if(multiPage) {
         pageIndex += delta;
         pageIndex = Math.max(0, pageIndex);
         pageIndex = Math.min(pageLines.length - 1, pageIndex);
         atEnd = pageIndex == pageLines.length - 1;
      }

      Flags.dirty = true;
      selectedItem = Flags.cursor;
   }

   public static boolean isAtEnd() {
      return atEnd;
   }

   /**
    * A null title gives one empty line and marks the icon for centring; any other title is wrapped
    * to the screen width less 40 in the title font, and more than one line makes drawHeader cycle
    * through them.
    */
   private static void setHeader(Image image, String text) {
      icon = image;
      iconCentered = false;
      if(text == null) {
         titleLines = new String[]{""};
         iconCentered = true;
      } else {
         titleLines = wrapText(text, GameMIDlet.screenWidth - 24 - 16, titleFont);
      }

      Flags.dirty = true;
   }

   /**
    * wrapWidth leaves 8 pixels of padding on each side, matching the text x of left + 8 in
    * drawBody: a 200-pixel area at x 0 wraps at 184.
    */
   private static void setArea(int x, int y, int width, int height, int style, int align) {
      areaX = x;
      areaY = y;
      areaWidth = width;
      areaHeight = height;
      areaStyle = style;
      alignMode = align;
      areaWidth = Math.min(areaWidth, GameMIDlet.screenWidth - areaX);
      wrapWidth = areaWidth - 16;
   }

   /**
    * Clears only the per-screen layout and content; fonts, palette, arrow image, startTime,
    * pauseTimer, maxLines and the saved dialog values stay as they are.
    */
   private static void reset() {
      focused = true;
      mode = 0;
      icon = null;
      titleLines = null;
      atEnd = false;
      pageIndex = 0;
      itemCount = 0;
      selectedItem = 0;
      itemImages = null;
      itemLines = null;
      itemKinds = null;
      maxImageHeight = 0;
      maxImageWidth = 0;
      pageLines = null;
      wrapWidth = -1;
      areaX = -1;
      areaY = -1;
      areaWidth = -1;
      areaHeight = -1;
      areaStyle = -1;
      textColor = -1;
      multiPage = false;
      if(Flags.getState() == 1) {
         dialogSaved = false;
      }

   }

   /**
    * Draws the header, then, if Flags.visible is set, the optional settings background, the rows
    * scrolled around the selected item, and up and down indicators for rows cut off at either
    * edge.
    */
   private static void drawMenu(Graphics g) {
      try {
         drawHeader(g);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("drawScreenWithMenu:").append(e).toString());
      }

      // Forces centred layout, so the align value given to showMenu has no effect here.
      alignMode = 1;
      if(Flags.visible) {
         if(Flags.screen == MainMenu.STATE_SETTINGS) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            // Anchor 3 centres the image on the point and anchor 20 pins its top-left corner; the
            // mirrored copy fills the opposite corner.
            g.drawImage(MainMenu.coverImages[0], GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
            g.drawImage(MainMenu.coverImages[3], MainMenu.coverPositions[4][0], MainMenu.coverPositions[4][1], 20);
            g.drawRegion(MainMenu.coverImages[3], 0, 0, MainMenu.coverImages[3].getWidth(), MainMenu.coverImages[3].getHeight(), Sprite.TRANS_MIRROR, GameMIDlet.screenWidth - MainMenu.coverImages[3].getWidth(), GameMIDlet.screenHeight - MainMenu.coverImages[3].getHeight(), 20);
         }

         // A row is as tall as the body font, or the tallest item image plus 2 if that is larger.
         int rowHeight = Math.max(bodyFont.getHeight(), maxImageHeight + 2);
         g.setFont(bodyFont);
         int textX = areaX + 16 + maxImageWidth;
         int imageX = areaX + 8;
         if(alignMode == 1) {
            textX = areaX + (areaWidth >> 1);
         }

         // Keeps the list below the 40-pixel header, or below a taller centred icon; the change is
         // stored in the field and lasts for later frames.
         areaY = Math.max(areaY, 40);
         if(iconCentered && icon != null) {
            areaY = Math.max(areaY, icon.getHeight());
         }

         int top = areaY + 12 + 8;
         // Leaves at least 10 pixels between the list and the bottom of the screen.
         areaHeight = Math.min(GameMIDlet.screenHeight - (areaY + 10), areaHeight);
         int visibleHeight = areaHeight;
         int visibleRows = areaHeight / rowHeight;
         // Rows kept above the selection: 7 visible rows give (7 - 1) >> 1 = 3.
         int halfRows = visibleRows - 1 >> 1;
         int imageOffset = rowHeight - maxImageHeight >> 1;
         int textOffset = rowHeight - bodyFont.getHeight() >> 1;
         int selectedOffset = rowHeight;
         int totalHeight = 0;
         int linesBefore = 0;

         int item;
         // A first pass measures the list: an item of n lines takes rowHeight plus (n - 1) font
         // heights, and selectedOffset records where the selected item starts.
         for(item = 0; item < itemCount; ++item) {
            String[] itemText = itemLines[item];
            if(item == selectedItem) {
               selectedOffset = totalHeight;
            }

            if(item < selectedItem) {
               linesBefore += itemText.length;
            }

            totalHeight += rowHeight + bodyFont.getHeight() * (itemText.length - 1);
         }

         // keep the selected item roughly in the middle of the visible rows
         int scrollOffset = selectedOffset - halfRows * rowHeight;
         boolean moreAbove = false;
         boolean moreBelow = false;
         // Clamps the centring offset to between 0 and the overflow. With 20-pixel single-line
         // rows, 7 visible rows and 10 items, selecting item 5 gives 100 - 60 = 40; that is within
         // the 200 - 140 = 60 limit, so the first row is drawn 40 pixels above top.
         int rowY = top - Math.max(0, Math.min(scrollOffset, totalHeight - visibleRows * rowHeight));

         for(item = 0; item < itemCount; ++item) {
            String[] itemText = itemLines[item];
            // The highlight bar spans the screen less 8 pixels on each side and covers every line
            // of the item; it is black when introState is 1.
            if(item == selectedItem && focused) {
               g.setColor(colors[7]);
               if(GameMIDlet.getInstance().introState == 1) {
                  g.setColor(0);
                  g.fillRect(8, rowY, GameMIDlet.screenWidth - 16, rowHeight + bodyFont.getHeight() * (itemText.length - 1));
               } else {
                  g.fillRect(8, rowY, GameMIDlet.screenWidth - 16, rowHeight + bodyFont.getHeight() * (itemText.length - 1));
               }
            }

            // Kind 2 items always use palette slot 6; others use slot 3, or slot 8 when selected,
            // with black or white replacing them when introState is 1.
            if(itemKinds[item] == 2) {
               g.setColor(colors[6]);
            } else {
               g.setColor(colors[3]);
               if(GameMIDlet.getInstance().introState == 1) {
                  g.setColor(0);
               }

               if(item == selectedItem) {
                  g.setColor(colors[8]);
                  if(GameMIDlet.getInstance().introState == 1) {
                     g.setColor(16777215);
                  }
               }
            }

            int anchor = 17;
            if(alignMode == 0) {
               anchor = 20;
            }

            for(int line = 0; line < itemText.length; ++line) {
               // Only lines that fit entirely inside the list area are drawn; a hidden line counts
               // as above when its item comes before the selection, and as below otherwise,
               // including lines of the selected item itself.
               if(rowY >= top && rowY + rowHeight <= top + visibleHeight) {
                  if(itemImages[item] != null && line == 0) {
                     int imageShift = 0;
                     if(alignMode == 1) {
                        int widest = 0;

                        for(int other = 0; other < itemText.length; ++other) {
                           widest = Math.max(widest, bodyFont.stringWidth(itemText[other]));
                        }

                        // The image's left edge ends up at areaX + textX - widest / 2 -
                        // maxImageWidth, where widest is the item's widest line.
                        imageShift = textX - (maxImageWidth + 8 + (widest >> 1));
                     }

                     g.drawImage(itemImages[item], imageX + imageShift, rowY + imageOffset, 20);
                  }

                  g.drawString(itemText[line], textX, rowY + textOffset, anchor);
               } else if(item < selectedItem) {
                  moreAbove = true;
               } else {
                  moreBelow = true;
               }

               // Lines within one item are a font height apart, and the full row height is added
               // after the item's last line.
               if(line < itemText.length - 1) {
                  rowY += bodyFont.getHeight();
               }
            }

            rowY += rowHeight;
         }

         // A focused menu uses the small arrow image; an unfocused one uses the bobbing
         // cover-image arrows below.
         if(moreAbove && focused) {
            drawArrow(g, areaX + areaWidth / 2 - 6, areaY + 8, true);
         }

         if(moreBelow && focused) {
            drawMarker(g, areaX + areaWidth / 2 - 6, areaY + areaHeight - 12 - 8, false);
         }

         int arrowX;
         int arrowY;
         if(moreAbove && !focused) {
            arrowX = areaX + areaWidth / 2 - 6;
            // (time >> 7) & 3 moves the arrow by 0 to 3 px, stepping every 128 ms; Flags.dirty
            // keeps the animation running.
            arrowY = areaY + 5 + ((int)(System.currentTimeMillis() >> 7) & 3);
            g.setClip(arrowX, arrowY, MainMenu.coverImages[5].getWidth(), MainMenu.coverImages[5].getHeight());
            g.drawImage(MainMenu.coverImages[5], arrowX, arrowY, 20);
            Flags.dirty = true;
         }

         if(moreBelow && !focused) {
            arrowX = areaX + areaWidth / 2 - 6;
            // The down arrow sits 25 pixels below the area, is rotated 180 degrees, and bobs
            // upwards by the same 0 to 3 pixels.
            arrowY = areaY + areaHeight + 25 - ((int)(System.currentTimeMillis() >> 7) & 3);
            g.setClip(arrowX, arrowY, MainMenu.coverImages[5].getWidth(), MainMenu.coverImages[5].getHeight());
            g.drawRegion(MainMenu.coverImages[5], 0, 0, MainMenu.coverImages[5].getWidth(), MainMenu.coverImages[5].getHeight(), Sprite.TRANS_ROT180, arrowX, arrowY, 20);
            Flags.dirty = true;
         }

      }
   }

   /**
    * Any exception from the three background images is ignored so that the page text still draws;
    * the end-of-text marker is not shown in this mode.
    */
   private static void drawPage(Graphics g) {
      drawHeader(g);
      if(Flags.visible) {
         g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

         try {
            g.drawImage(MainMenu.coverImages[0], GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
            g.drawImage(MainMenu.coverImages[3], MainMenu.coverPositions[4][0], MainMenu.coverPositions[4][1], 20);
            g.drawRegion(MainMenu.coverImages[3], 0, 0, MainMenu.coverImages[3].getWidth(), MainMenu.coverImages[3].getHeight(), Sprite.TRANS_MIRROR, GameMIDlet.screenWidth - MainMenu.coverImages[3].getWidth(), GameMIDlet.screenHeight - MainMenu.coverImages[3].getHeight(), 20);
         } catch (Exception e) {
         }

         drawBody(g, false, true);
      }

   }

   /**
    * Style 0 gives bare text; any other style fills the area with palette slot 5 and outlines it
    * with slot 9. The end marker is shown once atEnd is true.
    */
   private static void drawBox(Graphics g) {
      if(Flags.visible) {
         try {
            int right = areaX + areaWidth;
            int bottom = areaY + areaHeight;
            g.setClip(areaX, areaY, right, bottom);
            if(areaStyle != 0) {
               g.setColor(colors[5]);
               g.fillRect(areaX, areaY, areaWidth, areaHeight);
               g.setColor(colors[9]);
               g.drawLine(areaX, areaY, right, areaY);
               g.drawLine(right, areaY, right, bottom);
               g.drawLine(areaX, bottom, right, bottom);
               g.drawLine(areaX, areaY, areaX, bottom);
            }

            drawBody(g, true, true);
         } catch (Exception e) {
            System.out.println(e);
         }

      }
   }

   /**
    * When introState is 1 or 2, the header is replaced by a white full-screen fill. In state 2 the
    * icon is centred, its height depends on pageLines, text turns black and the body is moved to
    * start at the icon's vertical middle, so icon and pageLines must both be set.
    */
   private static void drawHeader(Graphics g) {
      if(GameMIDlet.getInstance().introState == 2 || GameMIDlet.getInstance().introState == 1) {
         if(Flags.visible) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if(GameMIDlet.getInstance().introState == 2) {
               textColor = 0;
               int iconY = (GameMIDlet.screenHeight - 20 >> 1) - (bodyFont.getHeight() * pageLines.length >> 1);
               g.drawImage(icon, GameMIDlet.screenWidth >> 1, iconY, 3);
               areaY = iconY + (icon.getHeight() >> 1);
            }

         }
      } else {
         // Centres the title font inside the 30-pixel header bar; an icon moves the text to x 26.
         int textOffset = 30 - titleFont.getHeight() >> 1;
         int textX = textOffset;
         int textY = 0;
         if(icon != null) {
            if(iconCentered) {
               g.drawImage(icon, GameMIDlet.screenWidth / 2 - icon.getWidth() / 2, 5, 20);
            } else {
               g.drawImage(icon, 1, 1, 20);
            }

            textX = 26;
         }

         if(titleLines != null) {
            g.setColor(colors[0]);
            g.setFont(titleFont);
            if(titleLines.length > 1) {
               // each title line is shown for 1.5 s, scrolling up to the next one during the last 0.5 s
               if(startTime == 0L) {
                  startTime = System.currentTimeMillis();
               }

               int elapsed = (int)(System.currentTimeMillis() - startTime) % (1500 * titleLines.length + 500);
               int index = elapsed / 1500;
               int phase = elapsed % 1500;
               if(index < titleLines.length) {
                  phase -= 1000;
               } else {
                  index = -1;
               }

               int clipWidth = GameMIDlet.screenWidth - 27;
               int lineHeight = 30;
               int oldClipX = g.getClipX();
               int oldClipY = g.getClipY();
               int oldClipWidth = g.getClipWidth();
               int oldClipHeight = g.getClipHeight();
               // The clip confines the scrolling lines to one 30-pixel bar; the previous clip is
               // saved and restored afterwards.
               g.setClip(textX, textY, clipWidth, lineHeight);
               String current = null;
               if(index >= 0) {
                  current = titleLines[index];
               }

               if(phase < 0) {
                  if(current != null) {
                     g.drawString(current, textX, textY + textOffset, 20);
                  }
               } else {
                  String next = null;
                  if(index + 1 < titleLines.length) {
                     next = titleLines[index + 1];
                  }

                  // Moves the text up linearly: a phase of 250 ms gives a 15-pixel shift.
                  int shift = lineHeight * phase / 500;
                  if(current != null) {
                     g.drawString(current, textX, textY + textOffset - shift, 20);
                  }

                  if(next != null) {
                     g.drawString(next, textX, textY + textOffset + lineHeight - shift, 20);
                  }

                  // Keeps frames coming while the line moves, and lets the body draw in the same
                  // frame.
                  Flags.dirty = true;
                  Flags.visible = true;
               }

               g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            } else {
               // A single title line is centred on the screen (anchor 17), ignoring the icon
               // offset.
               g.drawString(titleLines[0], GameMIDlet.screenWidth >> 1, textY + textOffset, 17);
            }
         }

         if(!Flags.visible) {
         }

      }
   }

   /**
    * Moves the area up by one pixel on each call, and returns true once the distance from areaY to
    * the screen height, counted in rows of font height plus 2, reaches maxLines. With a 320-pixel
    * screen, a 14-pixel font and 10 lines, that happens once areaY is at or below 160.
    */
   public static boolean canScroll(int step) {
      --areaY;
      return Math.abs(areaY - GameMIDlet.screenHeight) / (bodyFont.getHeight() + 2) >= maxLines;
   }

   /**
    * Draws the current page as drawBody does, but with no arrows or markers. Its clip cuts a band
    * of line height plus 8 from the top and bottom of the screen, and the clip is left in place
    * for the caller.
    */
   public static void drawPageText(Graphics g) {
      Font font = bodyFont;
      int left = areaX;
      int right = areaX + areaWidth;
      int centerX = areaX + areaWidth / 2;
      int top = areaY;
      int screenHeight = GameMIDlet.screenHeight;
      int lineY = top + 8;
      int lineHeight = font.getHeight();
      int textX = left + 8;
      int bottom = screenHeight - lineHeight;
      if(textColor == -1) {
         g.setColor(colors[1]);
      } else {
         g.setColor(textColor);
      }

      g.setFont(font);
      lineY += 12;
      bottom -= 16;
      g.setClip(left, lineHeight + 8, right, GameMIDlet.screenHeight - 2 * (lineHeight + 8));

      for(int line = 0; line < pageLines[pageIndex].length; ++line) {
         if(alignMode == 1) {
            g.drawString(pageLines[pageIndex][line], centerX, lineY, 17);
         } else {
            g.drawString(pageLines[pageIndex][line], textX, lineY, 20);
         }

         lineY += lineHeight;
      }

   }

   /**
    * Lines start 20 pixels below areaY and are a font height apart. An up arrow shows when an
    * earlier page exists. At the bottom, a finished marker shows when atEnd is true and
    * showEndMarker allows it; otherwise a more marker shows for multi-page text. The clip is reset
    * to the full screen at the end.
    */
   public static void drawBody(Graphics g, boolean showEndMarker, boolean useBodyFont) {
      Font font = useBodyFont?bodyFont:titleFont;
      int left = areaX;
      int right = areaX + areaWidth;
      int centerX = areaX + areaWidth / 2;
      int top = areaY;
      int bottom = areaY + areaHeight;
      int lineY = top + 8;
      int lineHeight = font.getHeight();
      int textX = left + 8;
      int lastLineY = bottom - lineHeight;
      if(textColor == -1) {
         g.setColor(colors[1]);
      } else {
         g.setColor(textColor);
      }

      g.setFont(font);
      if(multiPage && pageIndex > 0) {
         drawArrow(g, centerX - 6, top + 2, false);
      }

      lineY += 12;
      lastLineY -= 16;
      g.setClip(left, top, right, bottom);

      for(int line = 0; line < pageLines[pageIndex].length; ++line) {
         if(alignMode == 1) {
            g.drawString(pageLines[pageIndex][line], centerX, lineY, 17);
         } else {
            g.drawString(pageLines[pageIndex][line], textX, lineY, 20);
         }

         lineY += lineHeight;
      }

      if(atEnd) {
         if(showEndMarker) {
            drawMarker(g, centerX - 6, bottom - 12 - 1, true);
         }
      } else if(multiPage) {
         drawMarker(g, centerX - 6, bottom - 12 - 1, false);
      }

      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
   }

   /**
    * Shows only the top-left 10 by 10 pixels of arrowImage at x, y; without resetClip, that small
    * clip stays active.
    */
   public static void drawArrow(Graphics g, int x, int y, boolean resetClip) {
      g.setClip(x, y, 10, 10);
      g.drawImage(arrowImage, x, y, 20);
      if(resetClip) {
         g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      }

   }

   /**
    * Uses arrowImage as a strip: finished shows its 16 by 16 region starting at column 20, and
    * otherwise the 10 by 10 region starting at column 10, both placed at x, y.
    */
   public static void drawMarker(Graphics g, int x, int y, boolean finished) {
      if(finished) {
         x -= 20;
         g.setClip(x + 20, y, 16, 16);
         g.drawImage(arrowImage, x, y, 20);
      } else {
         g.setClip(x, y, 10, 10);
         g.drawImage(arrowImage, x - 10, y, 20);
      }

      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
   }

   /**
    * With no per-page line limit, only a "\p" marker can start a second page, and anything after
    * the first one is dropped.
    */
   public static String[] wrapText(String text, int width, Font font) {
      String[][] pages = wrapLines(text, -1, width, font);
      String[] result = pages[0];
      return result;
   }

   // Splits text into pages of lines no wider than width; "\\n" starts a new line, "\\p" a new page.
   public static String[][] wrapLines(String text, int linesPerPage, int width, Font font) {
      // Each pass of the loop emits at most one line. Text must not be null. An empty string with
      // a positive width gives one page holding one empty line.
      int length = text.length();
      Vector pages = new Vector();
      Vector page = null;
      int start = 0;
      int lineCount = 0;
      int lineWidth = 0;
      int newlinePos = 0;
      int pageBreakPos = 0;
      String line;

      do {
         boolean endPage = false;
         boolean endLine = false;
         boolean skipChar = false;
         boolean forceBreak = false;
         if(page == null) {
            if(linesPerPage != -1) {
               page = new Vector(linesPerPage);
            } else {
               page = new Vector();
            }

            lineCount = 0;
         }

         // Marker positions are kept until start moves past them, so each marker is searched for
         // once rather than on every line.
         if(newlinePos <= start) {
            newlinePos = text.indexOf("\\n", start);
            if(newlinePos == -1) {
               newlinePos = length;
            }
         }

         if(pageBreakPos <= start) {
            pageBreakPos = text.indexOf("\\p", start);
            if(pageBreakPos == -1) {
               pageBreakPos = length;
            }
         }

         int segmentStart;
         int segmentEnd;
         int next;
         // The nearer marker decides how the segment ends. Both are equal only when neither is
         // left, and then the rest of the text is one segment with no forced line end, so its last
         // line is added after the loop.
         if(pageBreakPos < newlinePos) {
            segmentStart = start;
            segmentEnd = pageBreakPos;
            next = pageBreakPos + "\\p".length();
            endPage = true;
            endLine = true;
         } else if(newlinePos < pageBreakPos) {
            segmentStart = start;
            segmentEnd = newlinePos;
            next = newlinePos + "\\n".length();
            endLine = true;
         } else {
            segmentStart = start;
            segmentEnd = length;
            next = length;
         }

         // The first space may lie past the segment end, hence the clamp on the next line.
         int space = text.indexOf(' ', segmentStart);
         if(space == -1) {
            space = length;
         }

         int wordEnd = Math.min(space, segmentEnd);
         int fitEnd = -1;

         // Widens the line one word at a time while it is strictly narrower than width. At width
         // 100, with 30-pixel words and 5-pixel spaces, "aa bb cc" keeps "aa bb" (65 pixels),
         // since 100 is not below 100.
         for(int currentWidth = lineWidth + font.substringWidth(text, start, wordEnd - start); currentWidth < width && wordEnd != -1; currentWidth = lineWidth + font.substringWidth(text, start, wordEnd - start)) {
            fitEnd = wordEnd;
            if(fitEnd == segmentEnd) {
               break;
            }

            wordEnd = text.indexOf(' ', wordEnd + 1);
            if(wordEnd > segmentEnd || wordEnd == -1) {
               wordEnd = segmentEnd;
            }
         }

         // -1 means even the first word is too wide; a shorter fit cuts the line at that space and
         // skips it, and overrides any page end for this line.
         if(fitEnd == -1) {
            forceBreak = true;
         } else if(fitEnd < segmentEnd) {
            segmentEnd = fitEnd;
            next = fitEnd + 1;
            endLine = true;
            endPage = false;
         }

         int newWidth = lineWidth + font.substringWidth(text, start, segmentEnd - start);
         line = text.substring(start, segmentEnd);
         if(forceBreak) {
            // not even one word fits: break the line character by character, at least one a line
            next = start;

            while(true) {
               ++next;
               String candidate = text.substring(start, next);
               // One character is always taken. At width 20 with 6-pixel characters, "abcdef"
               // keeps "abc" (18 pixels), and the next line starts at "d".
               if(font.stringWidth(candidate) < width || next == start + 1) {
                  line = candidate;
                  if(next < length) {
                     continue;
                  }
               } else {
                  --next;
               }

               endLine = true;
               break;
            }
         }

         lineWidth = newWidth;
         if(endLine) {
            page.addElement(line);
            line = null;
            ++lineCount;
            lineWidth = 0;
            // A full page closes here even without a "\p" marker.
            if(linesPerPage != -1 && lineCount >= linesPerPage) {
               endPage = true;
            }
         }

         if(endPage) {
            pages.addElement(page);
            page = null;
         }

         if(skipChar) {
            ++next;
         }

         start = next;
      } while(start < length);

      // Adds any unfinished last line and page; a page already closed by a trailing marker or line
      // limit is not repeated.
      if(page != null) {
         if(line != null) {
            page.addElement(line);
         }

         pages.addElement(page);
      }

      // Copies the Vectors into plain arrays, keeping page and line order.
      String[][] result = new String[pages.size()][];

      for(int pageNo = 0; pageNo < pages.size(); ++pageNo) {
         Vector pageVector = (Vector)pages.elementAt(pageNo);
         int size = pageVector.size();
         result[pageNo] = new String[size];

         for(int lineNo = 0; lineNo < size; ++lineNo) {
            result[pageNo][lineNo] = (String)pageVector.elementAt(lineNo);
         }
      }

      return result;
   }
}
