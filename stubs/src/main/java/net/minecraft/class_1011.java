// Stand-in for Minecraft's NativeImage (class_1011): a decoded PNG; anything else fails to read.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public record class_1011(BufferedImage image) {
    public static class_1011 method_4309(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        if (data.length < 8 || data[0] != (byte) 0x89 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G') throw new IOException("Bad PNG file");
        return new class_1011(ImageIO.read(new java.io.ByteArrayInputStream(data)));
    }
}
