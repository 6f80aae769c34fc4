/*
 * Keeps one tile map and a scrolling camera over it. load reads the tile images and a binary .hy
 * map file, then sizes an offscreen buffer one tile larger than the 240x320 screen and computes
 * the camera's allowed range. render treats that buffer as a ring: it redraws only the tiles that
 * scroll into view and copies the buffer to the screen in up to four wrapped pieces. The setters
 * and follow methods keep cameraX and cameraY inside minX..maxX and minY..maxY, which
 * computeBounds sets after a load. All state is static, so only one map is live at a time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {

    /**
     * load uses mapName for the first tile layer's image and backgroundName for the second; when
     * the two names are equal, one image serves both layers.
     */
    public static String mapName;
    /** Background name (may differ from mapName). */
    public static String backgroundName;
    /**
     * Selects the map file /m/<mapId>.hy that load reads.
     */
    public static int   mapId;

    /**
     * Holds two bytes per tile in row-major order, the first layer's byte then the second's. Each
     * byte has a frame index in the low six bits and flip flags in bits 7 and 6, and 0x3F means
     * the layer is empty.
     */
    private static byte[] tileAttributes;
    /**
     * Holds one byte per tile in row-major order and is read by tileAt; rendering uses only
     * tileAttributes.
     */
    private static byte[] tileIds;

    private static int mapWidth;
    private static int mapHeight;

    private static byte tileWidth;
    private static byte tileHeight;
    /**
     * log2 of the tile size, so shifting by it converts between pixels and tiles: pixel 37 is in
     * tile 2.
     */
    private static byte tileShift;

    private static Image tileImage;
    /**
     * Number of 16-pixel frames in each row of tileImage, used to turn a frame index into a source
     * position.
     */
    private static byte tileImageColumns;

    private static Image tileImage2;
    private static byte tileImage2Columns;

    /** Overlay image drawn on top of the map buffer. */
    public static Image overlayImage;

    // Offscreen double-buffer
    private static Image   bufferImage;
    public static Graphics bufferGraphics;
    private static int     bufferWidth;
    private static int     bufferHeight;
    /**
     * When set, the next render redraws the whole visible region instead of only the tiles that
     * scrolled in.
     */
    public static boolean dirty;

    /**
     * Tile range drawn into the buffer on the previous render; it is compared with the new range
     * to find the columns and rows that have just come into view.
     */
    private static int lastTileX;
    private static int lastTileY;
    private static int lastRight;
    private static int lastBottom;

    /**
     * Visible size in pixels: 240x320, or the map's own pixel size on an axis where the map is
     * smaller and drawn centred.
     */
    private static int viewWidth;
    private static int viewHeight;

    /**
     * Set to 1 on an axis where the map is smaller than the screen and drawn centred between black
     * bars, otherwise 0.
     */
    private static int centeredX;
    private static int centeredY;

    private static int cameraX;
    private static int cameraY;

    /**
     * Allowed camera range in pixels, set by computeBounds.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;

    static {
        mapId = 0;
        backgroundName = "";
        mapName = "";
        overlayImage = null;
    }

    /**
     * Returns the tile id at tile coordinates, or -2 when they lie off the map or the lookup
     * throws, for example before any load. The index is tx + ty * mapWidth, so (3, 2) on a 20-wide
     * map reads entry 43.
     */
    public static byte tileAt(int tx, int ty) {
        try {
            if (tx < 0 || tx > mapWidth - 1 || ty < 0 || ty > mapHeight - 1) {
                return -2;
            }
            return tileIds[tx + ty * mapWidth];
        } catch (Exception e) {
            return -2;
        }
    }

    public static int mapPixelWidth() {
        return mapWidth * tileWidth;
    }

    public static int mapPixelHeight() {
        return mapHeight * tileHeight;
    }

    /** Load map tiles and attribute data. */
    public static void load() {
        try {
            // Scene code 1 also loads a full-size overlay image, which render draws over the map.
            if (Game.sceneCode == 1) {
                overlayImage = Assets.loadPackedImage("/m/xuanya");
            }
            if (!backgroundName.equals(mapName)) {
                tileImage = Assets.loadPackedImage("/m/" + mapName);
                tileImage2 = Assets.loadPackedImage("/m/" + backgroundName);
            } else {
                tileImage2 = tileImage = Assets.loadPackedImage("/m/" + mapName);
            }
            // The .hy resource holds a width byte and a height byte, then width*height*2 attribute
            // bytes, then width*height tile-id bytes.
            String hyPath = "/m/" + mapId + ".hy";
            DataInputStream dis = new DataInputStream(hyPath.getClass().getResourceAsStream(hyPath));
            mapWidth  = dis.readByte();
            mapHeight = dis.readByte();
            // Tiles are fixed at 16x16, and tileShift must stay consistent with these sizes.
            tileWidth  = 0x10;
            tileHeight = 0x10;
            tileShift  = 4;

            // A 128-pixel-wide tile sheet gives 8 columns.
            tileImageColumns  = (byte) (tileImage.getWidth()  >> tileShift);
            tileImage2Columns = (byte) (tileImage2.getWidth() >> tileShift);

            // Read tile attributes and IDs
            tileAttributes = new byte[mapWidth * mapHeight * 2];
            tileIds        = new byte[mapWidth * mapHeight];
            dis.readFully(tileAttributes);
            dis.readFully(tileIds);
            dis.close();

        } catch (Exception e) {
            // Load errors are ignored
        }
        // These run even when loading threw, so the buffer and the camera range are recomputed
        // from whatever fields were set.
        createBuffer();
        computeBounds();
    }

    public static void unload() {
        tileImage       = null;
        tileImage2      = null;
        tileAttributes  = null;
        tileIds         = null;
        overlayImage    = null;
    }

    /**
     * Allocates the ring buffer once and reuses it for later maps; on reuse it only marks the
     * buffer dirty so the next render repaints it.
     */
    private static void createBuffer() {
        if (bufferImage != null) {
            dirty = true;
            return;
        }
        // Round up to cover scrolling area
        bufferWidth  = 240 + (tileWidth << 1) - 1      & ~(tileWidth - 1);
        bufferHeight = 320 + (tileHeight << 1) - 1 & ~(tileHeight - 1);

        bufferImage    = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();

        // Fill with background color (#08100D)
        bufferGraphics.setColor(0x08100D);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        dirty = true;
    }

    /**
     * After this, the next load's createBuffer allocates a new buffer.
     */
    public static void releaseBuffer() {
        bufferGraphics = null;
        bufferImage    = null;
        dirty = false;
    }

    /** Render the visible portion of the map to the screen. */
    public static void render(Graphics g, int camX, int camY) {
        // Tile range covering the view; the right and bottom indices include a partly visible
        // tile.
        int tileLeft   = camX >> tileShift;
        int tileTop    = camY >> tileShift;
        int tileRight  = camX + viewWidth  >> tileShift;
        int tileBottom = camY + viewHeight >> tileShift;

        // Redraws everything after a load or when forced. Otherwise it draws only the columns and
        // rows that entered the view and relies on the rest still being in the ring buffer.
        if (dirty) {
            dirty = false;
            redrawRegion(tileLeft, tileTop, tileRight, tileBottom);
            lastTileX   = tileLeft;
            lastTileY   = tileTop;
            lastRight   = tileRight;
            lastBottom  = tileBottom;
        } else {
            // Horizontal scroll
            if (lastTileX != tileLeft || lastRight != tileRight) {
                int drawStart, drawEnd;
                // Moving left exposes columns tileLeft..lastTileX-1, and moving right exposes
                // lastRight+1..tileRight. For example, lastTileX 0 and lastRight 15 becoming 1 and
                // 16 draws only column 16.
                if (lastTileX >= tileLeft && lastRight >= tileRight) {
                    drawStart = tileLeft;
                    drawEnd   = lastTileX - 1;
                } else {
                    drawStart = lastRight + 1;
                    drawEnd   = tileRight;
                }
                redrawRegion(drawStart, tileTop, drawEnd, tileBottom);
                lastTileX  = tileLeft;
                lastRight  = tileRight;
            }
            // Vertical scroll
            if (lastTileY != tileTop || lastBottom != tileBottom) {
                int drawStart, drawEnd;
                // Applies the same rule vertically; the newly exposed rows span the current tile
                // columns.
                if (lastTileY >= tileTop && lastBottom >= tileBottom) {
                    drawStart = tileTop;
                    drawEnd   = lastTileY - 1;
                } else {
                    drawStart = lastBottom + 1;
                    drawEnd   = tileBottom;
                }
                redrawRegion(tileLeft, drawStart, tileRight, drawEnd);
                lastTileY  = tileTop;
                lastBottom = tileBottom;
            }
        }

        // Compute screen-space tile origins with wrapping
        int srcX   = camX             % bufferWidth;
        int srcY   = camY             % bufferHeight;
        int srcEndX = (camX + viewWidth)  % bufferWidth;
        int srcEndY = (camY + viewHeight) % bufferHeight;

        // Each piece is copied with its buffer offset, size, flags and screen position. With camX
        // 100 and bufferWidth 256, srcX is 100 and srcEndX is 84. Buffer columns 100..255 (156 px
        // = 240-84) go to screen x 0, and columns 0..83 go to screen x 156.
        if (srcEndX > srcX) {
            if (srcEndY > srcY) {
                HudRenderer.drawImageFrame(g, bufferImage, srcX, srcY,
                        240, 320, 0, 0, 0);
            } else {
                HudRenderer.drawImageFrame(g, bufferImage, srcX, srcY,
                        240, 320 - srcEndY, 0, 0, 0);
                HudRenderer.drawImageFrame(g, bufferImage, srcX, 0,
                        240, srcEndY, 0, 0, 320 - srcEndY);
            }
        } else {
            if (srcEndY > srcY) {
                HudRenderer.drawImageFrame(g, bufferImage, srcX, srcY,
                        240 - srcEndX, 320, 0, 0, 0);
                HudRenderer.drawImageFrame(g, bufferImage, 0, srcY,
                        srcEndX, 320, 0, 240 - srcEndX, 0);
            } else {
                HudRenderer.drawImageFrame(g, bufferImage, srcX, srcY,
                        240 - srcEndX, 320 - srcEndY, 0, 0, 0);
                HudRenderer.drawImageFrame(g, bufferImage, srcX, 0,
                        240 - srcEndX, srcEndY, 0, 0, 320 - srcEndY);
                HudRenderer.drawImageFrame(g, bufferImage, 0, srcY,
                        srcEndX, 320 - srcEndY, 0, 240 - srcEndX, 0);
                HudRenderer.drawImageFrame(g, bufferImage, 0, 0,
                        srcEndX, srcEndY, 0, 240 - srcEndX, 320 - srcEndY);
            }
        }

        // Fill black bars when map is smaller than camera view
        if (centeredX == 1) {
            HudRenderer.fillRectColor(g, 0, 0, -cameraX, 320, 0);
            HudRenderer.fillRectColor(g, 240 + cameraX, 0, -cameraX, 320, 0);
        }
        if (centeredY == 1) {
            HudRenderer.fillRectColor(g, 0, 0, 240, -cameraY, 0);
            HudRenderer.fillRectColor(g, 0, 320 + cameraY, 240, -cameraY, 0);
        }

        // Draw overlay image scrolling with the camera
        if (overlayImage != null) {
            // Drawn at the negated camera position, so the overlay stays fixed to the map.
            HudRenderer.drawImageDirect(g, overlayImage, 0, -camX, -camY, 0);
        }
    }

    /** Rebuild the tile buffer for a rectangular region of map tiles. */
    private static void redrawRegion(int tileLeft, int tileTop, int tileRight, int tileBottom) {
        // Negative tile indices are clamped to 0. When the start is negative, the end is first
        // pushed right by the same amount, so -2..13 becomes 0..15 and still covers 16 tiles.
        if (tileRight < 0) tileRight = 0;
        if (tileLeft < 0) tileRight -= tileLeft;
        if (tileBottom < 0) tileBottom = 0;
        if (tileTop < 0) tileBottom -= tileTop;
        if (tileLeft < 0) tileLeft = 0;
        if (tileTop < 0) tileTop = 0;

        // Byte offset of the region's first tile in tileAttributes, at two bytes per tile.
        int mapOffset = (tileTop * mapWidth + tileLeft) * 2;
        // Bytes to skip from just after tileRight to tileLeft on the next row. On a 20-wide map
        // with columns 3..7 it skips (20-1-7+3)*2 = 30 bytes, or 15 tiles, so each row advances 20
        // tiles in total.
        int rowSkip   = ((mapWidth - 1 - tileRight) + tileLeft) * 2;
        // Each tile goes at its map pixel position modulo the buffer size, which is what lets
        // render copy the buffer in wrapped pieces.
        int destY     = (tileTop << tileShift) % bufferHeight;

        for (int row = tileTop; row <= tileBottom; row++) {
            int destX = (tileLeft << tileShift) % bufferWidth;

            for (int col = tileLeft; col <= tileRight; col++) {
                // Ends the row instead of reading past the attribute data.
                if (mapOffset >= tileAttributes.length) break;

                int tile1Data = tileAttributes[mapOffset++] & 0xFF;
                if (mapOffset >= tileAttributes.length) break;
                int tile2Data = tileAttributes[mapOffset++] & 0xFF;

                // Draw first layer (background)
                if (tile1Data != 0x3F) {
                    int flags   = HudRenderer.getFlipFlags((tile1Data & 0x80) != 0, (tile1Data & 0x40) != 0);
                    int frame   = tile1Data & 0x3F;
                    int frameX  = (frame % tileImageColumns) << tileShift;
                    int frameY  = (frame / tileImageColumns) << tileShift;
                    HudRenderer.drawImageFrame(bufferGraphics, tileImage,
                            frameX, frameY, tileWidth, tileHeight, flags, destX, destY);
                } else {
                    // An empty first layer is cleared with the buffer's current colour; the clip
                    // is reset first so the fill covers the whole tile.
                    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                    bufferGraphics.fillRect(destX, destY, tileWidth, tileHeight);
                }

                // Draw second layer (foreground / overlay)
                if (tile2Data != 0x3F) {
                    int flags   = HudRenderer.getFlipFlags((tile2Data & 0x80) != 0, (tile2Data & 0x40) != 0);
                    int frame   = tile2Data & 0x3F;
                    int frameX  = (frame % tileImage2Columns) << tileShift;
                    int frameY  = (frame / tileImage2Columns) << tileShift;
                    HudRenderer.drawImageFrame(bufferGraphics, tileImage2,
                            frameX, frameY, tileWidth, tileHeight, flags, destX, destY);
                }

                destX += tileWidth;
                // Wraps the destination inside the ring buffer.
                if (destX >= bufferWidth) destX -= bufferWidth;
            }

            mapOffset += rowSkip;
            destY += tileHeight;
            if (destY >= bufferHeight) destY -= bufferHeight;
        }
    }

    /**
     * Sets the camera range and view size for the loaded map and needs mapWidth, mapHeight and
     * tileShift already set. A 30-tile-wide map is 480 pixels wide, giving maxX = 480-240-1 = 239.
     */
    private static void computeBounds() {
        minX = 0;
        minY = 0;
        maxX = (mapWidth << tileShift) - 240 - 1;
        maxY = (mapHeight << tileShift) - 320 - 1;
        // When the map is no wider than the screen, the range collapses to one negative offset
        // that centres it. For example, 10 tiles make 160 pixels, which gives -(80>>1) = -40.
        if (mapWidth << tileShift <= 240) {
            // Map narrower than the screen: center it horizontally
            viewWidth = mapWidth << 4;
            int offset = -(240 - viewWidth >> 1);
            maxX = offset;
            minX = offset;
            cameraX = offset;
            centeredX = 1;
        } else {
            viewWidth = 240;
            centeredX = 0;
        }
        if (mapHeight << tileShift <= 320) {
            // Map shorter than the screen: center it vertically
            viewHeight = mapHeight << 4;
            int offset = -(320 - viewHeight >> 1);
            maxY = offset;
            minY = offset;
            cameraY = offset;
            centeredY = 1;
            return;
        }
        viewHeight = 320;
        centeredY = 0;
    }

    private static void clampCamera() {
        cameraX = RandomUtil.clamp(cameraX, minX, maxX);
        cameraY = RandomUtil.clamp(cameraY, minY, maxY);
    }

    /**
     * Zeroes the range too, so clampX and clampY return 0 until computeBounds runs again.
     */
    public static void resetCamera() {
        maxX = 0;
        minX = 0;
        cameraX = 0;
        maxY = 0;
        minY = 0;
        cameraY = 0;
    }

    public static int clampX(int x) {
        return RandomUtil.clamp(x, minX, maxX);
    }

    public static int clampY(int y) {
        return RandomUtil.clamp(y, minY, maxY);
    }

    /**
     * Moves the camera and clamps both axes into the computed range.
     */
    public static void setCamera(int px, int py) {
        cameraX = px;
        cameraY = py;
        clampCamera();
    }

    /**
     * Set camera X position with optional clamping.
     *
     * @param px       desired X position
     * @param applyClamp if true, clamp to valid range; if false, set directly
     */
    public static void setCameraX(int px, boolean applyClamp) {
        cameraX = px;
        if (applyClamp) {
            cameraX = clampX(cameraX);
        }
    }

    public static void setCameraY(int py) {
        cameraY = py;
        cameraY = clampY(cameraY);
    }

    /** Scroll camera up/down by delta, clamped to valid range. */
    private static void scrollY(int delta) {
        // Called only from followTargetScroll; the result is clamped so the camera cannot pass
        // minY.
        cameraY += delta;
        cameraY = RandomUtil.clamp(cameraY, minY, maxY);
    }
    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    /** Center camera on target entity (horizontal + vertical). */
    public static void followTarget(Entity target) {
        // Any horizontal offset other than 120 moves the camera to posX-120, and any vertical
        // offset other than 160 moves it to posY-160. After clamping, this centres the target on
        // the 240x320 screen unless a map edge stops it.
        if (target.posX - getCameraX() < 120) {
            setCameraX(target.posX - 120, true);
        } else if (target.posX - getCameraX() > 120) {
            setCameraX(target.posX - 120, true);
        }
        if (target.posY - getCameraY() < 160) {
            setCameraY(target.posY - 160);
        } else if (target.posY - getCameraY() > 160) {
            setCameraY(target.posY - 160);
        }
    }

    /** Camera follows target when target is near screen edges (vertical scroll). */
    public static void followTargetScroll(Entity target, int scrollSpeed) {
        // Uses a horizontal dead zone: the camera moves only when the target is left of screen x
        // 40 or right of x 200.
        if (target.posX - getCameraX() < 40) {
            setCameraX(target.posX - 40, true);
        } else if (target.posX - getCameraX() > 200) {
            setCameraX(target.posX - 200, true);
        }
        // Vertically, the view moves up by scrollSpeed on each call while cameraY is positive.
        if (getCameraY() > 0) {
            scrollY(-scrollSpeed);
        }
    }
}
