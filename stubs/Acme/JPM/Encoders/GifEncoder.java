/*
 * Stand-in for Acme's GifEncoder, which no package registry serves.
 * Only the members that ImageUtils calls; the encoding is done by javax.imageio.
 */
package Acme.JPM.Encoders;

import com.sun.jimi.core.raster.JimiRasterImage;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class GifEncoder {
    private final Image image;
    private final OutputStream out;

    public GifEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    public void encode() throws IOException {
        if (!ImageIO.write(new JimiRasterImage(image.getSource()).getImage(), "gif", out))
            throw new IOException("No GIF writer for this image");
        out.flush();
    }
}
