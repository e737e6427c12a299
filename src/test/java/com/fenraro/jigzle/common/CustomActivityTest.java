/*
 * Robolectric tests for making, playing and deleting the player's own puzzles. They drive the
 * storage permission request behind the custom tile, and the path from a picked picture through
 * PuzzleCreator to a saved 12-piece puzzle that a game then loads. They also cover deletion with a
 * preview and the message when the file is already gone, the load error for an undecodable or
 * unreadable picture, and the creator setting that picks the resize algorithm. picture writes real
 * image files, and a native library is loaded once for all tests.
 */
package com.fenraro.jigzle.common;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {
    static {
        // Loaded in the static initializer, so once per class before any test runs.
        System.loadLibrary("graphics");
    }

    /** A picture file of a blue square on orange, as a phone's gallery would hand one over. */
    static File picture(int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 120, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 60, 160));
        // The square covers the middle half: for 800 by 600 it spans (200,150) to (600,450).
        canvas.drawRect(width / 4, height / 4, width * 3 / 4, height * 3 / 4, paint);
        File file = File.createTempFile("picture", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 matters only for JPEG; PNG output is lossless and ignores it.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    static void grantStorage() {
        // Read and write access are both granted before a test saves or lists puzzles.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theCustomTileAsksForStorageAndOpensOwnPicturesOnlyOnceGranted() throws Exception {
        Chooser chooser = (Chooser) Start.launch().get();
        List<ChooserTableItem> tiles = ChooserTest.find(chooser.findViewById(R.id.chooserTable),
                ChooserTableItem.class, new ArrayList<ChooserTableItem>());
        // The last tile is the custom one; tapping it without storage access asks for write
        // permission only.
        tiles.get(tiles.size() - 1).getThumbnailView().performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(chooser).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission request also shows as a started activity and is drained here, so the
        // later null check sees only what the answer causes.
        shadowOf(chooser).getNextStartedActivity(); // the system's permission screen
        chooser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial opens nothing; only the grant below opens CustomActivity.
        assertNull(shadowOf(chooser).getNextStartedActivity());
        chooser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(CustomActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    static ActivityController<PuzzleCreator> creator(Intent intent) throws Exception {
        ActivityController<PuzzleCreator> controller = Robolectric.buildActivity(PuzzleCreator.class, intent).setup();
        // Setup runs create through resume; the wait lets the creator's picture load finish before
        // the test touches it.
        Start.settle(2000);
        return controller;
    }

    @Test
    public void aPictureGoesThroughTheCreatorAndComesBackAsAPlayablePuzzle() throws Exception {
        grantStorage();
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // With a picker registered for the get-content intent, the new-puzzle item wraps it in a
        // chooser, whose inner intent is read back from EXTRA_INTENT.
        shadowOf(custom.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        shadowOf(custom).clickMenuItem(R.id.newPuzzleItem);
        ShadowActivity.IntentForResult chooser = shadowOf(custom).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri picture = Uri.fromFile(picture(800, 600, Bitmap.CompressFormat.PNG));
        // The picture's Uri comes back as the result data, and the screen then starts the creator
        // with a plain intent.
        shadowOf(custom).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        Intent create = shadowOf(custom).getNextStartedActivity();
        PuzzleCreator creator = creator(create).get();
        FormatSpinner sizes = creator.findViewById(R.id.spinner);
        sizes.setSelection(1); // 12 pieces, landscape
        Start.settle(1000);
        shadowOf(creator).clickMenuItem(R.id.savePuzzleItem);
        Start.settle(2000);
        // Saving finishes the creator with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        assertTrue(creator.isFinishing());

        // Handing that result to the custom screen makes it offer to play, and the positive answer
        // starts a game carrying the puzzle's location.
        shadowOf(custom).receiveResult(create, Activity.RESULT_OK, null);
        Start.settle(1500);
        GameTest.answer(DialogInterface.BUTTON_POSITIVE); // play now
        Intent play = shadowOf(custom).getNextStartedActivity();
        FileLocation location = play.getParcelableExtra("puzzle_location");
        // The game is given the path of the first listed save.
        assertEquals(SaveManager.listFiles().get(0), location.getPath());

        PuzzleBoard board = GameTest.board(GameTest.open(location, false).get());
        assertEquals(12, board.getChildCount());
        // An 800 by 600 picture is landscape, so the game shows its chunks at rotation 1.
        assertEquals(1, ((Chunk) board.getChildAt(0)).getChunkRotation());
    }

    @Test
    public void deleteAsksWithAPreviewThenRemovesThePuzzleOrSaysItCannot() throws Exception {
        grantStorage();
        // Decoded with the native factory, since the saves take a PuzzleBitmap.
        PuzzleBitmap bitmap = PuzzleBitmapFactory.decodeStream(new FileInputStream(picture(300, 400, Bitmap.CompressFormat.JPEG)));
        Activity context = Robolectric.buildActivity(Activity.class).get();
        // Two saves of one picture give two files, so one can go and the other stay.
        SaveManager.saveScaledBitmap(context, bitmap, 0, SelectorPanel.Orientation.Portrait);
        SaveManager.saveScaledBitmap(context, bitmap, 0, SelectorPanel.Orientation.Portrait);
        List<String> files = SaveManager.listFiles();
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
        Start.settle(1500);

        shadowOf(custom).clickMenuItem(R.id.deletePuzzleItem);
        Start.settle(100);
        // The confirm dialog holds a thumbnail view for the preview.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.thumbnailView) != null);
        GameTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(files.get(0)).exists());
        // Only the second save is left.
        assertEquals(files.subList(1, 2), SaveManager.listFiles());

        Start.settle(1500);
        new File(files.get(1)).delete(); // gone behind the program's back
        shadowOf(custom).clickMenuItem(R.id.deletePuzzleItem);
        Start.settle(100);
        // Confirming for a file already gone ends in the delete_impossible message.
        GameTest.answer(DialogInterface.BUTTON_POSITIVE);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(custom.getString(R.string.delete_impossible), message.getText().toString());
    }

    @Test
    public void aPictureThatCantBeDecodedGivesTheErrorAndCancels() throws Exception {
        File text = File.createTempFile("notes", ".txt");
        // A text file fails to decode, giving image_load_error.
        Files.write(text.toPath(), "no picture".getBytes());
        PuzzleCreator creator = creator(new Intent(RuntimeEnvironment.getApplication(), PuzzleCreator.class)
                .putExtra("uri", Uri.fromFile(text).toString())).get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(creator.getString(R.string.image_load_error), message.getText().toString());
        GameTest.answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the error finishes the creator with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(creator).getResultCode());
        assertTrue(creator.isFinishing());

        // a gallery that fails to hand its picture over, without a word why
        Uri gone = Uri.parse("content://gallery/gone");
        // The supplier throws when the stream is opened, so the failure comes before any decode,
        // and the same message must still show.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(gone, () -> {
            throw new IllegalStateException();
        });
        creator = creator(new Intent(RuntimeEnvironment.getApplication(), PuzzleCreator.class)
                .putExtra("uri", gone.toString())).get();
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(creator.getString(R.string.image_load_error), message.getText().toString());
    }

    @Test
    public void theCreatorSettingChoosesTheResizeAlgorithm() throws Exception {
        grantStorage();
        PuzzleBitmap bitmap = PuzzleBitmapFactory.decodeStream(new FileInputStream(picture(700, 900, Bitmap.CompressFormat.JPEG)));
        CreatorSettingsActivity settings = Robolectric.buildActivity(CreatorSettingsActivity.class).setup().get();
        ListPreference algorithm = (ListPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).findPreference("resize_algorithm");
        // "2" is the setting's value before any change.
        assertEquals("2", algorithm.getValue());
        SaveManager.saveScaledBitmap(settings, bitmap, 0, SelectorPanel.Orientation.Portrait);
        // setValue stores the new value, so the second save reads algorithm 3.
        algorithm.setValue("3");
        SaveManager.saveScaledBitmap(settings, bitmap, 0, SelectorPanel.Orientation.Portrait);
        List<String> files = SaveManager.listFiles();
        // Different bytes from the same 700 by 900 picture show the setting reaches the resize.
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(new File(files.get(0)).toPath()),
                Files.readAllBytes(new File(files.get(1)).toPath())));
    }
}
