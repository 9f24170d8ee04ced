import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MingEmperor extends BaseCanvas implements GameListener {
	public static int cameraZoom;
	private int comboTimer;
	private int scrollOffset;
	private int itemIndex;
	public static int mode;
	public int bonusCount2;
	private boolean menuOpen;
	private boolean actionFlag;
	public static boolean cheatEnabled;
	private static Image[] dialogImages = new Image[2];
	private int panelWidth;
	private int panelHeight;
	private int boxX;
	private int panelY;
	private boolean dirty;
	private final int iconX;
	private final int iconY;
	private int curX;
	private int curY;
	private int altSlotX;
	private int altSlotY;
	private boolean visible = true;
	private int dialogMode;
	private static Image[] guiImages = new Image[7];
	private int lifeCount = 4;
	private int lifeSpacing = 22;
	private int scrollBase;
	private String[] names;
	private String[] prefixes;
	private String[] hintLines;
	private String[] descriptionLines2;
	private String[] nameLines;
	private String[] statPrefixes;
	private Font font;
	public static int bonusTimer;
	private int[] buildingCosts;
	private int magicSlot;
	/**
	 * Maps magicSlot 0..3 to an index into enabledFlags.
	 */
	private byte[] slotOrder = { 6, 5, 4, 7 };
	private static int lastKey;
	public static int cooldown;
	private int[] counters = new int[3];
	public static int chargeTimer;
	private int alertX;
	private int alertY;
	private int alertTimer;
	public static int[] enabledFlags;
	private int delayTicks;
	private static int baseSeed;
	private int transitionPhase;
	public static Unit player;
	private boolean awaitingInput;
	public static Image bossImage;
	public static int bossStep = -1;
	private static int focusIndex;
	private byte[] cellTypes;
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	public static int tileSize2 = 16;
	private Image backBuffer;
	private int[] lookupTable;
	private boolean dimmed;
	private static Unit[] drawList;
	private static int drawCount;
	private static int state;
	private static int screenType;
	private static int screenWidth;
	private static int screenHeight;
	public static Unit[] friendObjects = new Unit[MingEmperor.friendCount];
	private static int pendingIndex;
	private int loadStep;
	private boolean finished;

	private int wrapLines(String text, String first, String second,
			String[] lines, String[] firstParts, String[] secondParts, int index) {
		// The icon width is about 3.4% of the screen width (2234 / 65536). For example, a
		// 240-pixel screen gives 240 * 2234 >> 16 = 8.
		int iconWidth = screenWidth * 2234 >> 16;
		int textWidth = scrollBase - 8 - iconWidth;
		// wrapText must return at least one line, because the last line is always read below. The
		// target arrays need room for up to wrapped.length + 1 rows from index.
		String[] wrapped = MenuScreen.wrapText(text, textWidth, font);
		int count = wrapped.length;
		int i;
		for (i = 0; i < count - 1; i++) {
			lines[index++] = wrapped[i];
		}
		int lastWidth = font.stringWidth(wrapped[i] + " ");
		int firstWidth = font.stringWidth(first);
		int secondWidth = font.stringWidth(second);
		lines[index] = wrapped[i];

		// first and second are appended to the last wrapped row while they fit. Otherwise they
		// move to the next row, where lines[] is left unset. The return value is the first unused
		// row.
		int total = lastWidth + firstWidth;
		if (total <= textWidth) {
			firstParts[index] = first;
			if (total + secondWidth <= textWidth) {
				secondParts[index] = second;
			} else {
				secondParts[++index] = second;
			}
		} else {
			firstParts[++index] = first;
			secondParts[index] = second;
		}
		index++;
		return index;
	}

	private void clearTextLines() {
		descriptionLines2 = null;
		nameLines = null;
		statPrefixes = null;
		names = null;
		prefixes = null;
		hintLines = null;
	}

	/**
	 * Draws a panel tiled from a 16-pixel border image.
	 */
	public void drawTiledFrame(int x, int y, int width, int height,
			Image image, Graphics g, boolean drawInfo) {
		int right = x + width;
		int bottom = y + height;
		int borderSize = 16;
		if (drawInfo && state == 3) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(-2263245);
			g.drawRect(boxX - 2, panelY - 22, panelWidth + 4,
					panelHeight + 23);
			g.setColor(0);
			g.fillRect(boxX - 1, panelY - 21, panelWidth + 2,
					panelHeight + 22);
			int lifeWidth = guiImages[2].getWidth();
			int lifeHeight = 24;
			int lifeBarY = panelY - lifeHeight / 2 + 2;
			// Centers the row of lives. With 4 lives, a spacing of 22 and a 20-pixel icon, the row
			// is 86 pixels wide. Life n is drawn at slot lifeCount - 1 - n, so the lives fill from
			// right to left.
			int lifeBarX = (screenWidth - ((lifeCount - 1) * lifeSpacing + lifeWidth)) >> 1;
			for (int n = 0; n < lifeCount; n++) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.clipRect(lifeBarX + (lifeCount - 1 - n) * lifeSpacing,
						lifeBarY, lifeWidth, lifeHeight);
				g.drawImage(guiImages[2], lifeBarX + (lifeCount - 1 - n)
						* lifeSpacing, lifeBarY, 20);
			}
		}
		this.dirty = false;
		int tileY = y;
		int tileX = x;
		// The border image is a 3x3 grid of 16-pixel cells. The first column and row use cell 0,
		// inner ones use cell 1, and the right or bottom edge uses cell 2. Each cell is clipped to
		// 16x16 and the image is shifted so that only the chosen cell shows.
		while (tileY < bottom - borderSize) {
			int dy = tileY == y ? 0 : 1;
			while (tileX < right - borderSize) {
				int dx = tileX == x ? 0 : 1;
				g.setClip(tileX, tileY, borderSize, borderSize);
				g.drawImage(image, tileX - dx * borderSize, tileY - dy
						* borderSize, 20);
				tileX += borderSize;
			}
			// The right edge is drawn after the inner tiles of its row, so it covers any overhang
			// when the width is not a multiple of 16.
			g.setClip(right - borderSize, tileY, borderSize, borderSize);
			g.drawImage(image, right - borderSize - 2 * borderSize, tileY - dy
					* borderSize, 20);
			tileX = x;
			tileY += borderSize;
		}
		// The bottom row is drawn last for the same reason, and the corner cell comes after it.
		while (tileX < right - borderSize) {
			int dx = tileX == x ? 0 : 1;
			g.setClip(tileX, bottom - borderSize, borderSize, borderSize);
			g.drawImage(image, tileX - dx * borderSize, bottom - borderSize
					- 2 * borderSize, 20);
			tileX += borderSize;
		}
		g.setClip(right - borderSize, bottom - borderSize, borderSize,
				borderSize);
		g.drawImage(image, right - borderSize - 2 * borderSize, bottom
				- borderSize - 2 * borderSize, 20);
	}

	/**
	 * Draws a number of up to three digits, optionally preceded by a sign.
	 */
	private void drawNumber(int x, int y, int value, Graphics g, boolean hasSign) {
		int signedValue = value;
		int absValue = Math.abs(value);
		if (hasSign) {
			// Glyph 10 is used for positive values, and glyph 11 for zero and negative ones. The
			// number is shifted left so the sign and digits stay roughly centered.
			x -= absValue >= 10 ? 9 : 4;
			int signDigit;
			if (signedValue > 0) {
				signDigit = 10;
			} else {
				signDigit = 11;
			}
			drawDigit(x, y, signDigit, g);
			x += 9;
		} 
		// Two or more digits shift the number left by 4 pixels. For example, 42 draws 4 at x - 4
		// and 2 at x + 5.
		if (absValue >= 100) {
			if (!hasSign) {
				x -= 4;
			}
			int a = absValue / 100;
			drawDigit(x, y, a, g);
			absValue -= 100 * a;
			x += 9;
			int b = absValue / 10;
			drawDigit(x, y, b, g);
			absValue -= 10 * b;
			x += 9;
		} else if (absValue >= 10) {
			if (!hasSign) {
				x -= 4;
			}
			int a = absValue / 10;
			drawDigit(x, y, a, g);
			absValue -= 10 * a;
			x += 9;
		}
		drawDigit(x, y, absValue, g);
	}

	/**
	 * Draws a single digit at the given position
	 */
	private void drawDigit(int x, int y, int value, Graphics g) {
		if (isOnScreen(x, y, 9, 10)) {
			clipTo(g, x, y, 9, 10);
			// The digit strip holds 9-pixel glyphs side by side. Shifting the image left by value
			// * 9 under a 9x10 clip shows only that glyph.
			g.drawImage(guiImages[1], x - value * 9, y, 20);
		}
	}

	private int tintColor(int color) {
		int percent = scrollOffset;
		int red = color >> 16 & 255, green = (color & 65280) >> 8, blue = color & 255;

		// Raises each channel by scrollOffset / 300 of itself and clamps it at 255. For example, a
		// channel of 150 with scrollOffset 100 becomes 200. The alpha byte is not kept.
		red += red * percent / 300;
		green += green * percent / 300;
		blue += blue * percent / 300;

		if (red > 255)
			red = 255;
		if (green > 255)
			green = 255;
		if (blue > 255)
			blue = 255;

		return red << 16 | green << 8 | blue;
	}

	/**
	 * Draws the HUD at the top of the screen.
	 */
	private void drawHud(Graphics g) {
		final int heroX = iconX;
		final int heroY = iconY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(heroX, heroY, 32, 32);
		g.drawImage(guiImages[3], heroX, heroY, 20);
		if (scrollOffset > 0) {
			g.setColor(fadeColor(tintColor(-7904196), tintColor(-13472609)));
		} else {
			g.setColor(fadeColor(0, -13472609));
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillArc(heroX + 5, heroY + 5, 22, 22, 0, 360);

		int draw;
		// Skill icon
		draw = heroX + 7;
		int draw2 = iconY + 6;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(draw, draw2, 18, 21);
		if (comboTimer < 8000 || enabledFlags[slotOrder[magicSlot]] == 0)
			g.drawImage(guiImages[4], draw - 36, draw2, 20);
		else
			g.drawImage(guiImages[4], draw - 18, draw2, 20);
		// Health bar outline
		draw = iconX + 32 + 1;
		draw2 = iconY + 13;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(draw, draw2, 40, 6);
		g.drawImage(guiImages[0], draw, draw2, 20);
		drawHealthBar(draw, draw2, g);

		// Vertical energy gauge
		draw = iconX - 2 - 1;
		draw2 = iconY + 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(draw, draw2, 5 + 1, 30);
		// Draw empty background of the gauge
		g.drawImage(guiImages[6], draw, draw2, 20);

		if (bonusTimer > 0 && enabledFlags[slotOrder[magicSlot]] != 0)
			drawEnergyBar(draw, draw2, g);

		// Next slot
		draw = curX;
		draw2 = curY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(draw, draw2, 16 + 2, 16 + 2);
		// First draw the empty space
		g.drawImage(guiImages[4], draw, draw2, 20);

		// Slot icon, taken from the lower row when disabled
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(draw + 2, draw2 + 2, 16 - 2, 16 - 2);
		// The slot icons are 14-pixel cells indexed by slot. The lookup goes through slotOrder, so
		// magicSlot must stay in 0..3.
		if (enabledFlags[slotOrder[(magicSlot + 1) % 4]] != 0)
			g.drawImage(guiImages[5], draw + 2 - (magicSlot + 1) % 4 * 14,
					draw2 + 2, 20);
		else
			g.drawImage(guiImages[5], draw + 2 - (magicSlot + 1) % 4 * 14, draw2
					+ 2 - 14, 20);
		// Current slot
		draw = altSlotX;
		draw2 = altSlotY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(draw, draw2, 16 + 2, 16 + 2);
		// First draw the empty space
		g.drawImage(guiImages[4], draw, draw2, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(draw + 2, draw2 + 2, 16 - 2, 16 - 2);

		if (enabledFlags[slotOrder[(magicSlot + 4) % 4]] != 0)
			g.drawImage(guiImages[5], draw + 2 - (magicSlot + 4) % 4 * 14,
					draw2 + 2, 20);
		else
			g.drawImage(guiImages[5], draw + 2 - (magicSlot + 4) % 4 * 14, draw2
					+ 2 - 14, 20);
		// Draws the current health
		draw = heroX + 32 + 1;
		draw2 = draw + 32 - 23;
		if (player.hp >= 100) {
			draw += 8;
			draw2 += 20;
		} else if (player.hp >= 10) {
			draw += 4;
			draw2 += 9;
		}

		drawNumber(draw, iconY, player.hp, g, false);
		// Separator between the two health figures
		drawDigit(draw2, iconY, 12, g);
		// Maximum health
		draw2 += 6 + 1;
		if (player.maxHp >= 100) {
			draw2 += 8;
		} else if (player.maxHp >= 10) {
			draw2 += 4;
		}
		drawNumber(draw2, iconY, player.maxHp, g, false);
		// Counter icon in the top right
		int boxWidth = 17, boxHeight = 14, ox = screenWidth - 33 - 27 + 13
				- boxWidth, oy = iconY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(ox, oy, boxWidth, boxHeight);
		g.drawImage(guiImages[1], ox - 117, oy, 20);
		// Counter value, drawn digit by digit
		int baseX = ox + boxWidth + 3;
		int baseY = oy + (boxHeight - 10);

		int value = bonusCount2;
		int unit = 1;
		// unit is the highest power of ten not above the value, capped at 1000. For example, 305
		// gives unit 100 and draws 3, 0, 5. A value of 0 draws a single 0.
		if (value >= 1000) {
			unit = 1000;
		} else if (value >= 100) {
			unit = 100;
		} else if (value >= 10) {
			unit = 10;
		}
		int break_value = 0;
		do {
			break_value = value / unit;
			drawNumber(baseX, baseY, break_value, g, false);
			value -= break_value * unit;
			baseX += 9;
		} while ((unit /= 10) != 0);
	}

	/**
	 * Draws the stage transition screen.
	 */
	private void drawResultScreen(Graphics g) {

		int offset = itemIndex;

		if (offset > 700)
			offset = 700;
		else if (offset < 0)
			offset = 0;
		// Draws the background screen
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x211010);
		g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		// Draws the cover halves
		int imgY = MainMenu.coverPositions[0][1] + 10;
		g.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		// Each cover image is split at half its width. The left half is clipped at
		// coverOffsets[3]. The right half is drawn shifted left by half a width, so only its right
		// half shows at coverOffsets[4].
		g.clipRect(MainMenu.coverOffsets[3], imgY,
				MainMenu.coverImages[0].getWidth() / 2,
				MainMenu.coverImages[0].getHeight());
		g.drawImage(MainMenu.coverImages[0], MainMenu.coverOffsets[3], imgY, 20);
		g.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		g.clipRect(MainMenu.coverOffsets[3] + 17, imgY + 10,
				MainMenu.coverImages[1].getWidth() / 2,
				MainMenu.coverImages[1].getHeight());
		g.drawImage(MainMenu.coverImages[1], MainMenu.coverOffsets[3] + 17,
				imgY + 10, 20);
		g.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		g.clipRect(MainMenu.coverOffsets[4], imgY,
				MainMenu.coverImages[0].getWidth() / 2,
				MainMenu.coverImages[0].getHeight());
		g.drawImage(MainMenu.coverImages[0], MainMenu.coverOffsets[4]
				- MainMenu.coverImages[0].getWidth() / 2, imgY, 20);
		g.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		g.clipRect(MainMenu.coverOffsets[4], imgY + 10,
				MainMenu.coverImages[1].getWidth() / 2,
				MainMenu.coverImages[1].getHeight());
		g.drawImage(MainMenu.coverImages[1], MainMenu.coverOffsets[4]
				- MainMenu.coverImages[1].getWidth() / 2, imgY + 10, 20);

		if (mode == 0) {
			// This check runs on every paint while itemIndex stays at or above 700, because the
			// value is clamped there.
			if (offset == 700) {
				ProjectilePool.resetFrom(35);
				enterStage(player.targetGroup);
				for (int i = 0; i < friendObjects.length; i++) {
					friendObjects[i].initFight(i, baseSeed);
				}
			}
		} else {
			if (offset == 0) {
				state = 2;
			}
		}
		return;
	}

	/**
	 * Renders the current state into the back buffer and copies it to the
	 * screen.
	 */
	public void paintScreen(Graphics screen, boolean flush) {
		// Everything is composed in the back buffer and copied to the screen in one drawImage at
		// the end. Anchor 20 is TOP | LEFT.
		Graphics g = backBuffer.getGraphics();

		if (finished) {
			// A dirty frame asks ScreenManager to repaint everything.
			if (dirty) {
				ScreenManager.repaintAll = true;
			}
			if (state == 9 && comboTimer == 1) {
				if (dirty) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(80);
					g.fillRect(0, 0, screenWidth, screenHeight);
					MenuScreen.drawScreen(g);
					if (MenuScreen.isAtEnd()) {
						int y = MenuScreen.savedHeight + MenuScreen.savedY - 13;
						g.setColor(80);
						g.fillRect(0, y, screenWidth, screenHeight - y);
					}
					dirty = false;
					awaitingInput = false;
				}
			} else if (state == 2 || awaitingInput) {
				drawMap(g);

				if (transitionPhase >= 1) {
					if (delayTicks >= 2048 && transitionPhase == 2) {
						transitionPhase = 3;
					} else if (delayTicks <= 0 && transitionPhase == 5) {
						transitionPhase = 6;
					}

					if (transitionPhase == 3 || transitionPhase == 4) {
						g.setColor(80);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
				}
			}

			// The fade level is delayTicks / 8. The 2048 threshold that ends transition phase 2
			// gives 256, which drawFadeOverlay clamps to 255, a full fade.
			int brightness = delayTicks >> 3;
			if (delayTicks > 0) {
				drawFadeOverlay(brightness, 80, g);
			} else {
				dimmed = false;
			}

			if (state == 3) {
				drawMap(g);
				drawTiledFrame(boxX, panelY, panelWidth, panelHeight,
						dialogImages[0], g, true);
				drawTabBar(g);
			}

			if ((dirty)
					&& ((state == 4 || state == 5 || state == 6) || ((state == 7) || (state == 11)))) {
				// bossStep 0 to 4 shows frame bossStep at the panel's right side, and 5 shows it
				// at the left. -1 hides the image.
				if (bossStep != -1 && bossStep < 5) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					// Darkens every second pixel of every second row, one pixel in four, behind
					// the dialog.
					for (int y = 0; y < screenHeight; y += 2) {
						for (int x = 0; x < screenWidth; x += 2) {
							g.fillRect(x, y, 1, 1);
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					g.clipRect(boxX + panelWidth - 50, panelY
							- bossImage.getHeight(), 40, bossImage.getHeight());
					g.drawImage(bossImage, boxX + panelWidth - 50 - bossStep
							* 40, panelY - bossImage.getHeight(), 20);
				} else if (bossStep != -1 && bossStep == 5) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					for (int y = 0; y < screenHeight; y += 2) {
						for (int x = 0; x < screenWidth; x += 2) {
							g.fillRect(x, y, 1, 1);
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					g.clipRect(boxX + 10, panelY - bossImage.getHeight(), 40,
							bossImage.getHeight());
					g.drawImage(bossImage, boxX + 10 - bossStep * 40, panelY
							- bossImage.getHeight(), 20);
				}
				drawTiledFrame(boxX, panelY, panelWidth, panelHeight,
						dialogImages[0], g, false);
				MenuScreen.drawScreen(g);

				if (state == 5 && dialogMode == 1) {
					if (!actionFlag) {
						actionFlag = true;
						menuOpen = false;
					}
				} else if (state == 4) {
					// cheatEnabled is set before the command is sent, so leftCommand(49, 1) is
					// issued only once while it stays true.
					if (!cheatEnabled) {
						cheatEnabled = true;
						super.commandHandler.leftCommand(49, 1);
						menuOpen = false;
					}
				}
			}

			if (state == 10) {
				drawMap(g);
				drawClearedBanner(g);
			}

			// The HUD is drawn after the fade overlay, so it is never dimmed. It is skipped in
			// states 9 and 12, and in state 1 unless awaitingInput is set.
			if ((state != 1 || awaitingInput) && (state != 9) && (state != 12)) {
				drawHud(g);
			}

			if (state == 8) {
				drawResultScreen(g);
			}
			awaitingInput = false;

		}
		if (state == 1) {
			drawProgressBar(g);
		} else if (state == 12) {
			if (dirty) {
				ScreenManager.repaintAll = true;
			}
			if (dirty) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(80);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
				g.drawImage(MainMenu.coverImages[0], BaseCanvas.canvasWidth >> 1,
						BaseCanvas.canvasHeight >> 1, 3);
				g.drawImage(MainMenu.coverImages[1], BaseCanvas.canvasWidth >> 1,
						BaseCanvas.canvasHeight >> 1, 3);
				MenuScreen.drawPageText(g);
				if (MenuScreen.isAtEnd()) {
					int y = MenuScreen.savedHeight + MenuScreen.savedY - 13;
					g.setColor(80);
					g.fillRect(0, y, screenWidth, screenHeight - y);
				}
				dirty = false;
				awaitingInput = false;
			}
		}

		screen.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		screen.drawImage(this.backBuffer, 0, 0, 20);
	}

	private void drawFadeOverlay(int brightness, int color, Graphics g) {
		if (brightness <= 0)
			return;
		
		dimmed = true;
		final int maxAlpha = 255;
		if (brightness > maxAlpha) {
			brightness = maxAlpha;
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		// lookupTable must hold at least screenWidth * screenHeight ints. The blend reads back
		// whatever is already in the back buffer, so only content drawn before this call is
		// dimmed.
		backBuffer.getRGB(lookupTable, 0, screenWidth, 0, 0, screenWidth,
				screenHeight);

		int srcAlpha = brightness;
		int dstAlpha = 255 - brightness;
		// Blend weights are brightness and 255 - brightness, each divided by 256. For example,
		// with brightness 128 and overlay colour 80, srcBlue = 128 * 80 >> 8 = 40, and a pixel
		// with blue 200 becomes (127 * 200 >> 8) + 40 = 139.
		int srcRed = srcAlpha * (color & 0xFF0000) >> 8 & 0xFF0000;
		int srcGreen = srcAlpha * (color & 0xFF00) >> 8 & 0xFF00;
		int srcBlue = srcAlpha * (color & 0xFF) >> 8 & 0xFF;

		int pixels = screenWidth * screenHeight;
		for (int n = 0; n < pixels; n++) {
			int argb = lookupTable[n];
			int red = dstAlpha * (argb & 0xFF0000) >> 8 & 0xFF0000;
			int green = dstAlpha * (argb & 0xFF00) >> 8 & 0xFF00;
			int blue = dstAlpha * (argb & 0xFF) >> 8;
			// Each channel's two parts add up to less than 256, so the sum cannot carry into the
			// next channel and the parts can be joined with OR. The alpha byte is dropped, and
			// drawRGB is called with processAlpha false.
			lookupTable[n] = red + srcRed | green + srcGreen | blue + srcBlue;
		}

		g.drawRGB(lookupTable, 0, screenWidth, 0, 0, screenWidth, screenHeight, false);
	}
	
	private void drawProgressBar(Graphics g) {
		// The bar is a quarter of the screen wide and fills over 17 load steps. For example, with
		// a 176-pixel screen, step 8 fills 44 * 8 / 17 = 20 pixels. The inner fill is inset by 1
		// pixel, so fewer than 3 pixels of progress draw no fill.
		int barWidth = screenWidth >> 2, barHeight = screenHeight / 42, y = screenHeight
				- screenHeight / 21, x = (screenWidth - barWidth) >> 1, progress = barWidth
				* loadStep / 17;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(15761536);
		g.drawRect(x - 1, y - 1, 1 + barWidth, barHeight + 1);
		g.setColor(16724016);
		g.fillRect(x + 1, y + 1, progress - 2, barHeight - 2);
	}

	private void drawMap(Graphics g) {
		// Centers the camera on the player and clamps it to the map's pixel size. For example, a
		// player at x 50 on a 176-pixel screen gives 50 - 88, which is clamped to 0.
		int p_j = player.tileX - (screenWidth >> 1);
		int p_k = player.tileY
				- (screenHeight + player.frameHeight >> 1);

		if (p_j < 0) {
			p_j = 0;
		} else if (p_j + screenWidth > mapWidthTiles * tileSize2) {
			p_j = mapWidthTiles * tileSize2 - screenWidth;
		}

		if (p_k < 0) {
			p_k = 0;
		} else if (p_k + screenHeight > mapHeightTiles * tileSize2) {
			p_k = mapHeightTiles * tileSize2 - screenHeight;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawScrollingMap(g, 0, 0, screenWidth, screenHeight, p_j, p_k);
		drawEntities(p_j, p_k, g, true);
		for (int n = 0; n < drawCount; n++) {
			if (drawList[n].state == 4)
				continue;
			drawRole(drawList[n], p_j, p_k, g);
		}

		int startIndex = ProjectilePool.count;
		int endIndex = 35;
		if (cooldown > 0) {
			endIndex = 0;
		}

		// Walks the pool from the top down, so lower slots are painted last and end up on top.
		// Slots below 35 are drawn only while cooldown is positive, and only slots 35 and up get a
		// trail.
		for (int n = startIndex - 1; n >= endIndex; n--) {
			drawObjectSprite(n, p_j, p_k, g);
			if (n >= 35) {
				drawTrail(n, p_j, p_k, g);
			}
		}

		if (cooldown > 0 && counters[0] > 0)
			drawShotRays(p_j, p_k, g);

		if (cameraZoom > 0) {
			drawEntities(p_j, p_k, g, false);
		}

		if (alertTimer > 0) {
			drawTargetRings(p_j, p_k, alertX, alertY, alertTimer, g, true);
		}

		if (chargeTimer > 0) {
			drawChargeRing(p_j, p_k, g);
		}

		if (focusIndex != -1) {
			drawCoinIcon(p_j, p_k, g);
		}

	}

	private Unit selectHero(int attackType) {
		Unit hero = null;

		// Any attack type other than 0 to 5 returns null.
		switch (attackType) {
		case 0:
		case 3:
		case 4:
		case 5:
			hero = MingEmperor.player;
			break;
		case 1:
			hero = MingEmperor.friendObjects[0];
			break;
		case 2:
			hero = MingEmperor.friendObjects[1];
			break;
		}
		return hero;
	}

	/**
	 * Shows a banner with the given text in the middle of the screen.
	 */
	private static void showBanner(String line3) {
		int width = screenWidth;
		// The dialog is 50 pixels tall, centered vertically, and starts one screen width to the
		// left.
		MenuScreen.showDialog(-screenWidth, screenHeight / 2 - 25, width, 50,
				1, 1, 0xFFFFFF);
		MenuScreen.setText(line3);
	}

	/**
	 * Shows a timed message banner and switches to state 10.
	 **/
	public static void showTimedMessage(String message) {
		lastKey = 1200;
		showBanner(message);
		// The state before the banner is kept in pendingIndex.
		pendingIndex = MingEmperor.state;
		MingEmperor.state = 10;
		MingEmperor.screenType = MingEmperor.state;
	}

	/**
	 * Starts the action of the given unit and switches to state 2.
	 */
	public void handleHeroAction(Unit hero) {
		// The previous state is saved before switching to 2, as in showTimedMessage.
		MingEmperor.pendingIndex = MingEmperor.state;
		MingEmperor.state = 2;
		MingEmperor.screenType = MingEmperor.state;
		switch (hero.type) {
		case 0:
			MingEmperor.cooldown = 2500;
			switch (magicSlot) {
			case 0:
				armBonusPhase();
				break;
			case 1:
				initShotRays();
				break;
			case 2:
				resetCharge();
				// Slot 2 needs no cooldown, so it undoes the 2500 set above.
				MingEmperor.cooldown = 0;
				break;
			case 3:
				armSpawnPhase();
				break;
			default:
				break;
			}
			break;
		case 1:
		case 2:
		case 3:
			hero.selectTarget(hero.type);
			break;
		default:
			break;
		}
	}

}
