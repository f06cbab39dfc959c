/*
 * Resizes an image by reading its ARGB pixels, resampling them into a new array and building a new
 * image from that array. Algorithm 0 picks the nearest source pixel. Any other value averages the
 * block of source pixels that each output pixel covers, first across each row and then down each
 * column.
 */
import javax.microedition.lcdui.Image;

public final class ImageScaler
{
    public final Image createRgbImage(int[] pixels, int width, int height)
    {
        // With processAlpha false the platform treats every pixel as opaque, so the image does not
        // use the averaged alpha.
        return Image.createRGBImage(pixels, width, height, false);
    }

    public final int[] scalePixels(Image srcImage, int newWidth, int newHeight, int algorithm) {
        int oldWidth = srcImage.getWidth();
        int oldHeight = srcImage.getHeight();
        int[] scaledPixels = new int[newWidth * newHeight];
        int[] originalPixels = getPixels(srcImage);
        if (algorithm == 0) {
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    // Nearest neighbour by integer division: when a width of 100 shrinks to 40,
                    // output x 10 reads source column 10*100/40 = 25.
                    scaledPixels[x + y * newWidth] = originalPixels[x * oldWidth / newWidth + y * oldHeight / newHeight * oldWidth];
                }
            }
            return scaledPixels;
        }
        // Ratios in 13-bit fixed point; averages horizontally, then vertically
        int xRatio = (oldWidth << 13) / newWidth;
        int yRatio = (oldHeight << 13) / newHeight;
        int index = 0;
        // Holds the result of the row pass: newWidth columns by the full oldHeight rows.
        int[] tempBuffer = new int[newWidth * oldHeight];
        for (int y = 0; y < oldHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                index = 0;
                int alpha = 0;
                int red = 0;
                int blue = 0;
                int green = 0;
                // With oldWidth 100 and newWidth 40, xRatio is 20480, so x 1 spans source columns
                // 2 to 4 (20480>>13 = 2 and 40960>>13 = 5, with the end excluded).
                int xStart = x * xRatio >> 13;
                int xEnd = (x + 1) * xRatio >> 13;
                // The do-while always takes at least one sample, so index is never 0; when
                // enlarging, xStart equals xEnd and the single nearest pixel is copied.
                do {
                    int color = originalPixels[xStart + y * oldWidth];
                    // The unsigned shift keeps alpha between 0 and 255 even when the sign bit is
                    // set.
                    alpha += (color & 0xFF000000) >>> 24;
                    red += (color & 0xFF0000) >> 16;
                    green += (color & 0xFF00) >> 8;
                    blue += color & 0xFF;
                    index++;
                } while (++xStart < xEnd && xStart + y * oldWidth < originalPixels.length);
                tempBuffer[x + y * newWidth] = (alpha / index << 24) | (red / index << 16) | (green / index << 8) | (blue / index);
            }
        }
        for (int x = 0; x < newWidth; x++) {
            for (int y = 0; y < newHeight; y++) {
                index = 0;
                int alpha = 0;
                int red = 0;
                int blue = 0;
                int green = 0;
                int yStart = y * yRatio >> 13;
                int yEnd = (y + 1) * yRatio >> 13;
                do {
                    int color = tempBuffer[x + yStart * newWidth];
                    alpha += (color & 0xFF000000) >>> 24;
                    red += (color & 0xFF0000) >> 16;
                    green += (color & 0xFF00) >> 8;
                    blue += color & 0xFF;
                    index++;
                } while (++yStart < yEnd && x + yStart * newWidth < tempBuffer.length);
                alpha /= index;
                red /= index;
                green /= index;
                blue /= index;
                if (alpha > 255) alpha = 255;
                if (red > 255) red = 255;
                if (green > 255) green = 255;
                if (blue > 255) blue = 255;
                scaledPixels[x + y * newWidth] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        }
        return scaledPixels;
    }

    public final int[] getPixels(Image srcImage) {
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();
        int[] pixels = new int[width * height];
        // An offset of 0 and a scan length equal to the width pack the rows together, which is the
        // x + y * width layout that both scaling paths index.
        srcImage.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    public final Image scaleImage(Image srcImage, int newWidth, int newHeight, int algorithm) {
        int[] scaledPixels = scalePixels(srcImage, newWidth, newHeight, algorithm);
        return createRgbImage(scaledPixels, newWidth, newHeight);
    }
}
