/*
 * Exercises ImageUtils by drawing a test image in memory, passing its PNG bytes through the
 * scaling, rotation and thumbnail methods, and decoding the results with ImageIO. The helpers
 * report the format actually written and test pixel colours, so each case checks the output type
 * chosen from the file name, the resulting size and, for rotations and thumbnails, where the red
 * half ended up.
 */
package com.norberia.business.util.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberia.business.util.mime.MimeType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class ImageUtilsTest {

    /** 200x100 PNG, red on the left half and blue on the right. */
    private static byte[] photo() throws IOException {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 100);
        g.setColor(Color.BLUE);
        g.fillRect(100, 0, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String format(byte[] bytes) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // The first reader ImageIO finds for the bytes names the format really written,
            // whatever file name was used.
            ImageReader reader = ImageIO.getImageReaders(in).next();
            return reader.getFormatName().toLowerCase();
        }
    }

    private static BufferedImage read(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    private static boolean isRed(int rgb) {
        Color c = new Color(rgb);
        // Loose thresholds, so lossy JPEG output still counts as red.
        return c.getRed() > 200 && c.getBlue() < 60;
    }

    @Test
    void contentTypes() {
        MimeType mime = MimeType.getInstance();
        assertEquals("image/png", mime.getMimeType(".png"));
        assertEquals("image.gif", mime.getIcon(".png"));
        // An unknown extension falls back to the generic binary type and the unknown.gif icon.
        assertEquals("application/octet-stream", mime.getMimeType(".xyz"));
        assertEquals("unknown.gif", mime.getIcon(".xyz"));
        // The type comes from the last extension regardless of case, so "Holiday.Photo.JPG" maps
        // to image/jpeg.
        assertEquals("image/jpeg", ImageUtils.parseContentType("Holiday.Photo.JPG"));
        assertEquals("image/gif", ImageUtils.parseContentType("icon.gif"));
    }

    @Test
    void scalesIntoTheTypeOfTheName() throws Exception {
        byte[] photo = photo();
        // Scaling keeps the aspect ratio: the 200x100 image asked for width 50 becomes 50x25.
        assertArrayEquals(new int[] {50, 25}, ImageUtils.getScaledDim(50, new ImageIcon(photo).getImage()));
        // Both .jpg and .jpeg names must give JPEG data; the name is the assertion message, so a
        // failure shows which case broke.
        String[][] cases = {{"a.gif", "gif"}, {"b.jpg", "jpeg"}, {"c.jpeg", "jpeg"}, {"d.png", "png"}};
        for (String[] c : cases) {
            byte[] scaled = ImageUtils.getScaledImageBytes(50, c[0], photo);
            assertEquals(c[1], format(scaled), c[0]);
            BufferedImage image = read(scaled);
            assertEquals(50, image.getWidth(), c[0]);
            assertEquals(25, image.getHeight(), c[0]);
        }
    }

    @Test
    void streamsTheScaledImage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtils.streamScaledImageBytes(40, "e.png", photo(), out);
        BufferedImage image = read(out.toByteArray());
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
    }

    @Test
    void aTypeWithNoEncoderGivesNothing() throws Exception {
        // For a .bmp name, scaling and rotation both return null instead of bytes.
        assertNull(ImageUtils.getScaledImageBytes(50, "f.bmp", photo()));
        assertNull(ImageUtils.getRotatedImageBytes(photo(), "f.bmp", ImageUtils.ROTATE_RIGHT));
    }

    @Test
    void rotatesAQuarterTurn() throws Exception {
        // A quarter turn swaps the sides: 200x100 becomes 100x200.
        BufferedImage right = read(ImageUtils.getRotatedImageBytes(photo(), "r.png", ImageUtils.ROTATE_RIGHT));
        assertEquals(100, right.getWidth());
        assertEquals(200, right.getHeight());
        // clockwise: the left (red) half comes to the top
        assertTrue(isRed(right.getRGB(50, 10)));
        assertFalse(isRed(right.getRGB(50, 190)));

        // Turning left puts the red half at the bottom, and the .gif name yields GIF data.
        byte[] left = ImageUtils.getRotatedImageBytes(photo(), "l.gif", ImageUtils.ROTATE_LEFT);
        assertEquals("gif", format(left));
        BufferedImage leftImage = read(left);
        assertEquals(100, leftImage.getWidth());
        assertFalse(isRed(leftImage.getRGB(50, 10)));
        assertTrue(isRed(leftImage.getRGB(50, 190)));
    }

    @Test
    void makesAJpegThumbnail() throws Exception {
        // This variant writes JPEG whatever the input; width 60 on the 200x100 image gives 60x30,
        // with the left edge still red.
        byte[] thumbnail = ImageUtils.getScaledImageBytes2(photo(), 60);
        assertEquals("jpeg", format(thumbnail));
        BufferedImage image = read(thumbnail);
        assertEquals(60, image.getWidth());
        assertEquals(30, image.getHeight());
        assertTrue(isRed(image.getRGB(5, 15)));

        // a smaller image keeps its size, with nothing around it
        BufferedImage small = read(ImageUtils.getScaledImageBytes2(photo(), 400));
        assertEquals(200, small.getWidth());
        assertEquals(100, small.getHeight());
        // The far corner still shows the photo's blue half, not a fill colour.
        assertTrue(new Color(small.getRGB(195, 95)).getBlue() > 200);
    }
}
