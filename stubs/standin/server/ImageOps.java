/*
 * Stand-in for the image effects of the app's processing server: each template is one real
 * image operation (javax.imageio / java.awt.image) on the uploaded photo.
 */
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class ImageOps {

    /**
     * The templates the server knows, by legacy id.
     */
    static final List<String> TEMPLATES = Arrays.asList("invert", "grayscale", "mirror", "sepia");

    static boolean isKnown(String template) {
        return template != null && TEMPLATES.contains(template.toLowerCase(Locale.US));
    }

    static BufferedImage decode(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Not an image");
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgb;
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Crop is normalized (left, top, right, bottom) in the photo as it is; then the flip (bit 2 mirrors
     * x, bit 1 mirrors y, as the app's crop screen sets them); then the rotation in degrees, multiples of 90.
     */
    static BufferedImage cropAndRotate(BufferedImage image, float[] crop, int rotate, int flip) {
        BufferedImage result = image;
        if (crop != null) {
            int w = image.getWidth(), h = image.getHeight();
            int l = clamp(Math.round(crop[0] * w), 0, w - 1), t = clamp(Math.round(crop[1] * h), 0, h - 1);
            int r = clamp(Math.round(crop[2] * w), l + 1, w), b = clamp(Math.round(crop[3] * h), t + 1, h);
            result = result.getSubimage(l, t, r - l, b - t);
        }
        if (flip != 0) {
            int w = result.getWidth(), h = result.getHeight();
            BufferedImage flipped = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    flipped.setRGB((flip & 2) != 0 ? w - 1 - x : x, (flip & 1) != 0 ? h - 1 - y : y, result.getRGB(x, y));
                }
            }
            result = flipped;
        }
        int quarter = ((rotate / 90) % 4 + 4) % 4;
        if (quarter != 0) {
            int w = result.getWidth(), h = result.getHeight();
            boolean swap = quarter % 2 == 1;
            BufferedImage rotated = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
            AffineTransform at = new AffineTransform();
            at.translate(rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
            at.quadrantRotate(quarter);
            at.translate(-w / 2.0, -h / 2.0);
            Graphics2D g = rotated.createGraphics();
            g.drawImage(result, at, null);
            g.dispose();
            result = rotated;
        }
        return result;
    }

    static BufferedImage apply(String template, BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        String t = template.toLowerCase(Locale.US);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                switch (t) {
                    case "invert":
                        out.setRGB(x, y, ((255 - r) << 16) | ((255 - g) << 8) | (255 - b));
                        break;
                    case "grayscale": {
                        int l = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                        out.setRGB(x, y, (l << 16) | (l << 8) | l);
                        break;
                    }
                    case "mirror":
                        out.setRGB(w - 1 - x, y, rgb & 0xffffff);
                        break;
                    case "sepia": {
                        int sr = Math.min(255, (int) (0.393 * r + 0.769 * g + 0.189 * b));
                        int sg = Math.min(255, (int) (0.349 * r + 0.686 * g + 0.168 * b));
                        int sb = Math.min(255, (int) (0.272 * r + 0.534 * g + 0.131 * b));
                        out.setRGB(x, y, (sr << 16) | (sg << 8) | sb);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("No such template: " + template);
                }
            }
        }
        return out;
    }

    /**
     * The person's (body) mask of a photo, in its own geometry: white on the subject, black on a light
     * backdrop (pixels of luminance 240 and above, as a white studio wall).
     */
    static BufferedImage bodyMask(BufferedImage photo) {
        int w = photo.getWidth(), h = photo.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = photo.getRGB(x, y);
                double l = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                mask.setRGB(x, y, l >= 240 ? 0 : 0xffffff);
            }
        }
        return mask;
    }

    /**
     * The effect where the mask is white, the photo's own pixels where it is black (blended in between).
     */
    static BufferedImage masked(BufferedImage effect, BufferedImage photo, BufferedImage mask) {
        int w = photo.getWidth(), h = photo.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int m = (mask.getRGB(x, y) >> 8) & 0xff, e = effect.getRGB(x, y), p = photo.getRGB(x, y), rgb = 0;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    rgb |= ((((p >> shift) & 0xff) * (255 - m) + ((e >> shift) & 0xff) * m) / 255) << shift;
                }
                out.setRGB(x, y, rgb);
            }
        }
        return out;
    }

    /**
     * The images side by side, left to right, each scaled to the first one's height.
     */
    static BufferedImage besides(List<BufferedImage> images) {
        if (images.size() == 1) {
            return images.get(0);
        }
        int h = images.get(0).getHeight(), w = 0;
        for (BufferedImage image : images) {
            w += Math.max(1, image.getWidth() * h / image.getHeight());
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        int x = 0;
        for (BufferedImage image : images) {
            BufferedImage part = scale(image, Math.max(1, image.getWidth() * h / image.getHeight()), h);
            g.drawImage(part, x, 0, null);
            x += part.getWidth();
        }
        g.dispose();
        return out;
    }

    /**
     * Scales so the longer side is at most maxSide; smaller images stay as they are.
     */
    static BufferedImage fit(BufferedImage image, int maxSide) {
        int w = image.getWidth(), h = image.getHeight();
        if (maxSide <= 0 || Math.max(w, h) <= maxSide) {
            return image;
        }
        double k = (double) maxSide / Math.max(w, h);
        return scale(image, Math.max(1, (int) (w * k)), Math.max(1, (int) (h * k)));
    }

    static BufferedImage scale(BufferedImage image, int w, int h) {
        if (image.getWidth() == w && image.getHeight() == h) {
            return image;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * Mean colour as RRGGBB.
     */
    static int averageColor(BufferedImage image) {
        long r = 0, g = 0, b = 0;
        int stepX = Math.max(1, image.getWidth() / 32), stepY = Math.max(1, image.getHeight() / 32);
        int n = 0;
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
                n++;
            }
        }
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    static int colorDistance(int a, int b) {
        int dr = ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
        int dg = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
        int db = (a & 0xff) - (b & 0xff);
        return dr * dr + dg * dg + db * db;
    }

    /**
     * A sample picture for template previews: a colour gradient with a light disc in the middle.
     */
    static BufferedImage sample(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, (255 * x / size) << 16 | (255 * y / size) << 8 | 160);
            }
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(250, 230, 200));
        g.fillOval(size / 4, size / 4, size / 2, size / 3);
        g.dispose();
        return image;
    }

    /**
     * A PNG of one solid disc on a transparent square, its colour from seed.
     */
    static byte[] disc(int size, int seed) {
        try {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.7f, 0.9f));
            g.fillOval(size / 16, size / 16, size - size / 8, size - size / 8);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
