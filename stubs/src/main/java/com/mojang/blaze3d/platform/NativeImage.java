// Stand-in for Mojang's NativeImage (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** Pixels in memory, one int per pixel in ABGR order (red in the low byte); PNG in and out. */
public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The Format argument and useCalloc are ignored in this stub, unlike Mojang's; pixels are a
     * zeroed Java int array.
     */
    public NativeImage(int width, int height, boolean useCalloc) { this(Format.RGBA, width, height, useCalloc); }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) image.setPixelRGBA(x, y, swapRedBlue(source.getRGB(x, y)));
        }
        return image;
    }

    public void writeToFile(File file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) out.setRGB(x, y, swapRedBlue(getPixelRGBA(x, y)));
        }
        ImageIO.write(out, "png", file);
    }

    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | (color & 0xFF) << 16 | (color >> 16) & 0xFF;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixelRGBA(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }

    /**
     * This stub frees nothing on close, while Mojang's releases the image's native memory.
     */
    public void close() { }
}
