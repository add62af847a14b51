/*
 * Edits a texture on the CPU and shows it in a GUI panel. A NativeImage holds the pixels, and
 * panel-space mouse positions are mapped to texels for a round brush, sprays, flood fill and
 * whole-image fills. Colours arrive as ARGB and are swapped to the image's ABGR order before
 * writing. Edits set a dirty flag and upload at most once per UPLOAD_INTERVAL_NANOS; an upload
 * that is skipped then happens in draw. Each upload copies the working image into a registered
 * DynamicTexture, which is recreated whenever the image size changes.
 */
package com.draritix.objanim.workbench.client.texture;

import com.draritix.objanim.workbench.editor.Mesh;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class DynamicTexture2D {
    private static final Logger LOGGER = Logger.getLogger(DynamicTexture2D.class.getName());

    /**
     * Each value selects a per-pixel probability rule in sprayMask.
     */
    public enum SprayType { DENSE, MEDIUM, LIGHT, RING, RANDOM1, RANDOM2 }

    /**
     * Working pixels in ABGR order. This object closes the old image whenever it is replaced, and
     * copyTo closes the destination's.
     */
    private NativeImage img;
    /**
     * The GPU texture and its registered location stay null until the first doUpload, and draw
     * skips the blit while loc is null.
     */
    private DynamicTexture dyn;
    private ResourceLocation loc;

    // Frame-rate limiting for frequent uploads
    private boolean dirty = false;
    /**
     * With dirty, this lets an edit skip an upload when the last one was within the interval and
     * leave it for draw.
     */
    private long lastUploadNanos = 0;
    private static final long UPLOAD_INTERVAL_NANOS = 16_666_666; // ~60 FPS

    // Flood fill iteration limit
    private static final int MAX_FILL_ITERATIONS = 1_000_000;

    private static class Rect { int x; int y; }

    private static class Point { int x; int y; }

    // Coordinate conversion: screen-space to texel-space
    private Point screenToTexelCoords(int screenX, int screenY, int panelW, int panelH) {
        if (img == null || panelW <= 0 || panelH <= 0) return null;
        float u = (float)screenX / panelW;
        float v = (float)screenY / panelH;
        Point p = new Point();
        // Scales by size minus one and rounds, so the panel's left and top edges land on texel 0.
        // For a 200-wide panel and a 64-wide image, screenX 100 gives round(0.5 * 63) = 32, and
        // screenX 199 gives 63.
        p.x = Math.round(u * (img.getWidth() - 1));
        p.y = Math.round(v * (img.getHeight() - 1));
        return p;
    }

    // Radius scaling: screen-space display radius to image texel radius
    private int scaleRadiusToImage(int displayRadius, int panelW, int panelH) {
        if (img == null) return Math.max(1, displayRadius);
        // Callers have already rejected panelW or panelH of zero. A radius of 10 on a 200-wide
        // panel with a 64-wide image gives round(3.2) = 3. The larger axis wins, and every result
        // is at least 1.
        int rx = Math.max(1, Math.round(displayRadius * ((float) img.getWidth() / panelW)));
        int ry = Math.max(1, Math.round(displayRadius * ((float) img.getHeight() / panelH)));
        return Math.max(rx, ry);
    }

    // Defensive check: ensure image is still allocated before pixel operations
    private boolean isImageValid() {
        try {
            // An IllegalStateException from the size queries is treated the same as a missing
            // image.
            return img != null && img.getWidth() > 0 && img.getHeight() > 0;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * The editor's colours are ARGB, NativeImage pixels ABGR (red in the low byte): swaps red and
     * blue, which turns either form into the other.
     */
    public static int swapRedBlue(int color) {
        // 0xFF112233 becomes 0xFF332211; alpha and green stay in place.
        return (color & 0xFF00FF00) | (color & 0xFF) << 16 | (color >> 16) & 0xFF;
    }

    public DynamicTexture2D(int w, int h) {
        img = new NativeImage(w, h, false);
        // The fill colour is white, so its channel order does not matter. refresh then tries the
        // first upload, and if that is throttled, draw still uploads because dyn is null.
        clear(0xFFFFFFFF);
        refresh();
    }

    public void clear(int argb) {
        // Unlike fillAll, this does not mark the texture dirty, so the change reaches the GPU only
        // with a later upload.
        if (!isImageValid()) return;
        try {
            for (int y=0;y<img.getHeight();y++)
                for (int x=0;x<img.getWidth();x++)
                    img.setPixelRGBA(x,y,swapRedBlue(argb));
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Failed to clear texture: image was closed");
        }
    }

    public void loadFromFile(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            // The new image is read before the old one is closed, so a read failure leaves the
            // current image in place. An IOException from reading propagates to the caller.
            NativeImage n = NativeImage.read(fis);
            if (img != null) img.close();
            img = n;
            markDirtyAndMaybeUpload();
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Failed to load texture: image allocation failed");
        }
    }

    public void paintAtUVs(Mesh mesh, List<Integer> verts, int mx, int my, int w, int h, int radius) {
        if (!isImageValid() || w <= 0 || h <= 0) return;
        try {
            float u = (float)mx / w;
            float v = (float)my / h;
            // Unlike paintAtImage, this truncates instead of rounding, always paints opaque black
            // and uses the radius in texels without scaling it.
            int cx = (int)(u * img.getWidth());
            int cy = (int)(v * img.getHeight());
            paintRadiusAtPoint(cx, cy, radius, 0xFF000000);
            markDirtyAndMaybeUpload();
        } catch (IllegalStateException e) {
            LOGGER.log(Level.FINE, "Paint at UV failed: image not allocated");
        }
    }

    public void paintAtImage(int sx, int sy, int panelW, int panelH, int radius, int argb) {
        if (!isImageValid() || panelW <= 0 || panelH <= 0) return;
        // sx and sy are panel-relative; points outside the panel are ignored.
        if (sx < 0 || sy < 0 || sx >= panelW || sy >= panelH) return;
        try {
            Point texCoord = screenToTexelCoords(sx, sy, panelW, panelH);
            if (texCoord == null) return;
            int scaledRadius = scaleRadiusToImage(radius, panelW, panelH);
            paintRadiusAtPoint(texCoord.x, texCoord.y, scaledRadius, argb);
            markDirtyAndMaybeUpload();
        } catch (IllegalStateException e) {
            LOGGER.log(Level.FINE, "Paint at image failed: image not allocated");
        }
    }

    // Helper: paint a solid round brush at image-space coordinates
    private void paintRadiusAtPoint(int cx, int cy, int r, int argb) {
        if (!isImageValid()) return;
        // A pixel is painted when its squared offset is at most r². With r = 1 that is the centre
        // and its four neighbours, since the corners have a squared distance of 2.
        int r2 = r * r;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int distSq = dx * dx + dy * dy;
                if (distSq <= r2) {
                    int px = cx + dx;
                    int py = cy + dy;
                    if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight()) {
                        img.setPixelRGBA(px, py, swapRedBlue(argb));
                    }
                }
            }
        }
    }

    public void bucketFillAtImage(int sx, int sy, int panelW, int panelH, int argb) {
        if (!isImageValid() || panelW <= 0 || panelH <= 0) return;
        if (sx < 0 || sy < 0 || sx >= panelW || sy >= panelH) return;
        try {
            Point texCoord = screenToTexelCoords(sx, sy, panelW, panelH);
            if (texCoord == null) return;
            // The colour is swapped here because floodFill compares and writes raw stored pixels.
            floodFill(texCoord.x, texCoord.y, swapRedBlue(argb));
            refresh();
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Bucket fill failed: image not allocated");
        }
    }

    private void floodFill(int startX, int startY, int replacement) {
        if (!isImageValid()) return;
        if (startX < 0 || startY < 0 || startX >= img.getWidth() || startY >= img.getHeight()) return;
        try {
            final int target = img.getPixelRGBA(startX, startY);
            // Without this check, filled pixels would still match the target and be queued again
            // until the iteration cap.
            if (target == replacement) return;

            ArrayDeque<Point> queue = new ArrayDeque<>();
            Point start = new Point();
            start.x = startX;
            start.y = startY;
            queue.add(start);

            int iterations = 0;
            // Every dequeued point counts toward the cap, including skipped duplicates. Hitting
            // the cap leaves the region partly filled.
            while (!queue.isEmpty() && iterations++ < MAX_FILL_ITERATIONS) {
                Point p = queue.removeFirst();
                if (p.x < 0 || p.y < 0 || p.x >= img.getWidth() || p.y >= img.getHeight()) continue;
                // A point can be queued several times before it is filled, so this colour test
                // skips points that are already recoloured or belong to another colour.
                if (img.getPixelRGBA(p.x, p.y) != target) continue;

                img.setPixelRGBA(p.x, p.y, replacement);
                addPointToQueue(queue, p.x + 1, p.y);
                addPointToQueue(queue, p.x - 1, p.y);
                addPointToQueue(queue, p.x, p.y + 1);
                addPointToQueue(queue, p.x, p.y - 1);
            }

            if (iterations >= MAX_FILL_ITERATIONS) {
                LOGGER.log(Level.WARNING, "Flood fill exceeded max iterations; stopped for performance");
            }
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Flood fill failed: image not allocated");
        }
    }

    private void addPointToQueue(ArrayDeque<Point> queue, int x, int y) {
        // Only in-bounds neighbours are queued, which keeps the queue from growing off the image
        // edges.
        if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) {
            Point p = new Point();
            p.x = x;
            p.y = y;
            queue.add(p);
        }
    }

    public void fillAll(int argb) {
        if (!isImageValid()) return;
        try {
            for (int y=0; y<img.getHeight(); y++)
                for (int x=0; x<img.getWidth(); x++)
                    img.setPixelRGBA(x, y, swapRedBlue(argb));
            // Unlike clear, this schedules an upload.
            refresh();
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Failed to fill all: image not allocated");
        }
    }

    public void paintSprayAtImage(int sx, int sy, int panelW, int panelH, int radius, int argb, SprayType type) {
        if (!isImageValid() || panelW <= 0 || panelH <= 0) return;
        if (sx < 0 || sy < 0 || sx >= panelW || sy >= panelH) return;
        try {
            Point texCoord = screenToTexelCoords(sx, sy, panelW, panelH);
            if (texCoord == null) return;
            int scaledRadius = scaleRadiusToImage(radius, panelW, panelH);
            paintSprayAtPoint(texCoord.x, texCoord.y, scaledRadius, argb, type);
            refresh();
        } catch (IllegalStateException e) {
            LOGGER.log(Level.FINE, "Spray paint failed: image not allocated");
        }
    }

    private void paintSprayAtPoint(int cx, int cy, int r, int argb, SprayType type) {
        if (!isImageValid()) return;
        // nanoTime is mixed into the seed so that repeated sprays at the same point produce
        // different patterns.
        Random rng = new Random(cx * 341873128712L ^ cy * 132897987541L ^ System.nanoTime());
        int r2 = r * r;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int distSq = dx * dx + dy * dy;
                // The mask is drawn once for each pixel inside the circle, so density scales with
                // the brush area.
                if (distSq <= r2 && sprayMask(dx, dy, r, rng, type)) {
                    int px = cx + dx;
                    int py = cy + dy;
                    if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight()) {
                        img.setPixelRGBA(px, py, swapRedBlue(argb));
                    }
                }
            }
        }
    }

    private boolean sprayMask(int dx, int dy, int r, Random rng, SprayType type) {
        return switch (type) {
            case DENSE -> rng.nextFloat() < 0.9f;
            case MEDIUM -> rng.nextFloat() < 0.6f;
            case LIGHT -> rng.nextFloat() < 0.3f;
            case RING -> {
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // The circle test in the caller already limits d to at most r, so the painted band
                // runs from 0.6r to r at 80%. For r = 10, pixels with 6 < d ≤ 10 qualify.
                yield d > r * 0.6f && d < r * 1.02f && rng.nextFloat() < 0.8f;
            }
            case RANDOM1 -> {
                // Pixel parity gives a checkerboard bias: cells where dx and dy are both even or
                // both odd pass at 50%, the others at 20%.
                int h = (dx & 1) ^ (dy & 1);
                yield h == 0 ? rng.nextFloat() < 0.5f : rng.nextFloat() < 0.2f;
            }
            case RANDOM2 -> {
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // Probability falls linearly from 0.8 at the centre to 0 at the edge; with r = 10
                // and d = 5 it is 0.5 * 0.8 = 0.4. max(1, r) prevents division by zero.
                float p = Math.max(0.0f, 1.0f - d / Math.max(1, r));
                yield rng.nextFloat() < (p * 0.8f);
            }
        };
    }

    public void draw(GuiGraphics g, int x, int y, int w, int h) {
        if (shouldUpload()) {
            // Here an upload that an edit skipped because of throttling gets done.
            doUpload();
        }
        if (loc == null) return;
        // The source region equals the texture size, so the whole texture is stretched into the w
        // by h rectangle.
        g.blit(loc, x, y, 0, 0, w, h, w, h);
    }

    // Frame-rate limited upload: only push to GPU if interval has elapsed
    private boolean shouldUpload() {
        // While no GPU texture exists, an upload is forced so that one gets created, whether or
        // not anything is dirty.
        if (dyn == null) return true;
        if (!dirty) return false;
        long now = System.nanoTime();
        return (now - lastUploadNanos) >= UPLOAD_INTERVAL_NANOS;
    }

    public void markDirtyAndMaybeUpload() {
        dirty = true;
        long now = System.nanoTime();
        // If this is too soon after the last upload, dirty stays set and draw uploads once the
        // interval has passed.
        if ((now - lastUploadNanos) >= UPLOAD_INTERVAL_NANOS) {
            doUpload();
        }
    }

    private void refresh() {
        markDirtyAndMaybeUpload();
    }

    private boolean needsResize() {
        // Recreating is needed when no texture exists yet or when loadFromFile or copyTo changed
        // the image size.
        if (dyn == null || dyn.getPixels() == null) return true;
        NativeImage dynPixels = dyn.getPixels();
        return dynPixels.getWidth() != img.getWidth() || dynPixels.getHeight() != img.getHeight();
    }

    private void doUpload() {
        if (!isImageValid()) return;
        try {
            if (needsResize()) {
                if (dyn != null) {
                    try {
                        // A registered texture is released through the texture manager; one that
                        // was never registered is closed directly.
                        if (loc != null) Minecraft.getInstance().getTextureManager().release(loc);
                        else dyn.close();
                    } catch (Throwable e) {
                        LOGGER.log(Level.FINE, "Failed to close old texture during resize");
                    }
                }
                dyn = new DynamicTexture(img.getWidth(), img.getHeight(), false);
                loc = Minecraft.getInstance().getTextureManager().register("objanim/workbench/tex", dyn);
                LOGGER.log(Level.FINE, "Texture resized to " + img.getWidth() + "x" + img.getHeight());
            }
            NativeImage dynPixels = dyn.getPixels();
            if (dynPixels != null) {
                for (int y=0; y<img.getHeight(); y++)
                    for (int x=0; x<img.getWidth(); x++)
                        dynPixels.setPixelRGBA(x, y, img.getPixelRGBA(x, y));
            }
            dyn.upload();
            // The timestamp and the cleared flag are set only after a successful upload. On an
            // exception dirty stays set, so the next draw tries again.
            lastUploadNanos = System.nanoTime();
            dirty = false;
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Failed to upload texture: image was closed");
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Unexpected error during texture upload", t);
        }
    }

    /**
     * Returns the working image itself, so any writes through it skip the dirty flag and show only
     * after the next upload.
     */
    public NativeImage image() { return img; }

    public int getPixelAt(int tx, int ty, int panelX, int panelY, int panelW, int panelH) {
        // Returns opaque black when there is no valid image.
        if (!isImageValid()) return 0xFF000000;
        // tx and ty are absolute; subtracting the panel origin makes them panel-relative.
        // Truncation and clamping keep the index inside the image, and the result is swapped back
        // to ARGB.
        float u = (float)(tx - panelX) / panelW;
        float v = (float)(ty - panelY) / panelH;
        int ix = Math.max(0, Math.min(img.getWidth() - 1, (int)(u * img.getWidth())));
        int iy = Math.max(0, Math.min(img.getHeight() - 1, (int)(v * img.getHeight())));
        return swapRedBlue(img.getPixelRGBA(ix, iy));
    }

    public void copyTo(DynamicTexture2D dest) {
        if (!isImageValid() || dest == null) return;
        try {
            if (dest.img != null) dest.img.close();
            // The destination receives a same-size copy; its upload recreates its texture if the
            // size differs.
            dest.img = new NativeImage(img.getWidth(), img.getHeight(), false);
            for (int y=0; y<img.getHeight(); y++)
                for (int x=0; x<img.getWidth(); x++)
                    dest.img.setPixelRGBA(x, y, img.getPixelRGBA(x, y));
            dest.markDirtyAndMaybeUpload();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to copy texture: " + e.getMessage());
        }
    }

    public void saveToFile(File f) throws IOException {
        // Failures surface as IOException both for a missing image and for a failed write.
        if (!isImageValid()) throw new IOException("Image not valid");
        try {
            img.writeToFile(f);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "NativeImage.writeToFile not available, using fallback");
            throw new IOException("Cannot save texture: " + e.getMessage());
        }
    }

    public int getWidth() {
        // Returns 0 when no valid image exists.
        return isImageValid() ? img.getWidth() : 0;
    }

    public int getHeight() {
        return isImageValid() ? img.getHeight() : 0;
    }
}
