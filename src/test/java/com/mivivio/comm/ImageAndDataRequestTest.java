/*
 * Checks the three HTTPS requesters, DataRequester, Image and ImageUpload, against a
 * LocalHttpsServer that answers chosen paths with chosen statuses. answer and data send a request,
 * then let LocalHttpsServer.await run the main looper until the callback has run, and return what
 * it delivered. The tests tell three outcomes apart: a body or image, a response with an error
 * status and no content, and no response at all once the server is closed. The upload test also
 * checks the scaling and the multipart body the server received.
 */
package com.mivivio.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImageAndDataRequestTest {

    /** The image (or null) and the responded flag one Image.Send or ImageUpload.Send answers with. */
    private static Object[] answer(ImageRequest request, boolean upload) throws InterruptedException {
        // The callback fills this reference once; await polls it, so null here means no answer has
        // come yet.
        AtomicReference<Object[]> answer = new AtomicReference<>();
        request.setOnImageReceived((image, responded) -> answer.set(new Object[] { image, responded }));
        if (upload)
            ImageUpload.Send(request);
        else
            Image.Send(request);
        // Answers are delivered on the main thread, so the looper has to run while waiting; a
        // plain sleep would never see them.
        LocalHttpsServer.await(() -> answer.get() != null);
        return answer.get();
    }

    private static String data(String url) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<String> body = new AtomicReference<>();
        DataRequest request = new DataRequest(url);
        request.setOnDataReceived(in -> {
            // The callback gets null when there is no body, as with the 404 below. The stream is
            // read inside the callback, before done is set.
            body.set(in == null ? null : read(in));
            done.set(true);
        });
        DataRequester.Send(request);
        // Waiting on done rather than on body lets a null body count as an answer.
        LocalHttpsServer.await(done::get);
        return body.get();
    }

    private static String read(InputStream in) {
        try {
            return new String(in.readAllBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void changeLogArrivesWholeAndAMissingOneAsNull() throws Exception {
        try (LocalHttpsServer device = new LocalHttpsServer()) {
            device.answer("/changelog.json", 200, null, null, "{\"version\":\"2.5.1\"}".getBytes());
            // An empty body makes the server send the 404 with no response body.
            device.answer("/missing.json", 404, null, null, new byte[0]);

            assertEquals("{\"version\":\"2.5.1\"}", data("https://" + device.host() + "/changelog.json"));
            assertNull(data("https://" + device.host() + "/missing.json"));
        }
    }

    @Test
    public void cameraImageTellsAMissingImageFromAnUnreachableCamera() throws Exception {
        String host;
        try (LocalHttpsServer camera = new LocalHttpsServer()) {
            host = camera.host();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The 4x4 PNG only has to decode to an image that is not null.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            camera.answer("/get_image", 200, "Content-Type", "image/png", png.toByteArray());
            camera.answer("/none", 404, null, null, new byte[0]);

            Object[] image = answer(new ImageRequest(host, "https://" + host + "/get_image?uuid=1"), false);
            assertNotNull(image[0]);
            // The second element is the responded flag, true both for the image and for the 404
            // below.
            assertEquals(true, image[1]);

            Object[] missing = answer(new ImageRequest(host, "https://" + host + "/none"), false);
            assertNull(missing[0]);
            assertEquals(true, missing[1]);
        }
        // The camera is gone now: no answer at all, which keeps the dashboard from asking again.
        Object[] unreachable = answer(new ImageRequest(host, "https://" + host + "/get_image"), false);
        // Once the server is closed its port refuses connections, so no HTTP status ever arrives
        // and responded is false.
        assertNull(unreachable[0]);
        assertEquals(false, unreachable[1]);
    }

    @Test
    public void tankPictureIsScaledAndUploadedAsAFormFile() throws Exception {
        // The picture keeps its proportions: 1200x600 fits 660x306 as 612x306.
        Bitmap picture = ImageUpload.scaleBitmap(Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888), 660, 306);
        assertEquals(612, picture.getWidth());
        assertEquals(306, picture.getHeight());

        try (LocalHttpsServer director = new LocalHttpsServer()) {
            director.answer("/api/tanks/1/pic", 200, null, null, new byte[0]);
            ImageRequest request = new ImageRequest(director.host(), "https://" + director.host() + "/api/tanks/1/pic");
            request.setImage(picture);
            // The upload counts as responded on a 200, and lastBody keeps what the server read
            // from the request.
            assertEquals(true, answer(request, true)[1]);
            String body = new String(director.lastBody);
            assertTrue(body.contains("Content-Disposition: form-data; name=\"file\""));
            // A multipart body ends with its closing boundary, which ends in two dashes.
            assertTrue(body.endsWith("--"));

            ImageRequest refused = new ImageRequest(director.host(), "https://" + director.host() + "/api/tanks/2/pic");
            refused.setImage(picture);
            // No context serves tank 2's path, so the server answers 404 on its own and the upload
            // reports false.
            assertEquals(false, answer(refused, true)[1]);
        }
    }
}
