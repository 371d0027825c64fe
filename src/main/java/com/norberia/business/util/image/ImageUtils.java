/*
 * Produces rotated or scaled copies of image bytes and re-encodes them. Each method decodes the
 * bytes through an ImageIcon, draws or scales the picture, then picks an encoder: the GIF encoder
 * when the MIME type looked up from the file name's extension contains "gif", otherwise Jimi with
 * that MIME type, while getScaledImageBytes2 always writes JPEG. The static MimeType instance and
 * the logger are the only shared state. Encoding failures are logged rather than thrown, so
 * callers get null, possibly partial bytes, or a partly written stream instead of an exception.
 */
package com.norberia.business.util.image;

import Acme.JPM.Encoders.GifEncoder;

import com.norberia.business.util.mime.MimeType;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.raster.JimiRasterImage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ImageUtils {
    private static final Log log =
            LogFactory.getLog("ImageUtils.java");
    private static final MimeType mime = MimeType.getInstance();
    public static final int ROTATE_RIGHT = 1;
    public static final int ROTATE_LEFT = -1;

    public ImageUtils() { }

    /**
     * The extension keeps its leading dot and is lower-cased, so "Photo.JPG" is looked up as
     * ".jpg"; the name must contain a dot, since otherwise lastIndexOf gives -1 and substring
     * throws.
     */
    public static final String parseContentType(String filename) {
        filename = filename.toLowerCase();
        String extension = filename.substring(filename.lastIndexOf("."));
        return mime.getMimeType(extension);
    }

    /**
     * Scales so the longer side becomes maxDim, using the height when the sides are equal: 800x600
     * with maxDim 100 gives scale 0.125 and {100, 75}. Results are truncated by the int cast, and
     * smaller images are enlarged because the scale is not capped at 1.
     */
    public static final int[] getScaledDim(int maxDim, Image inImage) {
        int[] dim = {-1,-1};
        double scale = (double)maxDim / inImage.getHeight(null);
        if (inImage.getWidth(null) > inImage.getHeight(null)) {
            scale = (double)maxDim / inImage.getWidth(null);
        }
        dim[0] = (int)(scale * inImage.getWidth(null));
        dim[1] = (int)(scale * inImage.getHeight(null));
        return dim;
    }

    /**
     * Rotates the image a quarter turn in the given direction and re-encodes it.
     */
    public static final byte[] getRotatedImageBytes(byte[] photodata, String photoname, int direction) {
        byte[] rotatedphotobytes = null;

        Image inImage = new javax.swing.ImageIcon(photodata).getImage();
        int photowidth = inImage.getWidth(null);
        int photoheight = inImage.getHeight(null);

        // Width and height are swapped because a quarter turn exchanges them.
        BufferedImage newImage = new BufferedImage(photoheight, photowidth, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2 = newImage.createGraphics();
        // Any direction other than ROTATE_RIGHT rotates left. Rotating +90 degrees maps (x, y) to
        // (-y, x), so drawing at (0, -photoheight) lands the picture in the h-wide, w-tall canvas;
        // the -90 branch draws at (-photowidth, 0) for the same reason.
        if ( direction == ImageUtils.ROTATE_RIGHT ) {
            g2.rotate(Math.toRadians(90));
            g2.drawImage(inImage, 0, -photoheight, null);
        }
        else {
            g2.rotate(Math.toRadians(-90));
            g2.drawImage(inImage, -photowidth, 0, null);
        }
        try {
            String photoType = ImageUtils.parseContentType(photoname);
            log.info("Parsed photoType = " + photoType);

            // An unknown extension throws here, is caught by the generic handler below and logged,
            // and the method returns null.
            if (photoType == null) {
                log.error("Unrecognized content type! Failed to upload '"+photoname+'\'');
                throw new SQLException();
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (photoType.indexOf("gif")!=-1) {
                GifEncoder gifencoder = new GifEncoder(newImage,bos);
                gifencoder.encode();
            } else {
                JimiRasterImage raster = Jimi.createRasterImage(newImage.getSource());
                Jimi.putImage(photoType, raster, bos);
            }
            // Reached only when encoding succeeds; every catch leaves the result null.
            rotatedphotobytes = bos.toByteArray();
        } catch (JimiException e) {
            log.error("Jimi crapped out", e);
        } catch (IOException e) {
            log.error("General IO Exception", e);
        } catch (Exception e) {
            log.error("Unknown Exception", e);
        }
        return rotatedphotobytes;
    }

    /**
     * Returns the scaled component for our icon display component.
     */
    public static final byte[] getScaledImageBytes(int maxDim, String photoName, byte[] photobytes) {
        byte[] iconbytes = null;

        // create the original image out of the bytes
        Image inImage = new javax.swing.ImageIcon(photobytes).getImage();

        // create the scaled image with the correct dimensions
        int[] newDimXY = ImageUtils.getScaledDim(maxDim,inImage);
        // Uses the dimensions from getScaledDim, so the longer side becomes maxDim; flushing
        // releases the decoded source image's resources once the scaled instance exists.
        Image newimg = inImage.getScaledInstance(newDimXY[0],newDimXY[1],Image.SCALE_SMOOTH);
        inImage.flush();

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            String photoType = ImageUtils.parseContentType(photoName);
            // A null photoType throws NullPointerException here, which the generic catch logs
            // before null is returned.
            if (photoType.indexOf("gif")!=-1) {
                BufferedOutputStream out = new BufferedOutputStream(bos);
                GifEncoder gifencoder = new GifEncoder(newimg,out);
                gifencoder.encode();
                // The GIF encoder writes through a buffer, so it must be flushed before
                // toByteArray or the last bytes would be missing.
                out.flush();
            } else {
                JimiRasterImage raster = Jimi.createRasterImage(newimg.getSource());
                Jimi.putImage(photoType, raster, bos);
            }
            iconbytes = bos.toByteArray();
        } catch (IOException e) {
            log.error("ByteArrayOutputStream crapped out", e);
        } catch (JimiException e) {
            log.error("Jimi crapped out", e);
        } catch (Exception e) {
            log.error("Unknown Exception", e);
        }
        return iconbytes;
    }

    /**
     * Writes the scaled image to the given stream.
     */
    public static final void streamScaledImageBytes(int maxDim,
                                                    String photoName,
                                                    byte[] photobytes,
                                                    OutputStream out) {

        // create the original image out of the bytes
        Image inImage = new javax.swing.ImageIcon(photobytes).getImage();

        // create the scaled image with the correct dimensions
        int[] newDimXY = ImageUtils.getScaledDim(maxDim,inImage);
        Image newimg = inImage.getScaledInstance(newDimXY[0],newDimXY[1],Image.SCALE_SMOOTH);
        inImage.flush();

        // Writes straight to the caller's stream without closing it; if encoding fails midway, the
        // bytes already written stay in out.
        try {
            String photoType = ImageUtils.parseContentType(photoName);
            if (photoType.indexOf("gif")!=-1) {
                GifEncoder gifencoder = new GifEncoder(newimg,out);
                gifencoder.encode();
            } else {
                JimiRasterImage raster = Jimi.createRasterImage(newimg.getSource());
                Jimi.putImage(photoType, raster, out);
            }
        } catch (IOException e) {
            log.error("ByteArrayOutputStream crapped out", e);
        } catch (JimiException e) {
            log.error("Jimi crapped out", e);
        } catch (Exception e) {
            log.error("Unknown Exception", e);
        }
    }

    /**
     * Fits the longer side to maxThumbnailSize but never enlarges: 2000x1000 with 200 gives scale
     * 0.1 and 200x100, while 100x50 gives scale 2, capped to 1, and keeps 100x50. Output is always
     * JPEG, whatever the input format.
     */
    public static final byte[] getScaledImageBytes2(byte[] photobytes, long maxThumbnailSize) {

        // create the original image out of the bytes
        Image inImage = new javax.swing.ImageIcon(photobytes).getImage();

        // create the scaled image with the correct dimensions
        double scale = ((double)maxThumbnailSize / inImage.getHeight(null));
        if (inImage.getWidth(null) > inImage.getHeight(null)) {
            scale = ((double)maxThumbnailSize / inImage.getWidth(null));
        }
        scale = Math.min(scale, 1.0d); // a smaller image keeps its size
        int scaledW = (int)(scale * inImage.getWidth(null));
        int scaledH = (int)(scale * inImage.getHeight(null));
        // The RGB canvas has no alpha channel and starts black, so transparent source pixels come
        // out black.
        BufferedImage outImage = new BufferedImage(scaledW,scaledH,BufferedImage.TYPE_INT_RGB);

        // Transform image and scale if necessary.
        AffineTransform tx = new AffineTransform();
        // At scale 1 the identity transform draws the image unchanged.
        if (scale < 1.0d) {
            tx.scale(scale, scale);
        }

        // Paint image.
        Graphics2D g2d = outImage.createGraphics();
        g2d.drawImage(inImage, tx, null);
        g2d.dispose();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
        try {
            encoder.encode(outImage);
        } catch (IOException e) {
            // On failure the method still returns whatever the stream holds, which may be empty or
            // partial.
            log.error("Encoding photo crapped out", e);
        }
        return bos.toByteArray();
    }
}
