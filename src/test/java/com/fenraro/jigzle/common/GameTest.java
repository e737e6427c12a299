/*
 * Robolectric tests of the Game screen on two 12-piece asset puzzles. open starts a game with its
 * background load held back until setup is done, and the helpers touch, dragOnto and pinch build
 * the motion events a finger would send to the board. The tests cover the first deal, merging with
 * its tick, the sound setting, seek bar preferences, completion, exit save and resume, recreation,
 * a failing instance save, panning, flinging and zoom limits, segment overlap, rotation by tap,
 * and a broken puzzle file. chunks(...) reduces a board to a comparable map of pieces, rotation
 * and place.
 */
package com.fenraro.jigzle.common;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    static final FileLocation MEADOW = new FileLocation(FileLocation.LocationType.ASSET, "p12/b_meadow.jig");
    static final FileLocation HARBOUR = new FileLocation(FileLocation.LocationType.ASSET, "p12/a_harbour.jig");

    /**
     * Starts the game on a puzzle. The load is held until the screen is laid out, as on a device,
     * where no load ends before the first frame.
     */
    static ActivityController<Game> open(FileLocation location, boolean resume) throws Exception {
        List<Runnable> loads = new ArrayList<Runnable>();
        // AsyncTasks started during setup are collected instead of run; the executor is then
        // restored and each collected task replayed on the thread pool.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
                .putExtra("puzzle_location", location);
        // Asks the game to restore this puzzle's saved state, as the exit test checks.
        if (resume) intent.putExtra("resume", true);
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable load : loads) AsyncTask.THREAD_POOL_EXECUTOR.execute(load);
        Start.settle(3000);
        return controller;
    }

    static PuzzleBoard board(Game game) {
        return game.findViewById(R.id.puzzleBoard);
    }

    /** A touch at a point of the board's view (not of the board, which scrolls under it). */
    static void touch(PuzzleBoard board, long time, int action, float x, float y) {
        // metaState 0, so the event carries no modifier keys.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Drags a chunk slowly by the middle of one of its pieces (the middle of a larger chunk may be
     * a gap, where a touch pans the board), in whole pixels as a screen reports them, so that it
     * lies where it joins the other chunk.
     */
    static void dragOnto(PuzzleBoard board, Chunk chunk, Chunk other) {
        float scale = board.getScaleFactor();
        // The chunk's centre is the fallback grip when no piece centre lies inside it.
        int gripX = chunk.getAbsXCenter(), gripY = chunk.getAbsYCenter();
        for (RectF piece : chunk.computeBoundsAt(chunk.getLeft(), chunk.getTop())) {
            // Centres are rounded because containsPoint takes ints; the first piece whose rounded
            // centre hits the chunk is gripped.
            if (chunk.containsPoint(Math.round(piece.centerX()), Math.round(piece.centerY()))) {
                gripX = Math.round(piece.centerX());
                gripY = Math.round(piece.centerY());
                break;
            }
        }
        // Board coordinates become view coordinates by subtracting the scroll.
        float x = gripX - board.getScrollX(), y = gripY - board.getScrollY();
        // The target left is the other chunk's left plus the scaled gap between their original
        // rects: other at 300, original lefts 120 and 80, scale 1.5, chunk at 100 gives round(300
        // + 40 × 1.5 − 100) = 260.
        int dx = Math.round(other.getLeft() + (chunk.getOrigRect().left - other.getOrigRect().left) * scale - chunk.getLeft());
        int dy = Math.round(other.getTop() + (chunk.getOrigRect().top - other.getOrigRect().top) * scale - chunk.getTop());
        long time = SystemClock.uptimeMillis();
        touch(board, time, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            // dx * step / 10 is integer division, so every move lands on a whole pixel: for dx
            // 255, step 3 moves 76, not 76.5.
            touch(board, time + step * 100, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10);
        }
        // The release comes 200 ms after the last move, at the full offset.
        touch(board, time + 1200, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static boolean tickPlayed(PuzzleBoard board) throws Exception {
        Field soundPool = PuzzleBoard.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        // The Robolectric shadow of the board's private SoundPool records which resources were
        // played.
        return shadowOf((SoundPool) soundPool.get(board)).wasResourcePlayed(R.raw.tick);
    }

    /** The chunk drawn on top, which a touch on one of its pieces picks. */
    static Chunk top(PuzzleBoard board) {
        return (Chunk) board.getChildAt(board.getChildCount() - 1);
    }

    static Chunk anySibling(Chunk chunk) {
        // getSiblings must not be empty, or next() throws NoSuchElementException.
        return chunk.getSiblings().iterator().next();
    }

    @Test
    public void puzzleLoadsAsChunksCoveringThePicture() throws Exception {
        Game game = open(MEADOW, false).get();
        PuzzleBoard board = board(game);
        PuzzleCatalog.PuzzleInfo info = new PuzzleCatalog(game).findPuzzle("p12");
        // A fresh deal has one chunk per piece, and the set below shows every piece index appears.
        assertEquals(info.columns * info.rows, board.getChildCount());
        Set<Integer> pieces = new HashSet<Integer>();
        for (int i = 0; i < board.getChildCount(); i++) {
            Chunk chunk = (Chunk) board.getChildAt(i);
            pieces.addAll(chunk.getPiecesIndexes());
            // a landscape picture is turned a quarter into the layout and shown turned back
            assertEquals(1, chunk.getChunkRotation());
        }
        assertEquals(info.columns * info.rows, pieces.size());
        // the picture fills the layout: portrait, the catalog's size
        assertEquals(info.width, board.getPuzzleImage().height());
        // A dialog is up at the start; other tests answer it, the positive button turning rotation
        // on.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void draggingAChunkOntoItsSiblingMergesThemWithTheTick() throws Exception {
        Game game = open(HARBOUR, false).get();
        PuzzleBoard board = board(game);
        Chunk chunk = top(board);
        Chunk sibling = anySibling(chunk);
        int count = board.getChildCount();
        dragOnto(board, chunk, sibling);
        // The wait lets the merge complete before the count is read.
        Start.settle(200);
        assertEquals(count - 1, board.getChildCount());
        // Either chunk may survive; the one still on the board holds both pieces.
        assertEquals(2, (chunk.getParent() == board ? chunk : sibling).getPiecesIndexes().size());
        assertTrue(tickPlayed(board));
    }

    @Test
    public void soundTurnedOffInTheSettingsIsReadBackOnReturn() throws Exception {
        Game game = open(HARBOUR, false).get();
        shadowOf(game).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(game).getNextStartedActivity();
        // Built from the intent the game started, the settings screen stores the unchecked box,
        // and the game rereads it when the result comes back, even a cancelled one.
        GameSettingsActivity screen = Robolectric.buildActivity(GameSettingsActivity.class, settings).setup().get();
        ((android.support.v7.preference.CheckBoxPreference) ((android.support.v7.preference.PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .findPreference("sound_effects_enabled")).setChecked(false);
        shadowOf(game).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        PuzzleBoard board = board(game);
        Chunk chunk = top(board);
        dragOnto(board, chunk, anySibling(chunk));
        // Twelve chunks less the one merged away.
        assertEquals(11, board.getChildCount());
        assertFalse(tickPlayed(board));
    }

    static SeekBar bind(Preference preference) {
        // Binding a view inflated from the seek bar layout gives the preference a SeekBar to set
        // and read.
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.preference_seekbar, null);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        return view.findViewById(R.id.seekBar);
    }

    @Test
    public void aSeekBarSettingThatIsNotPersistedComesBackFromItsStateBeforeItIsShown() {
        Context context = RuntimeEnvironment.getApplication();
        Preference[][] pairs = {{new TouchAreaPreference(context), new TouchAreaPreference(context)},
                {new SeekBarPreference(context), new SeekBarPreference(context)}};
        for (Preference[] pair : pairs) {
            for (Preference preference : pair) {
                preference.setKey("setting");
                // Not persisted, so the value can come back only through saved hierarchy state.
                preference.setPersistent(false);
            }
            bind(pair[0]).setProgress(7);
            Bundle state = new Bundle();
            pair[0].saveHierarchyState(state);
            // The second preference shares the key and is restored before it is ever bound, so the
            // restored value must reach the bar at bind.
            pair[1].restoreHierarchyState(state);
            assertEquals(7, bind(pair[1]).getProgress());
        }
    }

    @Test
    public void joiningEveryPieceShowsTheCompletionDialogWithTheTime() throws Exception {
        Game game = open(HARBOUR, false).get();
        PuzzleBoard board = board(game);
        // Twelve pieces need eleven merges; 50 stops the loop if a drag fails to join.
        for (int moves = 0; moves < 50 && board.getChildCount() > 1; moves++) {
            Chunk chunk = top(board);
            dragOnto(board, chunk, anySibling(chunk));
            Start.settle(100);
        }
        assertTrue(board.isSolved());
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.info);
        assertTrue(info.getText().toString().startsWith(game.getString(R.string.time_spent) + " 00:00:"));
    }

    /** Each chunk's pieces with its rotation and place. */
    static Map<String, String> chunks(PuzzleBoard board) {
        Map<String, String> chunks = new HashMap<String, String>();
        for (int i = 0; i < board.getChildCount(); i++) {
            Chunk chunk = (Chunk) board.getChildAt(i);
            List<Integer> pieces = new ArrayList<Integer>(chunk.getPiecesIndexes());
            java.util.Collections.sort(pieces);
            // Keys are sorted piece lists, so child order does not matter; two boards compare
            // equal only when each group has the same rotation and position.
            chunks.put(pieces.toString(), chunk.getChunkRotation() + " " + chunk.getLeft() + "," + chunk.getTop());
        }
        return chunks;
    }

    /**
     * Clicks a button of the newest dialog, which must be an AlertDialog or the cast throws, then
     * waits briefly for what the click starts.
     */
    static void answer(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Start.settle(100);
    }

    @Test
    public void exitSavesThePuzzleAndResumeBringsItBackAsItWas() throws Exception {
        // Write permission is granted before the exit save is taken.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<Game> controller = open(HARBOUR, false);
        Game game = controller.get();
        answer(DialogInterface.BUTTON_POSITIVE); // rotation on
        PuzzleBoard board = board(game);
        Chunk chunk = top(board);
        dragOnto(board, chunk, anySibling(chunk));
        // Screen lock and a background are set so resume can be checked for every setting.
        shadowOf(game).clickMenuItem(R.id.screenLockMenuItem);
        shadowOf(game).clickMenuItem(R.id.backgroundMenuItem);
        Start.settle(100);
        GridView backgrounds = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        // Picks the third background, position and id 2.
        backgrounds.performItemClick(null, 2, 2);
        Start.settle(1500);
        Map<String, String> before = chunks(board);
        String background = board.getBackgroundResourceName();

        shadowOf(game).clickMenuItem(R.id.exitItem);
        Start.settle(100);
        // Confirming the exit saves the state and finishes the game.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        assertTrue(SaveManager.hasState(HARBOUR));

        // Reopened with resume, the board must match in every chunk's pieces, rotation and place,
        // and in rotation mode, screen lock and background.
        Game resumed = open(HARBOUR, true).get();
        PuzzleBoard restored = board(resumed);
        assertEquals(before, chunks(restored));
        assertTrue(restored.isRotating());
        assertTrue(restored.isScreenLocked());
        assertEquals(background, restored.getBackgroundResourceName());
        // The elapsed time carries over from the first session.
        assertTrue(restored.getInitTime() >= 1000);
    }

    @Test
    public void aRecreatedGameComesBackFromItsInstanceSave() throws Exception {
        ActivityController<Game> controller = open(HARBOUR, false);
        // The negative answer leaves rotation off.
        answer(DialogInterface.BUTTON_NEGATIVE);
        PuzzleBoard board = board(controller.get());
        Chunk chunk = top(board);
        dragOnto(board, chunk, anySibling(chunk));
        Map<String, String> before = chunks(board);
        List<Runnable> loads = new ArrayList<Runnable>();
        // Recreating starts a new load, so it is held and replayed the same way as in open.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable load : loads) AsyncTask.THREAD_POOL_EXECUTOR.execute(load);
        Start.settle(3000);
        assertEquals(before, chunks(board(controller.get())));
    }

    @Test
    public void anInstanceSaveThatFailsShowsTheSaveErrorOnReturn() throws Exception {
        ActivityController<Game> controller = open(HARBOUR, false);
        answer(DialogInterface.BUTTON_NEGATIVE);
        Game game = controller.get();
        File save = game.getFileStreamPath(game.getString(R.string.savedInstanceFilename));
        // A folder at the save file's path makes writing the file fail.
        assertTrue(save.mkdirs()); // a folder where the save goes
        try {
            // Stopping and saving state runs the instance save; the error is shown once the game
            // is back in front.
            controller.pause().stop().saveInstanceState(new Bundle()).start().resume();
            Start.settle(200);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(message.getText().toString().startsWith(game.getString(R.string.save_error_msg)));
        } finally {
            // Removed in finally so the folder does not outlast the test.
            save.delete();
        }
    }

    static void pinch(PuzzleBoard board, long time, int action, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers sit on y 240 around x 160, distance apart: 40 puts them at 140 and 180.
            coords[i].x = 160 + (i == 0 ? -distance : distance) / 2;
            coords[i].y = 240;
        }
        // Two pointers as built above, x and y precision 1, and zero for meta state, buttons,
        // device, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aDragOnTheGroundPansAndFlingsAndAPinchZoomsWithinItsBounds() throws Exception {
        PuzzleBoard board = board(open(HARBOUR, false).get());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // an empty corner of the board: a slow drag pans, a fast one flings on
        int x = board.getScrollX(), y = board.getScrollY();
        long time = SystemClock.uptimeMillis();
        float cornerX = board.getWidth() - 10, cornerY = board.getHeight() - 10;
        touch(board, time, MotionEvent.ACTION_DOWN, cornerX, cornerY);
        // Slow moves of 20 and 30 px per step scroll by exactly the finger's travel, opposite its
        // direction: 40 and 60 in total.
        touch(board, time + 500, MotionEvent.ACTION_MOVE, cornerX - 20, cornerY - 30);
        touch(board, time + 1000, MotionEvent.ACTION_MOVE, cornerX - 40, cornerY - 60);
        assertEquals(x + 40, board.getScrollX());
        assertEquals(y + 60, board.getScrollY());
        // 100 px in 10 ms is fast, so the release flings and the scroll keeps going past x + 140.
        touch(board, time + 1010, MotionEvent.ACTION_MOVE, cornerX - 140, cornerY - 60);
        touch(board, time + 1020, MotionEvent.ACTION_UP, cornerX - 240, cornerY - 60);
        Start.settle(1000);
        assertTrue(board.getScrollX() > x + 140);

        float scale = board.getScaleFactor();
        time = SystemClock.uptimeMillis();
        // The second pointer, index 1, going down starts the pinch with the fingers 40 px apart.
        pinch(board, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40);
        pinch(board, time + 50, MotionEvent.ACTION_MOVE, 50);
        // Spreading from 40 to 50 px scales by 50 / 40 = 1.25.
        assertEquals(scale * 1.25f, board.getScaleFactor(), 0.01f);
        pinch(board, time + 100, MotionEvent.ACTION_MOVE, 300);
        // 300 px asks for six times the last spread, and the scale is held at 3.0.
        assertEquals(3.0f, board.getScaleFactor(), 0.001f);
        // Closing to 10 px shrinks the board, which the next checks bound by the view.
        pinch(board, time + 150, MotionEvent.ACTION_MOVE, 10);
        // the board never gets smaller than the view
        assertTrue(board.computeHorizontalScrollRange() >= board.getWidth());
        assertTrue(board.computeVerticalScrollRange() >= board.getHeight());
        // chunks stay out from under the game bar at the top
        RectF limits = board.getBoardRect();
        int bar = board.getResources().getDimensionPixelSize(R.dimen.game_bar_height);
        // The top limit is the left limit plus one game bar, and the bottom lies the left limit's
        // distance above the end of the vertical range.
        assertEquals(limits.left + bar, limits.top, 0.01f);
        assertEquals(board.computeVerticalScrollRange() - limits.left, limits.bottom, 1f);
    }

    @Test
    public void collinearSegmentsOverlapOnlyWhereTheirSpansMeet() {
        float[] at = new float[2];
        // Collinear spans 0 to 10 and 20 to 30 do not meet, giving -1.
        assertEquals(-1, Geometry.intersectSegments(3, 0, 3, 10, 3, 20, 3, 30, at));
        assertEquals(-1, Geometry.intersectSegments(0, 0, 10, 5, 20, 10, 30, 15, at));
        // Spans 0 to 10 and 5 to 30 share 5 to 10, giving -2 with the point set to its middle, y
        // 7.5.
        assertEquals(-2, Geometry.intersectSegments(3, 0, 3, 10, 3, 5, 3, 30, at));
        assertEquals(7.5f, at[1], 0.001f);
        // Given in reverse, 30 back to 6, the second span shares x 6 to 10 with the first, so the
        // middle is x 8.
        assertEquals(-2, Geometry.intersectSegments(0, 0, 10, 5, 30, 15, 6, 3, at));
        assertEquals(8f, at[0], 0.001f);
    }

    @Test
    public void inRotationModeATapTurnsTheChunk() throws Exception {
        PuzzleBoard board = board(open(HARBOUR, false).get());
        answer(DialogInterface.BUTTON_POSITIVE);
        Chunk chunk = top(board);
        int rotation = chunk.getChunkRotation();
        long time = SystemClock.uptimeMillis();
        float x = chunk.getAbsXCenter() - board.getScrollX(), y = chunk.getAbsYCenter() - board.getScrollY();
        touch(board, time, MotionEvent.ACTION_DOWN, x, y);
        touch(board, time + 100, MotionEvent.ACTION_UP, x, y);
        // One tap turns a quarter, wrapping 3 back to 0.
        assertEquals((rotation + 1) % 4, chunk.getChunkRotation());
    }

    @Test
    public void aBrokenPuzzleFileGivesTheLoadErrorAndItsOkEndsTheGame() throws Exception {
        File broken = File.createTempFile("broken", ".jig");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("no puzzle".getBytes());
        }
        // A STORAGE location points the game at a file path rather than an asset.
        Game game = open(new FileLocation(FileLocation.LocationType.STORAGE, broken.getPath()), false).get();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().startsWith(game.getString(R.string.puzzle_load_error)));
        answer(DialogInterface.BUTTON_POSITIVE);
        // OK on the error finishes the game.
        assertTrue(game.isFinishing());
    }
}
