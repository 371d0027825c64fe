/*
 * Stand-in for Sun's com.sun.image.codec.jpeg, which left the JDK and no package registry serves.
 * Only the members that ImageUtils calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return image -> {
            if (!ImageIO.write(image, "jpeg", out))
                throw new IOException("No JPEG writer for this image");
        };
    }
}
