package tv.shou.android.widget.blur;

import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * Fresco postprocessor that blurs the decoded image in place, for use as a soft background. The
 * blur is a box blur run three times over rows and columns, which comes close to a Gaussian blur.
 * Results are cached under one key, so a blurred image is made only once.
 */
public class BlurPostProcessor extends BasePostprocessor {

    private static final int RADIUS = 25;
    private static final int ITERATIONS = 3;

    private final CacheKey cacheKey =
            new SimpleCacheKey("blur;radius=" + RADIUS + ";iterations=" + ITERATIONS);

    @Override
    public void process(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[Math.max(width, height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < ITERATIONS; i++) {
            for (int y = 0; y < height; y++) {
                blurLine(pixels, buffer, y * width, 1, width);
            }
            for (int x = 0; x < width; x++) {
                blurLine(pixels, buffer, x, width, height);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        return cacheKey;
    }

    /**
     * Replaces each of the length pixels from start (step apart) with the mean of the pixels
     * within RADIUS of it along the line, per channel. Pixels past the ends repeat the end pixel.
     */
    private static void blurLine(int[] pixels, int[] buffer, int start, int step, int length) {
        int window = 2 * RADIUS + 1;
        int a = 0, r = 0, g = 0, b = 0;
        for (int i = -RADIUS; i <= RADIUS; i++) {
            int p = pixels[start + clamp(i, length) * step];
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            buffer[i] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
            // Slides the window one pixel: the pixel leaving on the left out, the next one in.
            int out = pixels[start + clamp(i - RADIUS, length) * step];
            int in = pixels[start + clamp(i + RADIUS + 1, length) * step];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
        for (int i = 0; i < length; i++) {
            pixels[start + i * step] = buffer[i];
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
