import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tiles cut from a PNG by the animation set's region rectangles. The PNG holds its palettes as
 * equal horizontal bands, each with every tile at the same place in its band.
 */
public final class SpriteSheet {

    byte[] frameSizes;
    int[][] pixels;
    int framesPerSet;
    int paletteIndex;
    private Image image;
    private short[] regions;
    private int bandHeight;

    SpriteSheet(String name, short[] regions, int palettes) throws IOException {
        image = Image.createImage(name);
        this.regions = regions;
        // Each tile takes four shorts: x, y, width and height within the first palette band.
        framesPerSet = regions.length / 4;
        // Integer division: when the height is not a multiple of palettes, the leftover bottom
        // rows are never read.
        bandHeight = image.getHeight() / palettes;
        frameSizes = new byte[framesPerSet * 2];
        for (int t = 0; t < framesPerSet; t++) {
            // Sizes are kept as bytes and read back with & 0xff, so they cover 0 to 255, and a
            // larger size wraps.
            frameSizes[t * 2] = (byte) regions[t * 4 + 2];
            frameSizes[t * 2 + 1] = (byte) regions[t * 4 + 3];
        }
        // One slot per tile and palette, filled on demand by tile().
        pixels = new int[framesPerSet * palettes][];
    }

    final int frameWidth(int t) {
        return frameSizes[t * 2] & 0xff;
    }

    final int frameHeight(int t) {
        return frameSizes[t * 2 + 1] & 0xff;
    }

    final void drawTile(Graphics g, int t, int x, int y, int transform) {
        drawTileMode(g, t, x, y, transform, paletteIndex);
    }

    /**
     * mode is the palette band the tile is drawn from.
     */
    final void drawTileMode(Graphics g, int t, int x, int y, int transform, int mode) {
        // The same tile sits mode bands lower; with a band height of 100, mode 2 reads from y +
        // 200.
        g.drawRegion(image, regions[t * 4], regions[t * 4 + 1] + mode * bandHeight, frameWidth(t), frameHeight(t), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the pixels of entry i (tile + framesPerSet * palette), rebuilding them from the image
     * when they were dropped. Fully transparent pixels are 0.
     */
    final int[] tile(int i) {
        if (pixels[i] == null) {
            // With 112 frames per set, entry 559 is tile 111 in palette 4, read 4 * bandHeight
            // rows lower.
            int t = i % framesPerSet;
            int w = frameWidth(t);
            int h = frameHeight(t);
            int[] argb = new int[w * h];
            image.getRGB(argb, 0, w, regions[t * 4], regions[t * 4 + 1] + i / framesPerSet * bandHeight, w, h);
            for (int p = 0; p < argb.length; p++)
                if (argb[p] >>> 24 == 0)
                    argb[p] = 0;
            pixels[i] = argb;
        }
        return pixels[i];
    }
}
