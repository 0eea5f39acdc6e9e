/*
 * Builds a reflection image: the source on top, a vertically mirrored copy beneath it, and a
 * gradient of the table color laid over the mirror, cropped so only part of the reflection shows.
 */
package be.re.gui.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

public class Bitmap
{
    public static RenderedImage reflected(RenderedImage image)
    {
        return reflected(image, .7f, Color.BLACK);
    }

    public static RenderedImage reflected(RenderedImage image,
                                          float fadeHeight,
                                          Color tableColor)
    {
        // Twice the source height, to hold the image and its mirror.
        BufferedImage result = new BufferedImage(image.getWidth(), 2*image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D gi = result.createGraphics();
        AffineTransform saved = gi.getTransform();

        gi.drawRenderedImage(image, null);
        // Translating by the full height, then flipping y, draws the copy upside down in the lower
        // half.
        gi.translate(0, result.getHeight());
        gi.scale(1, -1);
        gi.drawRenderedImage(image, null);
        gi.setTransform(saved);
        // The gradient runs from half-transparent table color at the top of the mirror to opaque
        // at fadeHeight image heights below it, and stays opaque beyond that point.
        gi.setPaint(
            new GradientPaint(0,
                              image.getHeight(),
                              new Color(tableColor.getRed(),
                                        tableColor.getGreen(),
                                        tableColor.getBlue(),
                                        128),
                              0,
                              (1 + fadeHeight)*image.getHeight(),
                              new Color(tableColor.getRed(),
                                        tableColor.getGreen(),
                                        tableColor.getBlue(),
                                        255)));
        gi.fillRect(0, image.getHeight(), image.getWidth(), image.getHeight());
        gi.dispose();

        // Keeps the source plus fadeHeight of its height; a 100-pixel image with the default .7
        // gives a result 170 pixels tall.
        return result.getSubimage(0, 0, result.getWidth(), (int)((1 + fadeHeight)*image.getHeight()));
    }
}
