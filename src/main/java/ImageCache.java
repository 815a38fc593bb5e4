/*
 * Keeps a static table from resource name to Image that getImage reads through, loading a single
 * resource on a miss. loadImagesSync fills the table in bulk from two sibling resources: a .res
 * pack holding several encoded images, then a .png sheet cut into 16x16 tiles, with every key
 * built as prefix plus name plus ".png". While it runs, the static loading flag is true and the
 * shared ProgressBar counts one step per image. The given canvas is repainted after each step so
 * it can draw that progress.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static Hashtable imageCache = new Hashtable();

    public static final void loadImagesAsync(final String prefix, final String file, final Canvas c) {
        // The task runs once on a new thread, which ends with it, so the caller returns before
        // loading starts.
        new Thread(new DialogTask(prefix, file, c)).start();
    }

    /**
     * On a miss the name is loaded as a resource path and cached. If that load fails, nothing is
     * cached and null is returned, so the next call tries again.
     */
    public static final Image getImage(final String name) {
        Image image;

        image = (Image) imageCache.get(name);

        if (image == null) {
            try {
                image = Image.createImage(name);
                imageCache.put(name, image);
            } catch (IOException e) {
                System.out.println(new StringBuffer().append("Image file ").append(name).append(" not found!").toString());
                e.printStackTrace();
            }
        }

        return image;
    }

    /**
     * Runs the whole load on the caller's thread, unlike loadImagesAsync.
     */
    public static final void loadImages(final String prefix, final String file, final Canvas c) {
        loadImagesSync(prefix, file, c);
    }

    /**
     * True from the start of loadImagesSync until its last tile is stored or it gives up; the menu
     * screen reads it to block input and to draw the progress bar instead of its items.
     */
    public static boolean loading = false;

    // loads the packed images of the .res file, then cuts 16x16 tiles out of the .png sheet
    private static void loadImagesSync(final String prefix, final String file, final Canvas c) {
        InputStream in = null;
        DataInputStream din;
        Image image;
        short[] sizes;
        String[] names;
        byte[] data;
        int n;
        int offset;

        ProgressBar.getInstance().value = 0;
        loading = true;
        // Tile i is taken from column i % 6 and row i / 6 of the sheet, so these 30 names cover a
        // grid 6 tiles wide and 5 tiles high.
        final String[] tileNames = {"b01_1", "b01_2", "b01_3", "b03", "c21_1", "c21_2", "c22_1", "c22_2", "c23_1", "c23_2",
            "c24_1", "c24_2", "c25_1", "c25_2", "c26_1", "c26_2", "c27_1", "c27_2", "c28_1", "c28_2", "c29_1", "c29_2",
            "c30_1", "c30_2", "c31_1", "c31_2", "g01_1", "g01_2", "g02_1", "g02_2",};

        try {
            in = file.getClass().getResourceAsStream(new StringBuffer().append(file).append(".res").toString());
            // A missing pack ends the load early and skips the tile sheet as well, but it still
            // clears loading and repaints so the screen leaves its progress view.
            if (in == null) {
                System.out.println(new StringBuffer().append("File ").append(file).append(".res").append(" not found!").toString());
                loading = false;
                c.repaint();
                return;
            }

            din = new DataInputStream(in);

            // Pack layout: a short count n, then n pairs of (short byte size, UTF name), then all
            // image bytes back to back. Summing the sizes gives the blob length, so the blob can
            // be read with one readFully.
            n = din.readShort();
            sizes = new short[n];
            names = new String[n];
            offset = 0;

            for (int i = 0; i < n; i++) {
                sizes[i] = din.readShort();
                offset += sizes[i];
                names[i] = din.readUTF();
            }

            data = new byte[offset];
            din.readFully(data);
            in.close();

            offset = 0;
            ProgressBar.getInstance().value = 0;
            // The maximum covers both phases, so the bar only reaches n + 30 after the last tile.
            ProgressBar.getInstance().max = n + tileNames.length;

            for (int i = 0; i < n; i++) {
                ProgressBar.getInstance().value++;
                c.repaint();
                // offset walks through the blob: with sizes 100 and 250, image 0 decodes bytes
                // 0..99 and image 1 decodes bytes 100..349.
                image = Image.createImage(data, offset, sizes[i]);
                imageCache.put(new StringBuffer().append(prefix).append(names[i]).append(".png").toString(), image);
                offset += sizes[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Image srcImage;

        try {
            srcImage = Image.createImage(new StringBuffer().append(file).append(".png").toString());
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("File ").append(file).append(".png").append(" not found!").toString());
            e.printStackTrace();
            loading = false;
            c.repaint();
            return;
        }


        n = tileNames.length;

        for (int i = 0; i < n; i++) {
            ProgressBar.getInstance().value++;
            c.repaint();

            // Example: i = 13 gives u = 1 and v = 2, so the sheet is drawn shifted by (-16, -32)
            // and the 16x16 image receives the sheet pixels starting at (16, 32).
            int u = i % 6;
            int v = i / 6;

            Image img = Image.createImage(16, 16);

            img.getGraphics().drawImage(srcImage, -16 * u, -16 * v, Graphics.TOP | Graphics.LEFT);
            imageCache.put(new StringBuffer().append(prefix).append(tileNames[i]).append(".png").toString(), img);
        }

        loading = false;
        c.repaint();
    }
}
