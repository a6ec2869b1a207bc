package cn.garlavik.aq.appcloud.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UriUtilTest {

    @Test
    public void pickedContentWithoutFileBecomesWritableCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Agame.sgf");
        String sgf = "(;GM[1]SZ[19];B[pd];W[dp])";
        shadowOf(context.getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(sgf.getBytes(StandardCharsets.UTF_8)));

        File file = new File(UriUtil.getPath(context, uri));

        assertTrue(file.canWrite());
        assertTrue(file.getName().endsWith("game.sgf"));
        assertEquals(sgf, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
