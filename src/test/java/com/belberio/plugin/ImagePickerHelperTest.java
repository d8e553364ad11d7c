/*
 * Robolectric tests of ImagePickerHelper's gallery, crop and camera flows, driven from outside.
 * Each test starts a pick, reads the intent that was started through the shadow activity, and
 * answers it with a JPEG registered on the shadow content resolver. It then checks the pixel sizes
 * of the saved files and the onPhotoComplete messages the game receives. Before each test,
 * external storage is mounted so the files directory can be written, and the static file name is
 * reset.
 */
package com.belberio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.belberio.sgyxg.GameTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImagePickerHelperTest extends GameTest {

    /**
     * The directory the helper writes into and reports; getPhoto is expected to return exactly
     * this string, trailing slash included.
     */
    private String files;
    private ContentResolver resolver;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // fileName is static and would otherwise persist between tests, so every test starts from
        // avatar.jpg.
        ImagePickerHelper.fileName = "avatar.jpg";
        files = Environment.getExternalStorageDirectory() + "/Android/data/com.belberio.sdk.belberio/files/";
        resolver = activity.getContentResolver();
    }

    /**
     * Encodes a blank bitmap of the given size as a quality-90 JPEG; the assertions only read its
     * size back.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Uri picked(int width, int height) {
        // The width serves as the media id, so picks of different widths in one test get different
        // URIs.
        Uri uri = Uri.parse("content://media/external/images/media/" + width);
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(jpeg(width, height)));
        return uri;
    }

    private ShadowActivity.IntentForResult started() {
        // Advances the main looper by 500 ms so that any start posted within that time has
        // happened. Returns null when nothing was started.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int result, Intent data) {
        // Delivers the result through the activity's onActivityResult, as the system would.
        shadowOf(activity).receiveResult(request.intent, result, data);
    }

    private void assertSize(String name, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is decoded, and width and height are compared as one string. A failure
        // therefore shows both sizes under the file's name.
        BitmapFactory.decodeFile(files + name, bounds);
        assertEquals(name, width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test
    public void galleryPickWritesTheImageAndThumbnailAndTellsTheGame() throws InterruptedException {
        assertEquals(files, ImagePickerHelper.getPhoto(0, 90, 128, 128, 200, 1));
        // Before anything is picked, avatar.jpg has no bytes while savatar.jpg already exists.
        assertEquals(0, new File(files, "avatar.jpg").length());
        assertTrue(new File(files, "savatar.jpg").exists());
        ShadowActivity.IntentForResult gallery = started();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // Request code 1000 marks the gallery; the tests below see 1001 for crop and 1002 for the
        // camera.
        assertEquals(1000, gallery.requestCode);

        answer(gallery, Activity.RESULT_OK, new Intent().setData(picked(400, 300)));
        // The game comes back to the front while the files are still being written.
        game.pause().resume();
        settle();
        assertSize("avatar.jpg", 400, 300);
        // For this uncropped pick the image keeps its 400x300 size and the thumbnail comes out at
        // 40x30.
        assertSize("savatar.jpg", 40, 30);
        // The message is pipe-separated: the event name, the directory, the image name, then the
        // thumbnail name.
        assertEquals(Arrays.asList("onPhotoComplete|" + files + "|avatar.jpg|savatar.jpg"), gameMessages());
    }

    /** Opens the gallery under big.jpg with the byte cap and picks a 240x180 image of noise. */
    private void pickNoise(int bytesLimit) throws InterruptedException {
        int[] pixels = new int[240 * 180];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Opaque random colours from a fixed seed give the same hard-to-compress image on
            // every run.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 makes the source much larger than the small caps used by the test.
        Bitmap.createBitmap(pixels, 240, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        Uri noise = Uri.parse("content://media/external/images/media/noise");
        shadowOf(resolver).registerInputStream(noise, new ByteArrayInputStream(out.toByteArray()));

        // The test reads the byte cap as kilobytes (see the length()/1024 check); naming the file
        // big.jpg gives a thumbnail named sbig.jpg.
        ImagePickerHelper.getPhoto(0, 90, 128, 128, bytesLimit, 1, false, "big.jpg");
        answer(started(), Activity.RESULT_OK, new Intent().setData(noise));
        settle();
        // Whatever the cap, the saved image keeps its 240x180 size; only the encoding shrinks.
        assertSize("big.jpg", 240, 180);
    }

    @Test
    public void theSavedImageKeepsToTheByteCapUnderTheGivenName() throws InterruptedException {
        pickNoise(20);
        // Integer division means any length up to 21503 bytes passes, since 21503/1024 is 20.
        assertTrue(new File(files, "big.jpg").length() / 1024 <= 20);
        assertEquals(Arrays.asList("onPhotoComplete|" + files + "|big.jpg|sbig.jpg"), gameMessages());

        // No quality brings it under 1 KB: the smallest encoding is saved and reported.
        pickNoise(1);
        // A second onPhotoComplete arrives, so an image that stays over the cap is still saved and
        // reported.
        assertEquals(2, gameMessages().size());
    }

    @Test
    public void galleryPickWithCropCropsThenReportsOnResume() {
        // Passing true sends the picked image on to a crop before anything is saved.
        ImagePickerHelper.getPhoto(0, 90, 128, 128, 200, 1, true);
        answer(started(), Activity.RESULT_OK, new Intent().setData(picked(400, 300)));
        ShadowActivity.IntentForResult crop = started();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(1001, crop.requestCode);
        for (String extra : new String[]{"aspectX", "aspectY", "outputX", "outputY"}) {
            // Each of the four crop extras is 128, matching the 128, 128 passed to getPhoto.
            assertEquals(128, crop.intent.getIntExtra(extra, 0));
        }

        // The crop writes to the URI in EXTRA_OUTPUT, so the 300x300 image registered there is
        // what the helper reads back.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(resolver).registerInputStream(output, new ByteArrayInputStream(jpeg(300, 300)));
        answer(crop, Activity.RESULT_OK, new Intent());
        // Saving happens while the result is handled, with no settle. The output is 128x128 with a
        // 60x60 thumbnail.
        assertSize("avatar.jpg", 128, 128);
        assertSize("savatar.jpg", 60, 60);
        // Nothing is sent yet, because a cropped result is reported only when the game resumes.
        assertTrue(gameMessages().isEmpty());

        game.pause().resume();
        // A second resume adds no second message, so the pending report goes out once.
        game.pause().resume();
        assertEquals(Arrays.asList("onPhotoComplete|" + files + "|avatar.jpg|savatar.jpg"), gameMessages());
    }

    @Test
    public void aCropAnsweredWithItsDataUriIsReportedOnResume() {
        ImagePickerHelper.getPhoto(0, 90, 128, 128, 200, 1, true);
        answer(started(), Activity.RESULT_OK, new Intent().setData(picked(400, 300)));
        ShadowActivity.IntentForResult crop = started();
        // The crop app's output can't be opened: it hands the image back as the result's data.
        shadowOf(resolver).registerInputStreamSupplier(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> {
            throw new IllegalStateException("no output");
        });
        // With the output unreadable, the helper uses the result's data URI (a 300x300 image) and
        // still saves a 128x128 avatar.
        answer(crop, Activity.RESULT_OK, new Intent().setData(picked(300, 300)));
        assertSize("avatar.jpg", 128, 128);

        game.pause().resume();
        assertEquals(Arrays.asList("onPhotoComplete|" + files + "|avatar.jpg|savatar.jpg"), gameMessages());
    }

    @Test
    public void cameraAsksForThePermissionThenShootsIntoTheFileProviderAndCrops() throws InterruptedException, IOException {
        // With CAMERA denied, the helper shows a toast and starts no activity at all.
        app().denyPermissions(Manifest.permission.CAMERA);
        ImagePickerHelper.getPhoto(1, 90, 128, 128, 200, 1);
        settle();
        assertEquals("没有相机权限，是无法正常使用的喔", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        app().grantPermissions(Manifest.permission.CAMERA);
        ImagePickerHelper.getPhoto(1, 90, 128, 128, 200, 1);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1002, camera.requestCode);
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The shot goes to a content URI under this app's file provider that names the same file
        // as avatar_image_path.
        assertEquals("content://com.belberio.sdk.belberio.fileprovider/files/" + new File(ImagePickerHelper.avatar_image_path).getName(), shot.toString());

        // The test writes the file directly, and the result carries no data, so the helper must
        // read the shot from avatar_image_path.
        try (FileOutputStream out = new FileOutputStream(ImagePickerHelper.avatar_image_path)) {
            out.write(jpeg(400, 300));
        }
        answer(camera, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = started();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("image/*", crop.intent.getType());
        assertEquals(1001, crop.requestCode);
    }

    @Test
    public void aCancelledPickDoesNothing() {
        ImagePickerHelper.getPhoto(0, 90, 128, 128, 200, 1, true);
        // RESULT_CANCELED is ignored even when data is attached: no crop starts and no message
        // follows a resume.
        answer(started(), Activity.RESULT_CANCELED, new Intent().setData(picked(400, 300)));
        assertNull(started());
        game.pause().resume();
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void jsonRequestsOpenTheGalleryUnderTheirFileName() throws InterruptedException, JSONException {
        // Malformed JSON starts nothing and lets no exception escape.
        new SystemUtil().getPhoto("{");
        assertNull(started());

        ImagePickerHelper.getPhoto2(new JSONObject("{\"type\":1,\"fileName\":\"head.jpg\",\"width\":64,\"height\":64}"));
        answer(started(), Activity.RESULT_OK, new Intent().setData(picked(400, 300)));
        settle();
        // The width and height of 64 do not bound the saved image, which keeps 400x300 with a
        // 40x30 thumbnail.
        assertSize("head.jpg", 400, 300);
        assertSize("shead.jpg", 40, 30);

        new SystemUtil().getPhoto("{\"type\":1,\"fileName\":\"face.jpg\"}");
        // JSON type 1 gets the gallery's request code 1000, whereas getPhoto(1, ...) opens the
        // camera with 1002.
        assertEquals(1000, started().requestCode);
        // The thumbnail file exists as soon as the request is made, before any pick is answered.
        assertTrue(new File(files, "sface.jpg").exists());
    }

    @Test
    public void absolutePathOfFileMediaAndDocumentUris() {
        // A file URI yields its path unchanged.
        assertEquals("/sdcard/a.jpg", ImagePickerHelper.getAbsolutePath(activity, Uri.parse("file:///sdcard/a.jpg")));

        Uri media = Uri.parse("content://media/external/images/media/42");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{"/storage/DCIM/b.jpg"}});
        // A media URI is resolved by querying its DATA column.
        shadowOf(resolver).setCursor(media, row);
        assertEquals("/storage/DCIM/b.jpg", ImagePickerHelper.getAbsolutePath(activity, media));

        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.externalstorage.documents";
        // Registering a documents provider lets DocumentsContract recognise the URI as a document.
        // The primary: id then maps onto the external storage root.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg");
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", ImagePickerHelper.getAbsolutePath(activity, document));

        // A downloads document whose id isn't a number has no path.
        documents.providerInfo.authority = "com.android.providers.downloads.documents";
        Uri download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:42");
        assertNull(ImagePickerHelper.getAbsolutePath(activity, download));
    }
}
