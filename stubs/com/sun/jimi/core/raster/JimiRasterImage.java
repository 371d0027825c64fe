/*
 * Stand-in for Sun's Jimi, which no package registry serves.
 * Holds the pixels of an image producer as an RGB BufferedImage.
 */
package com.sun.jimi.core.raster;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

import javax.swing.ImageIcon;

public class JimiRasterImage {
    private final BufferedImage image;

    public JimiRasterImage(ImageProducer producer) {
        // ImageIcon waits until the producer has delivered every pixel
        Image source = new ImageIcon(Toolkit.getDefaultToolkit().createImage(producer)).getImage();
        image = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
    }

    public BufferedImage getImage() {
        return image;
    }
}
