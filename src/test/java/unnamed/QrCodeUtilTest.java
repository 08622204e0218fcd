/*
 * Checks QrCodeUtil.createQrCode by decoding its bitmaps again with ZXing's QRCodeReader: the text
 * must survive the round trip both with and without a logo drawn in the centre, and empty text
 * must give null. Native graphics mode makes Robolectric draw real pixels, so the pixels the test
 * reads are the ones the util drew.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeUtilTest {

    /**
     * Turns the ARGB pixels into luminance, binarizes them and decodes; if no code is found the
     * reader throws and the test fails.
     */
    private static String read(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void codeDecodesBackToItsTextWithAndWithoutLogo() throws Exception {
        // Quotes and non-ASCII characters check that the text comes back unchanged, not just
        // ASCII.
        String text = "{\"type\":\"1\",\"uid\":\"10086\",\"timestamp\":1700000000000,\"名\":\"小明\"}";
        Bitmap plain = QrCodeUtil.createQrCode(text, 400);
        assertEquals(400, plain.getWidth());
        assertEquals(text, read(plain));

        Bitmap logo = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        Bitmap withLogo = QrCodeUtil.createQrCode(text, 400, logo);
        int[] centre = new int[80 * 80];
        // For a 400-pixel code and an 80-pixel logo, the centred square starts at (400 − 80) / 2 =
        // 160 on both axes.
        withLogo.getPixels(centre, 0, 80, 160, 160, 80, 80);
        for (int pixel : centre) assertEquals("logo in the centre", Color.BLACK, pixel);
        // The logo covers some modules, so decoding must still succeed with that centre area lost.
        assertEquals(text, read(withLogo));
    }

    @Test
    public void emptyTextGivesNoCode() {
        assertNull(QrCodeUtil.createQrCode("", 400));
    }
}
