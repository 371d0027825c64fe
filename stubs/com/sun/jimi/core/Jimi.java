/*
 * Stand-in for Sun's Jimi, which no package registry serves.
 * Only the members that ImageUtils calls; the encoding is done by javax.imageio.
 */
package com.sun.jimi.core;

import com.sun.jimi.core.raster.JimiRasterImage;

import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Jimi {
    public static JimiRasterImage createRasterImage(ImageProducer producer) {
        return new JimiRasterImage(producer);
    }

    /** Writes the image in the given MIME type; a type no ImageIO writer has is a JimiException. */
    public static void putImage(String mimeType, JimiRasterImage image, OutputStream out) throws JimiException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
        if (!writers.hasNext())
            throw new JimiException("No encoder for " + mimeType);
        ImageWriter writer = writers.next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(image.getImage());
        } catch (IOException e) {
            throw new JimiException("Failed to encode " + mimeType + ": " + e.getMessage());
        } finally {
            writer.dispose();
        }
    }
}
