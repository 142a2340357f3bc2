/*
 * Checks the helpers in Utils under Robolectric: XML escaping and byte-order-mark stripping,
 * reading whole streams, fitting and scaling bitmaps, dp-to-pixel conversion, the save folder,
 * MediaStore camera-image entries and FrameLayout params. Each test builds its own input, so no
 * state is shared between tests apart from the application context.
 */
package com.example.maze.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.view.Gravity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap bitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void xmlTextIsEscapedAndABomStripped() {
        // All five XML special characters are escaped, and an existing "&amp;" is escaped again
        // into "&amp;amp;" rather than being kept as an entity.
        assertEquals("a&lt;b &amp;&amp;amp; &quot;c&quot; &apos;d&apos;&gt;",
                Utils.makeSanitizedXmlStr("a<b &&amp; \"c\" 'd'>"));
        // The three leading bytes are the UTF-8 byte order mark; the expected "<m/>" also shows
        // that the space before the tag and the trailing newline are removed.
        byte[] withBom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, ' ', '<', 'm', '/', '>', '\n'};
        assertEquals("<m/>", Utils.makeXmlStringFromBytes(withBom));
    }

    @Test
    public void streamsAreReadWholeAndAFailingStreamGivesNull() {
        // The cast wraps every 256 values, so the 3000 bytes cover every byte value several times
        // and span more than one small read.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertArrayEquals(data, Utils.makeBytesFromIS(new ByteArrayInputStream(data)));
        assertArrayEquals(data, Utils.cvtInputStream2ByteArray(new ByteArrayInputStream(data)));
        // This stream throws on its first read; both readers are expected to return null instead
        // of passing the exception on.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        assertNull(Utils.makeBytesFromIS(failing));
        assertNull(Utils.cvtInputStream2ByteArray(failing));
    }

    @Test
    public void bitmapsAreFittedAndScaled() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap(600, 400).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The 600x400 image must fit 300x400. The width ratio is 0.5 and the height ratio is 1.0,
        // so the smaller ratio wins and the result is 300x200 with the aspect ratio kept.
        Bitmap fitted = Utils.createBitmapWithinSpecificSize(png.toByteArray(), 300, 400, false);
        assertEquals(300, fitted.getWidth());
        assertEquals(200, fitted.getHeight());

        // 800x600 into 400x400 gives ratios 0.5 and 0.667, so the image is scaled by 0.5 to
        // 400x300.
        Bitmap within = Utils.cvtBitmapWithinSpecificSize(bitmap(800, 600), 400, 400, false);
        assertEquals(400, within.getWidth());
        assertEquals(300, within.getHeight());
        Bitmap small = bitmap(100, 50);
        // An image already inside the bounds is returned as the same instance and is not enlarged.
        assertSame(small, Utils.cvtBitmapWithinSpecificSize(small, 400, 400, false));

        // 11 times 0.5 is 5.5, which is expected to become 6, while 10 times 0.5 gives exactly 5.
        Bitmap half = Utils.cvtScaledBitmap(bitmap(11, 10), 0.5f);
        assertEquals(6, half.getWidth());
        assertEquals(5, half.getHeight());
        // The result is checked for recycling both at scale 1 and at an exact fit with the last
        // argument true; in each case the returned bitmap must still be usable.
        Bitmap decoded = Bitmap.createBitmap(new int[100], 10, 10, Bitmap.Config.ARGB_8888);
        assertFalse(Utils.cvtScaledBitmap(decoded, 1f).isRecycled());
        Bitmap exact = Bitmap.createBitmap(new int[100], 10, 10, Bitmap.Config.ARGB_8888);
        assertFalse(Utils.cvtBitmapWithinSpecificSize(exact, 10, 10, true).isRecycled());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpIsConvertedToRoundedPixels() {
        // At hdpi the density is 1.5, so 11 dp is 16.5 px, which is expected to round to 17.
        assertEquals(17, Utils.convertDPtoPX(context, 11));
    }

    @Test
    public void saveFolderIsNamedAfterTheApp() {
        // The call must leave a real directory behind, not just return a path.
        File folder = Utils.getSaveFolder(context);
        assertEquals(context.getString(jp.velrito.android.R.string.app_name), folder.getName());
        assertTrue(folder.isDirectory());
    }

    @Test
    public void mediaStoreEntriesAreMadeAndRead() {
        // Before any camera image is registered there is no latest entry. After one is made it
        // must be the latest, and once it is deleted its path lookup gives null.
        assertNull(Utils.makeLatestRegistedCameraImageUri(context));
        Uri made = Utils.makeCameraImageJpgUri(context, "shot.jpg");
        String path = Utils.makeMediaPathFromUri(context, made);
        assertTrue(path, path.endsWith(".jpg"));
        assertEquals(made, Utils.makeLatestRegistedCameraImageUri(context));
        context.getContentResolver().delete(made, null, null);
        assertNull(Utils.makeMediaPathFromUri(context, made));
    }

    @Test
    public void frameLayoutParamsTakeSizeAndTopLeftMargins() {
        FrameLayout parent = new FrameLayout(context);
        View view = new View(context);
        // The params start as MATCH_PARENT by 5, so the asserts show that both helpers replace the
        // values already there.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
        Utils.setViewSizeOnFrameLayout(view, 30, 40);
        Utils.setViewMarginOnFrameLayout(view, 7, 9);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(30, params.width);
        assertEquals(40, params.height);
        assertEquals(7, params.leftMargin);
        assertEquals(9, params.topMargin);
        assertEquals(Gravity.TOP, params.gravity);
    }
}
