/*
 * Draws the game's screen on a fixed 240x320 canvas: scene sprites, HUD pieces (gauges, stat bars,
 * bevelled and framed boxes, tinted areas, digit strips, bitmap glyph text), and the modal message
 * and dialog boxes. Many helpers reset the clip to the full screen first, because drawDigits,
 * drawImageFrame and the clip setters leave a small clip behind. Static fields carry state between
 * calls: showMessage and showDialog store text and zero messageTimer, then paintMessage and
 * paintDialog, called once per frame, grow the box for a few frames and close it on a key press.
 * The Nokia DirectGraphics path is used only for a non-zero flip transform.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {
    /**
     * When set and Game.showAllItems is false, paintScene blanks the screen and draws only the
     * selected entities, the emote entity and the effects, then returns early.
     */
    public static boolean overlayMode = false;
    /**
     * Counts paintAnimation calls; the shown number is animStart minus animFrame/20, so each
     * number stays on screen for 20 frames.
     */
    public static int animFrame = 0;
    public static int animStart = -1;
    public static boolean animating = false;
    /**
     * One flag per slot of Assets.entityList read by paintItems; a value of 1 draws that slot.
     */
    public static int[] drawFlags = {1, 0, 0, 0, 0};
    /**
     * Has no initial value, so it must be set before paintItems runs with Script.awaitingChoice
     * true; it maps Script.selectedIndex to a row of offsets.
     */
    public static int[] frameIndices;
    /**
     * Each pair is a {dx, dy} added to the cursor base point (70, 100) in paintItems.
     */
    public static int[][] offsets = {{-40, 120}, {40, 95}, {85, 60}, {20, 30}, {30, -50}, {90, 10}};
    /**
     * Sized to one screen width, so drawTintedRect needs w of at most 240.
     */
    private static int[] rowBuffer = new int[240];
    /**
     * Holds one single-pixel array per column for the triangle fills, so w there must also be at
     * most 240.
     */
    private static int[][] rowPixels = new int[240][1];
    /**
     * Each row is {cell width in the strip image, cell height, advance between digits}; drawDigits
     * picks a row with metricRow.
     */
    public static final byte[][] digitMetrics = {{16, 22, 16}, {13, 18, 11}, {7, 9, 6}};
    public static boolean messageVisible = false;
    /**
     * Shared by the message and the dialog, so showing one replaces the other's text, colour and
     * timer.
     */
    private static String message = "";
    private static int messageColor = 0;
    /**
     * Counts opening frames, and for one message kind also the frames until it closes by itself.
     */
    private static int messageTimer = 0;
    private static int messageEffect = 0;
    public static boolean dialogVisible = false;
    public static String subMessage;

    /**
     * Picks one of three modes: all items with party members on top, the overlay that shows only
     * selected entities, or every object in Assets.entityIndex order. The last two modes then
     * share the trailing overlays, and Effects.paint runs last so effects cover the sprites.
     */
    public static void paintScene(Graphics graphics) {
        if (Game.showAllItems) {
            for (int i = 0; i < Assets.objectCount; i++) {
                // Party members' sprites are skipped here and painted after all the others,
                // so they end up on top.
                if (!isPartyMember(Assets.entityIndex[i])) Assets.entities[Assets.entityIndex[i]].draw(graphics);
            }
            // partyLastIndex is inclusive, so the loop runs partyLastIndex+1 times and does
            // nothing when it is -1.
            for (int i = 0; i <= GameData.partyLastIndex; i++) {
                Assets.entities[GameData.partyMembers[i]].draw(graphics);
            }
        } else {
            if (overlayMode) {
                fillScreen(graphics, 0);
                if (Script.selectionIndices != null) {
                    for (int i = 0; i < Assets.objectCount; i++) {
                        for (int j = 0; j < Script.selectionIndices.length; j++) {
                            // Compares each object position with every selection index and draws
                            // Assets.entities[i] directly rather than through entityIndex; an
                            // index listed twice is drawn twice.
                            if (i == Script.selectionIndices[j]) Assets.entities[i].draw(graphics);
                        }
                    }
                }
                Assets.emoteEntity.draw(graphics);
                if (Effects.style == 1) Effects.paint(graphics);
                return;
            }
            for (int i = 0; i < Assets.objectCount; i++) {
                Assets.entities[Assets.entityIndex[i]].draw(graphics);
            }
        }
        Assets.emoteEntity.draw(graphics);
        Assets.effectEntity.draw(graphics);
        if (Assets.bonusEntity != null) Assets.bonusEntity.draw(graphics);
        if (Assets.markerEntity != null) Assets.markerEntity.draw(graphics);
        if (Script.bubblesActive) {
            // The loop is bounded by Script.spriteSlots but reads Script.bubbleSprites, so that
            // array must be at least as long.
            for (int i = 0; i < Script.spriteSlots.length; i++) {
                Script.bubbleSprites[i].draw(graphics);
            }
        }
        if (Effects.style == 1) Effects.paint(graphics);
    }

    /**
     * Linear scan of partyMembers from 0 up to partyLastIndex inclusive.
     */
    private static boolean isPartyMember(int id) {
        for (int i = 0; i <= GameData.partyLastIndex; i++) {
            if (GameData.partyMembers[i] == id) return true;
        }
        return false;
    }

    /**
     * Counts down from animStart. With animStart 3, calls 1 to 20 show 3, 21 to 40 show 2 and 41
     * to 60 show 1; after call 60 animFrame is 60, 3 - 60/20 is 0, so the state resets and the
     * special event fires without 0 ever being drawn.
     */
    public static void paintAnimation(Graphics graphics) {
        if (animating) {
            resetClip(graphics);
            // The value is drawn top-left at (120, 20) with digit metric row 1 from strip image 1.
            drawDigits(graphics, animStart - (animFrame / 20), 120, 20, 1, 1, Graphics.TOP | Graphics.LEFT);
            animFrame++;
            if (animStart - (animFrame / 20) == 0) {
                animating = false;
                animFrame = 0;
                animStart = -1;
                Script.triggerSpecialEvent();
            }
        }
    }

    /**
     * Draws only while Script.awaitingChoice is set: the base image centred on (120, 160), the
     * flagged entity slots, then the cursor on top.
     */
    public static void paintItems(Graphics graphics) {
        if (Script.awaitingChoice) {
            drawImageDirect(graphics, Assets.imageBase, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            resetClip(graphics);
            for (int i = 0; i < drawFlags.length; i++) {
                if (drawFlags[i] == 1) {
                    Assets.entityList[i].draw(graphics);
                    // Slot 2 also draws entityList[5], so that list needs at least six entries.
                    if (i == 2) Assets.entityList[5].draw(graphics);
                }
            }
            // The 18x16 cursor frame sits at the selected offset and moves 4 pixels left every 8
            // frames; at frameCounter 40 the shift is (40>>3)<<2 = 20 pixels.
            drawImageFrame(graphics, Assets.imageD, 0, 0, 18, 16, 0,
                70 + offsets[frameIndices[Script.selectedIndex]][0] - (((Game.frameCounter >> 3) << 2)),
                100 + offsets[frameIndices[Script.selectedIndex]][1]);
            return;
        }
    }

    /**
     * Paints a black track of height rows, each lineLen+1 pixels long, then fill rows 1 to
     * height-2 up to width, then one edgeColor line on row 2. For drawStatBar (pct 50, lineLen
     * 100, height 5) the fill covers rows y+1..y+3 from x+1 to x+49 and the edge line replaces row
     * y+2.
     */
    public static void drawLinedPanel(Graphics graphics, int x, int y, int fillColor, int edgeColor, int width, int lineLen, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        for (int row = 0; row < height; row++) {
            graphics.drawLine(x, y + row, x + lineLen, y + row);
        }
        // A zero width is raised to 1 before the fill lines are drawn.
        if (width == 0) width = 1;
        graphics.setColor(fillColor);
        for (int row = 0; row < height - 2; row++) {
            graphics.drawLine(x + 1, y + row + 1, x + width - 1, y + row + 1);
        }
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y + 2, x + width - 2, y + 2);
    }

    /**
     * A black bevel outerWidth+2 wide and 11 high, an inner bevel barWidth wide in innerColor,
     * then a 3-pixel barColor stripe through rows y+4 to y+6.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int innerColor, int barColor, int barWidth, int outerWidth) {
        resetClip(graphics);
        fillBevel(graphics, x, y, outerWidth + 2, 11, 0);
        fillBevel(graphics, x + 1, y + 1, barWidth, 9, innerColor);
        graphics.setColor(barColor);
        graphics.fillRect(x + 1, y + 4, barWidth, 3);
    }

    /**
     * Same layering as drawGauge with a caller-given height: the fill stripe covers all rows but
     * the top two and bottom two.
     */
    public static void drawFramedBox(Graphics graphics, int x, int y, int height,
            int innerColor, int fillColor, int innerWidth, int outerWidth) {
        resetClip(graphics);
        fillBevel(graphics, x, y, outerWidth + 2, height, 0);
        fillBevel(graphics, x + 1, y + 1, innerWidth, height - 2, innerColor);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 2, innerWidth, height - 4);
    }

    /**
     * Draws an experience bar as a percentage of the next level's requirement. With 30 exp and a
     * requirement of 120, pct is 3000/120 = 25, filling 25 of the 100-pixel track; a requirement
     * of 0 makes the integer division throw ArithmeticException.
     */
    public static void drawStatBar(Graphics graphics, int x, int y, int hero) {
        if (hero < 0) hero = 0;
        int current = GameData.getExp(hero);
        int max = GameData.getExpForLevel(GameData.getLevel(hero));
        resetClip(graphics);
        int pct;
        if ((pct = (current * 100) / max) < 0) pct = 0;
        drawLinedPanel(graphics, x, y + 5, 14130025, 16776960, pct, 100, 5);
        // The separator frame sits at x+47; current is right-aligned against its left edge and max
        // is left-aligned after its 6-pixel width, so the text reads current, separator, max.
        drawImageFrame(graphics, Assets.extraImages[2], 70, 0, 6, 9, 0, x + 2 + 45, y - 4);
        drawDigits(graphics, current, x + 2 + 45, y - 4, 2, 2, Graphics.TOP | Graphics.RIGHT);
        drawDigits(graphics, max, x + 2 + 45 + 6, y - 4, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * By the code, top draws imageY anchored bottom-left at (36, 260) and bottom draws imageN
     * anchored bottom-right at (204, 260).
     */
    public static void drawFrameBars(Graphics graphics, boolean top, boolean bottom) {
        resetClip(graphics);
        if (top) drawImageDirect(graphics, Assets.imageY, 0, 36, 260, Graphics.BOTTOM | Graphics.LEFT);
        if (bottom) drawImageDirect(graphics, Assets.imageN, 0, 204, 260, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Same two images, placed 4 pixels in from the left or right edge and 4 pixels above the
     * bottom edge of the given box.
     */
    public static void drawFrameBarsAt(Graphics graphics, boolean top, boolean bottom, int x, int y, int w, int h) {
        resetClip(graphics);
        if (top) drawImageDirect(graphics, Assets.imageY, 0, x + 4, y + h - 4, Graphics.BOTTOM | Graphics.LEFT);
        if (bottom) drawImageDirect(graphics, Assets.imageN, 0, x + w - 4, y + h - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Places one 14x11 arrow left of the region and one right of it, each gap pixels away; flip
     * only chooses which of the two is mirrored, so they always face opposite ways.
     */
    public static void drawArrows(Graphics graphics, int x, int y, int w, int gap, boolean flip) {
        drawImageFrame(graphics, Assets.imageA, 0, 0, 14, 11, flip ? 0 : DirectGraphics.FLIP_HORIZONTAL, x - 14 - gap, y);
        drawImageFrame(graphics, Assets.imageA, 0, 0, 14, 11, flip ? DirectGraphics.FLIP_HORIZONTAL : 0, x + w + gap, y);
    }

    /**
     * Same placement with 30x32 frames of Game.arrowImage offset by 32, leaving 2 extra pixels;
     * mirroring is the reverse of drawArrows for the same flip.
     */
    public static void drawSideIcons(Graphics graphics, int x, int y, int w, int gap, boolean flip) {
        drawImageFrame(graphics, Game.arrowImage, 0, 0, 30, 32, flip ? DirectGraphics.FLIP_HORIZONTAL : 0, x - 32 - gap, y);
        drawImageFrame(graphics, Game.arrowImage, 0, 0, 30, 32, flip ? 0 : DirectGraphics.FLIP_HORIZONTAL, x + w + gap, y);
    }

    /**
     * One corner image is mirrored into the four corners, each inset by inset pixels and anchored
     * to its own corner.
     */
    public static void drawCorners(Graphics graphics, int x, int y, int w, int h, int inset) {
        resetClip(graphics);
        drawImageDirect(graphics, Assets.imageC, 0, x + inset, y + inset, Graphics.TOP | Graphics.LEFT);
        drawImageDirect(graphics, Assets.imageC, DirectGraphics.FLIP_HORIZONTAL, x + w - inset, y + inset, Graphics.TOP | Graphics.RIGHT);
        drawImageDirect(graphics, Assets.imageC, DirectGraphics.FLIP_VERTICAL, x + inset, y + h - inset, Graphics.BOTTOM | Graphics.LEFT);
        drawImageDirect(graphics, Assets.imageC, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + w - inset, y + h - inset, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Styles 0 and 1 set their own colours and inner alpha (136 or 187); any other style keeps the
     * defaults. The translucent fill is drawn first so the rounded border stays on top.
     */
    public static void drawButton(Graphics graphics, int x, int y, int w, int h, int style) {
        resetClip(graphics);
        int outer = 1007731;
        int inner = 14335812;
        int alpha = 14335812;
        switch (style) {
            case 0: outer = 14335812; inner = 1608620; alpha = 136; break;
            case 1: outer = 14335812; inner = 148340; alpha = 187; break;
            default: break;
        }
        drawTintedRect(graphics, x + 1, y + 1, w - 2, h - 2, inner, alpha);
        drawRoundBorder(graphics, x, y, w, h, outer);
    }

    private static void drawRoundBorder(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.drawRoundRect(x, y, w, h, 10, 10);
    }

    public static void drawStyledBox(Graphics graphics, int x, int y, int w, int h, int style) {
        drawBevelBox(graphics, x, y, w, h, style);
    }

    // Four nested bevelled rectangles, outermost colour first
    public static void drawBevelBox(Graphics graphics, int x, int y, int w, int h, int style) {
        // Style 3 changes only the core colour; styles outside 0 to 8 keep all four defaults.
        resetClip(graphics);
        int border = 1007731;
        int highlight = 14335812;
        int shade = 6765845;
        int core = 15526577;
        switch (style) {
            case 0: border = 6765845; highlight = 14335812; shade = 15526577; core = 15526577; break;
            case 1: border = 4268032; highlight = 4053247; shade = 11963924; core = 15122709; break;
            case 2: border = 6765845; highlight = 14335812; shade = 4793859; core = 1007731; break;
            case 3: core = 4268032; break;
            case 4: border = 3881787; highlight = 9473935; shade = 6710886; core = 3881787; break;
            case 5: border = 38588; highlight = 5622761; shade = 10018801; core = 11858175; break;
            case 6: border = 6765845; highlight = 14335812; shade = 4605510; core = 4605510; break;
            case 7: border = 6765845; highlight = 14335812; shade = 10476018; core = 10476018; break;
            case 8: border = 13697567; highlight = 15291754; shade = 15629452; core = 16756409; break;
            default: break;
        }
        // Each layer is inset one pixel per side, so the box needs w and h of at least 6 for the
        // core to show.
        fillBevel(graphics, x, y, w, h, border);
        fillBevel(graphics, x + 1, y + 1, w - 2, h - 2, highlight);
        fillBevel(graphics, x + 2, y + 2, w - 4, h - 4, shade);
        fillBevel(graphics, x + 3, y + 3, w - 6, h - 6, core);
    }

    /**
     * Three overlapping rectangles cut 2-pixel stepped corners. For w = h = 10, row 0 spans
     * columns 2 to 7, row 1 spans 1 to 8, and rows 2 to 7 span all ten.
     */
    private static void fillBevel(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y + 2, w, h - 4);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.fillRect(x + 2, y, w - 4, h);
    }

    public static void drawTintedScreen(Graphics graphics, int color, int alpha) {
        drawTintedRect(graphics, 0, 0, 240, 320, color, alpha);
    }

    // One translucent ARGB row is drawn on every line
    public static void drawTintedRect(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        resetClip(graphics);
        // Alpha goes into the top byte and is ORed with color, so color is expected with a zero
        // top byte; w of 0 makes Image.createRGBImage throw IllegalArgumentException.
        for (int i = 0; i < w; i++) rowBuffer[i] = (alpha << 24) | color;
        // As an image, since MicroEmulator writes drawRGB's alpha pixels opaque instead of blending them.
        Image row = Image.createRGBImage(rowBuffer, w, 1, true);
        // The same one-row image is reused for every line rather than building an h-row image.
        for (int j = 0; j < h; j++) graphics.drawImage(row, x, y + j, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a triangle with constant alpha: column i starts at y with height h - i*h/w, so columns
     * shorten left to right. For w = 4 and h = 8 the heights are 8, 6, 4, 2; scanlength 0 makes
     * drawRGB repeat the single pixel on every row.
     */
    public static void drawFadeHorizontal(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        resetClip(graphics);
        for (int i = 0; i < w; i++) {
            rowPixels[i][0] = (alpha << 24) | color;
            graphics.drawRGB(rowPixels[i], 0, 0, x + i, y, 1, h - ((i * h) / w), true);
        }
    }

    /**
     * Same column heights as drawFadeHorizontal, but each column starts i*h/w lower, so all
     * columns end at y+h and the slope runs downward.
     */
    public static void drawFadeVertical(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        resetClip(graphics);
        for (int i = 0; i < w; i++) {
            rowPixels[i][0] = (alpha << 24) | color;
            graphics.drawRGB(rowPixels[i], 0, 0, x + i, y + ((i * h) / w), 1, h - ((i * h) / w), true);
        }
    }

    /**
     * A negative value draws nothing and a max of 0 draws only the 6-wide track. With height 106,
     * max 10 and value 5, the thumb sits at y+2+50 and is 100/10+3 = 13 pixels high.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int height, int max, int value) {
        if (value < 0) return;
        drawBevelBox(graphics, x, y, 6, height, 0);
        if (max == 0) return;
        drawBevelBox(graphics, x + 1, y + 2 + (((height - 6) * 10000 * value) / max / 10000),
            4, (((height - 6) / max) + 1 + 2), 5);
    }

    public static void drawStatGauge(Graphics graphics, int x, int y, int index, int value, int width, int row) {
        // The value is capped at the hero's maximum for this row before scaling, so the bar never
        // exceeds width.
        if (value > GameData.heroMaxStats[index][2 + row]) value = GameData.heroMaxStats[index][2 + row];
        // The bar width is value*width/max, so value 50, max 200 and width 80 give a 20-pixel bar;
        // the row picks a pair of palette colours.
        drawGauge(graphics, x + 13, y + 6,
            Layout.palette[row << 1], Layout.palette[(row << 1) + 1],
            (value * width) / GameData.heroMaxStats[index][2 + row], width);
        drawImageFrame(graphics, Assets.extraImages[2], 70, 0, 6, 9, 0, x + 13 + ((width >> 1) - 2), y);
        drawDigits(graphics, value, x + 13 + ((width >> 1) - 2), y, 2, 2, Graphics.TOP | Graphics.RIGHT);
        drawDigits(graphics, GameData.heroMaxStats[index][2 + row], x + 13 + ((width >> 1) - 2) + 6, y, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws two rows 18 pixels apart, each with an optional glyph banner, a lined bar and optional
     * current/max numbers. Unlike drawStatGauge, the current stat is not capped here, and a
     * negative index is treated as 0.
     */
    public static void drawStatRow(Graphics graphics, int x, int y, int index, int width, int bannerColor,
            boolean showBanners, boolean showNumbers) {
        if (index < 0) index = 0;
        resetClip(graphics);
        if (showBanners) {
            for (int i = 0; i < 2; i++) {
                drawGlyphs(graphics, Assets.zkShorts[MenuScreen.bannerIds[i]], x, y + 2 + 18 * i, bannerColor, 0);
            }
        }
        for (int i = 0; i < 2; i++) {
            drawLinedPanel(graphics, x + 25, y + 7 + 18 * i,
                Layout.palette[i << 1], Layout.palette[(i << 1) + 1],
                (width * GameData.heroStats[index][2 + i]) / GameData.heroMaxStats[index][2 + i], width, 5);
            if (showNumbers) {
                drawDigits(graphics, GameData.heroStats[index][2 + i],
                    x + 25 + ((width >> 1) - 2), y + 7 - 8 + 18 * i, 2, 2, Graphics.TOP | Graphics.RIGHT);
                drawImageFrame(graphics, Assets.extraImages[2], 70, 0, 6, 9, 0,
                    x + 25 + ((width >> 1) - 2), y + 7 - 8 + 18 * i);
                drawDigits(graphics, GameData.heroMaxStats[index][2 + i],
                    x + 25 + ((width >> 1) - 2) + 6, y + 7 - 8 + 18 * i, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Draws the number right to left from a digit strip image; returns the digit count
    public static int drawDigits(Graphics graphics, int value, int x, int y, int metricRow, int imageIndex, int align) {
        int remaining = value;
        int digitCount = 0;
        // The do-while counts at least one digit, so 0 is drawn as a single "0".
        do {
            digitCount++;
        } while ((remaining /= 10) != 0);
        // The drawing loop steps x left before each digit, so x must end up at the right edge:
        // left alignment adds the full width, horizontal centring half of it, and right alignment
        // leaves x as is. TOP|RIGHT has no case and falls to default, which already means
        // right-aligned; vertical centring subtracts half the cell height and bottom subtracts all
        // of it.
        switch (align) {
            case 0:
            case Graphics.TOP | Graphics.LEFT: x += digitMetrics[metricRow][2] * digitCount; break;
            case Graphics.HCENTER | Graphics.VCENTER: x += (digitMetrics[metricRow][2] * digitCount) >> 1;
                    y -= digitMetrics[metricRow][1] >> 1; break;
            case Graphics.VCENTER | Graphics.LEFT: x += digitMetrics[metricRow][2] * digitCount;
                    y -= digitMetrics[metricRow][1] >> 1; break;
            case Graphics.VCENTER | Graphics.RIGHT: y -= digitMetrics[metricRow][1] >> 1; break;
            case Graphics.HCENTER | Graphics.TOP: x += (digitMetrics[metricRow][2] * digitCount) >> 1; break;
            case Graphics.HCENTER | Graphics.BOTTOM: x += (digitMetrics[metricRow][2] * digitCount) >> 1;
                    y -= digitMetrics[metricRow][1]; break;
            case Graphics.BOTTOM | Graphics.LEFT: x += digitMetrics[metricRow][2] * digitCount;
                    y -= digitMetrics[metricRow][1]; break;
            case Graphics.BOTTOM | Graphics.RIGHT: y -= digitMetrics[metricRow][1]; break;
            default: break;
        }
        do {
            x -= digitMetrics[metricRow][2];
            // The clip is one digit cell, and the strip is shifted left by digit times cell width
            // so only that digit shows. For 42 with row 2 (7, 9, 6) top-left at x = 10, x starts
            // at 22; "2" is clipped at 16 and "4" at 10, and the clip stays on that last cell.
            graphics.setClip(x, y, digitMetrics[metricRow][0], digitMetrics[metricRow][1]);
            graphics.drawImage(Assets.extraImages[imageIndex], x - (value % 10) * digitMetrics[metricRow][0], y, Graphics.TOP | Graphics.LEFT);
        } while ((value /= 10) != 0);
        return digitCount;
    }

    public static int getFlipFlags(boolean flipX, boolean flipY) {
        // Maps two booleans to the DirectGraphics transform bits used by drawImageDirect and
        // drawImageFrame.
        if (flipX) return flipY ? DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL : DirectGraphics.FLIP_HORIZONTAL;
        return flipY ? DirectGraphics.FLIP_VERTICAL : 0;
    }

    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    }

    public static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void setClampedClip(Graphics graphics, int x, int y, int w, int h) {
        // Trims the rectangle to the 240x320 screen; x = -5 with w = 20 becomes x = 0 with w = 15.
        if (y < 0) { h += y; y = 0; }
        if (y + h > 320) { h = 320 - y; }
        if (x < 0) { w += x; x = 0; }
        if (x + w > 240) { w = 240 - x; }
        setClipRect(graphics, x, y, w, h);
    }

    public static void fillScreen(Graphics graphics, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        // Anchor bit VCENTER (2) is replaced by BOTTOM (32) with y shifted by Layout.halfFontHeight.
        if ((anchor & Graphics.VCENTER) != 0) {
            y += Layout.halfFontHeight;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.BOTTOM;
        }
        // The clip is not reset here, so any clip left by an earlier call still limits the text.
        graphics.setFont(Layout.font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * The shadow is drawn one pixel down and right first so the main text covers its overlap; the
     * clip is not reset.
     */
    public static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int color, int shadowColor) {
        graphics.setFont(Layout.font);
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outline) {
        resetClip(graphics);
        graphics.setFont(Layout.font);
        graphics.setColor(outline);
        // Eight one-pixel offsets in the outline colour surround the glyphs before the main text
        // goes on top.
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void showMessage(String msg, int color) {
        messageVisible = true;
        message = msg;
        messageColor = color;
        // Input is cleared so a key already held cannot close the box at once.
        Game.clearInput();
        messageTimer = 0;
        // Any value other than 0 or 1 selects the third opening animation in paintMessage.
        messageEffect = RandomUtil.randomInRangeOrdered(0, 2);
    }

    public static void paintMessage(Graphics graphics) {
        if (!messageVisible) return;
        // For the first four frames only the growing box is drawn. Effect 0 grows vertically
        // around y = 160 (frame 4 gives y = 140, h = 40), effect 1 grows horizontally by 39 pixels
        // a frame, and the other effect grows both ways.
        if (messageTimer < 4) {
            messageTimer++;
            switch (messageEffect) {
                case 0:
                    drawStyledBox(graphics, 42, 160 - messageTimer * 5, 156, messageTimer * 10, 0);
                    return;
                case 1:
                    drawStyledBox(graphics, 120 - 19 * messageTimer, 140, 39 * messageTimer, 40, 0);
                    return;
                default:
                    drawStyledBox(graphics, 120 - 19 * messageTimer, 160 - messageTimer * 5,
                        39 * messageTimer, messageTimer * 10, 0);
                    return;
            }
        }
        drawStyledBox(graphics, 42, 140, 156, 40, 0);
        // A top-anchored line at 160 - halfFontHeight centres the text on y = 160 inside the 140
        // to 180 box.
        drawText(graphics, message, 120, 160 - Layout.halfFontHeight, Graphics.HCENTER | Graphics.TOP, messageColor);
        // Messages with this suffix close by themselves: messageTimer keeps counting from 4 and
        // closes at 40, about 36 frames later, without waiting for a key.
        if (message.endsWith("没有存档")) {
            messageTimer++;
            if (messageTimer >= 40) {
                messageVisible = false;
                Game.clearInput();
            }
            return;
        }
        // On the key mask the box closes and input is cleared, then the message suffix chooses a
        // follow-up action.
        if (Game.isKeyPressed(196640)) {
            messageVisible = false;
            Game.clearInput();
            if (message.endsWith("逃跑成功") || message.endsWith("获得魂")) {
                Game.changeState(14);
            }
            // For this suffix, in a shop or battle the menu is left and its cursor and scroll are
            // reset to 0.
            if (message.endsWith("无可用物品") && (Game.inShop || Game.inBattle)) {
                MenuScreen.exitScreen();
                MenuScreen.itemIndex = 0;
                MenuScreen.visibleRow = 0;
                MenuScreen.scrollOffset = 0;
            }
            // The flag is cleared before Script.advance so the step runs once per flagged message.
            if (message.endsWith("该物品已到上限") && Game.itemLimitHit) {
                Game.itemLimitHit = false;
                Script.advance();
            }
            // With Game.autoBuy on, two suffixes apply a cost of -6 or -12 through Game.applyCost,
            // each only if Game.canAfford(1) is true.
            if (Game.autoBuy) {
                if (message.endsWith("金币不足")) {
                    if (Game.canAfford(1)) Game.applyCost(-6, true);
                } else if (message.endsWith("历练不足")
                        && Game.canAfford(1)) {
                    Game.applyCost(-12, true);
                }
            }
            MenuScreen.needsRedraw = true;
        }
    }

    /**
     * Does not touch messageVisible, and overwrites the text, colour and timer that a visible
     * message uses.
     */
    public static void showDialog(String msg, String sub, int color) {
        dialogVisible = true;
        message = msg;
        subMessage = sub;
        messageColor = color;
        Game.clearInput();
        messageTimer = 0;
    }

    public static void paintDialog(Graphics graphics) {
        if (!dialogVisible) return;
        // Six opening frames grow the box by 10 pixels a frame around y = 160; frame 6 gives y =
        // 130, h = 60, the final box size.
        if (messageTimer < 6) {
            messageTimer++;
            drawStyledBox(graphics, 42, 160 - messageTimer * 5, 156, messageTimer * 10, 0);
            return;
        }
        drawStyledBox(graphics, 42, 130, 156, 60, 0);
        // Two lines centred on y = 150 and y = 170 inside the 130 to 190 box.
        drawText(graphics, message, 120, 150 - Layout.halfFontHeight, Graphics.HCENTER | Graphics.TOP, messageColor);
        drawText(graphics, subMessage, 120, 170 - Layout.halfFontHeight, Graphics.HCENTER | Graphics.TOP, messageColor);
        if (Game.isKeyPressed(196640)) {
            dialogVisible = false;
            Game.clearInput();
        }
    }

    public static void paintBackdrop(Graphics graphics) {
        // Fills a 176x208 area at (32, 56) with the style 0 button.
        drawButton(graphics, 32, 56, 176, 208, 0);
    }

    public static void drawGlyphs(Graphics graphics, short[] codes, int x, int y, int color, int align) {
        int length = codes.length;
        switch (align) {
            // Offsets use a 12-pixel advance and 12-pixel height; 0, TOP|LEFT and other unlisted
            // anchors leave x and y unchanged.
            case Graphics.HCENTER | Graphics.VCENTER: x -= (12 * length) >> 1; y -= 6; break;
            case Graphics.VCENTER | Graphics.LEFT: y -= 6; break;
            case Graphics.VCENTER | Graphics.RIGHT: x -= 12 * length; y -= 6; break;
            case Graphics.HCENTER | Graphics.TOP: x -= (12 * length) >> 1; break;
            case Graphics.TOP | Graphics.RIGHT: x -= 12 * length; break;
            case Graphics.HCENTER | Graphics.BOTTOM: x -= (12 * length) >> 1; y -= 12; break;
            case Graphics.BOTTOM | Graphics.LEFT: y -= 12; break;
            case Graphics.BOTTOM | Graphics.RIGHT: x -= 12 * length; y -= 12; break;
            default: break;
        }
        graphics.setColor(color);
        resetClip(graphics);
        // One 24-byte buffer is reused for every character.
        byte[] glyph = new byte[24];
        for (int idx = 0; idx < length; idx++) {
            // Each glyph takes 24 bytes in Assets.zkBytes, so a code c reads bytes c*24 to c*24+23.
            System.arraycopy(Assets.zkBytes, codes[idx] * 24, glyph, 0, 24);
            drawGlyph(graphics, glyph, x + idx * 12, y);
        }
    }

    // 12 rows of 16-pixel bitmap, two bytes per row
    private static void drawGlyph(Graphics graphics, byte[] glyph, int x, int y) {
        for (int row = 0; row < 12; row++) {
            for (int half = 0; half < 2; half++) {
                for (int bit = 0; bit < 8; bit++) {
                    // Bit 128 is the leftmost pixel of each byte; each set bit becomes a one-pixel
                    // line. Bitmaps are 16 pixels wide while drawGlyphs advances 12, so the right
                    // columns can overlap the next cell.
                    if ((glyph[row * 2 + half] & (128 >> bit)) != 0) {
                        graphics.drawLine(x + half * 8 + bit, y + row,
                            x + half * 8 + bit, y + row);
                    }
                }
            }
        }
    }

    public static void drawFooterLabels(Graphics graphics, String left, String right, int color) {
        resetClip(graphics);
        // Both labels sit on baseline 316 with the same outline colour, 4 pixels in from the left
        // and right screen edges.
        drawOutlinedText(graphics, left, 4, 316, Graphics.BOTTOM | Graphics.LEFT, color, 3085102);
        drawOutlinedText(graphics, right, 236, 316, Graphics.BOTTOM | Graphics.RIGHT, color, 3085102);
    }

    public static void drawImageDirect(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        resetClip(graphics);
        // A zero transform uses plain MIDP drawImage; any other transform goes through the Nokia
        // DirectGraphics drawImage.
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, transform);
    }

    public static void drawImageFrame(Graphics graphics, Image image, int srcX, int srcY,
            int srcW, int srcH, int transform, int x, int y) {
        // The clip is the destination cell, and the whole image is drawn so that source point
        // (srcX, srcY) lands on (x, y).
        setClipRect(graphics, x, y, srcW, srcH);
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            return;
        }
        // Flipping mirrors the whole image, so the frame's source position is mirrored too. With a
        // 100-pixel-wide image and a 6-wide frame at srcX 70, the mirrored frame starts at 100 -
        // 70 - 6 = 24 and the image is drawn at x - 24.
        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) srcX = image.getWidth() - srcX - srcW;
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) srcY = image.getHeight() - srcY - srcH;
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
    }

    public static void drawImageFrameClipped(Graphics graphics, Image image, int srcX, int srcY,
            int srcW, int srcH, int transform, int x, int y) {
        // Same as drawImageFrame, but the clip is first trimmed to the screen by setClampedClip.
        setClampedClip(graphics, x, y, srcW, srcH);
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            return;
        }
        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) srcX = image.getWidth() - srcX - srcW;
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) srcY = image.getHeight() - srcY - srcH;
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
    }
}
