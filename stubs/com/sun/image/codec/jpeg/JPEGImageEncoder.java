/*
 * Stand-in for Sun's com.sun.image.codec.jpeg, which left the JDK and no package registry serves.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
    void encode(BufferedImage image) throws IOException;
}
