/*
 * Encodes text as a square QR bitmap with zxing. Dark modules become opaque black pixels and light
 * modules opaque white. An optional logo is scaled into the centre of the code. Any encoding or
 * argument error returns null instead of a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成（zxing），可在中心放一个 logo。生成失败返回 null。
 */
public final class QrCodeUtil {

    /**
     * With no logo, the medium correction level M is used.
     */
    public static Bitmap createQrCode(String text, int size) {
        return createQrCode(text, size, null);
    }

    public static Bitmap createQrCode(String text, int size, Bitmap logo) {
        // UTF-8 lets non-ASCII text encode, and MARGIN 1 leaves a one-module quiet zone.
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        // The highest correction level keeps the code readable under a logo that covers its centre.
        hints.put(EncodeHintType.ERROR_CORRECTION, logo == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // Dimensions are read back from the matrix rather than taken from size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index; for example, pixel (3, 2) in a 100-wide matrix is entry 203.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // The logo takes a fifth of the side, centred.
            int logoSize = width / 5;
            int left = (width - logoSize) / 2;
            int top = (height - logoSize) / 2;
            // A bitmap built from a pixel array is immutable, so a mutable copy is needed for the
            // Canvas.
            Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(result).drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
            return result;
        }
        return bitmap;
    }
}
