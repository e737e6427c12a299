/*
 * Runs one jigsaw game session: it loads the puzzle named in the launching intent into the board,
 * shows load progress, then drives the game bar's timer from board, menu, dialog and lifecycle
 * callbacks. A shared dialogShowing flag decides whether the timer restarts when a menu closes or
 * a touch ends, while dialog dismiss listeners restart it themselves. Saving goes through
 * saveAndExit, which checks storage permission, asks for it when missing and retries once it is
 * granted. Once loading ends, a per-thread crash handler records device details, saves the game,
 * shows a notice and then passes the crash on.
 */
package com.fenraro.jigzle.common;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Game extends BaseActivity implements GameBar.OpenCloseMenuListener, PuzzleBoard.PuzzleBoardListener {

    static {
        // Loads both native libraries when the class is first used; a missing library is only
        // printed, so the class still loads and the failure surfaces later, at the first native
        // call.
        try {
            System.loadLibrary("graphics");
            System.loadLibrary("jigzle");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private PuzzleBoard puzzleBoard;
    private GameBar gameBar;
    private ProgressBar progressBar;
    private RelativeLayout pauseLayout;
    private ActionBar actionBar;

    /**
     * Handler the thread had before onLoaded replaced it; it is put back by the crash handler and
     * in onDestroy.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private MenuItem screenLockItem;
    /**
     * Set by the save error dialog's try-again button and read when that dialog is dismissed;
     * saveAndExit clears it on each attempt.
     */
    private boolean retrySave;
    private boolean paused = false;
    /**
     * True while a menu action has opened a dialog, the pause overlay or the exit flow, so that
     * closing the menu does not restart the timer; a new board or menu interaction clears it.
     */
    private boolean dialogShowing;
    /**
     * True while a save error dialog is pending, so the exit dialog's dismissal does not restart
     * the timer under it.
     */
    private boolean saveErrorShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Captured before onLoaded installs its own crash handler, so the original can be restored
        // later.
        defaultExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();

        hideSystemUi();

        setContentView(R.layout.game);

        puzzleBoard = (PuzzleBoard) findViewById(R.id.puzzleBoard);
        puzzleBoard.setOnPuzzleBoardListener(this);
        gameBar = (GameBar) findViewById(R.id.gameBar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // Lays out the game bar for the starting configuration; onConfigurationChanged repeats
        // this only when the orientation changes.
        updateGameBarLayout(getResources().getConfiguration());

        gameBar.setOnOpenCloseMenuListener(this);
        bannerView = (Banner) findViewById(R.id.bannerView);

        pauseLayout = (RelativeLayout) findViewById(R.id.pauseLayout);
        ImageView resumeImage = (ImageView) findViewById(R.id.resumeImageView);
        resumeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Undoes each step of the pause menu action: hides the overlay, clears paused,
                // resumes the suspended timer, re-enables game bar clicks and unpauses the board.
                pauseLayout.setVisibility(View.GONE);
                paused = false;
                gameBar.resumeSuspended();
                gameBar.setIgnoreClicks(false);
                gameBar.resumeTimer();
                puzzleBoard.setPaused(false);
            }
        });

        // Reads sound, touch area and snap settings before any puzzle loads, so the board starts
        // with them.
        applyPreferences();

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        final TextView loadingMsg = (TextView) findViewById(R.id.loadingMessage);

        Intent intent = getIntent();
        LoadMode loadMode;
        // A null bundle means a fresh launch: the "resume" extra picks RESTORED, otherwise NEW; a
        // non-null bundle means the activity is being recreated, so RESUMED. For example, a fresh
        // launch with "resume" set to true gives RESTORED.
        if (savedInstanceState == null) {
            if (intent.getBooleanExtra("resume", false)) {
                loadMode = LoadMode.RESTORED;
            } else {
                loadMode = LoadMode.NEW;
            }
        } else {
            loadMode = LoadMode.RESUMED;
        }
        // Only NEW shows the load message; both RESTORED and RESUMED show the resume message.
        loadingMsg.setText(loadMode == LoadMode.NEW ? R.string.load_message : R.string.resume_message);

        // Loading reports back through onProgress, then onLoaded, onError or onCancelled.
        puzzleBoard.loadPuzzle((FileLocation) intent.getParcelableExtra("puzzle_location"), loadMode);
    }

    private void updateGameBarLayout(Configuration configuration) {

        gameBar.applyConfiguration(configuration, actionBar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Compares the board's stored orientation with the new one, so a configuration change that
        // keeps the orientation leaves the board and game bar alone.
        if (puzzleBoard.getOrientation() != newConfig.orientation) {
            puzzleBoard.onOrientationChanged();
            gameBar.applyConfiguration(newConfig, actionBar);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Immersive flags can be cleared when the window loses focus, for example under a dialog,
        // so they are set again each time focus returns.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {

        // The immersive sticky flag needs KitKat; older devices keep their system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION         //hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void updateScreenLockIcon(boolean checked) {

        // Keeps the checked state and the icon in step; the checked state is the only record of
        // the lock, as isScreenLocked reads it back.
        screenLockItem.setChecked(checked);
        if (checked) {
            screenLockItem.setIcon(R.drawable.ic_lock_closed);
        } else {
            screenLockItem.setIcon(R.drawable.ic_lock_open);
        }
    }

    /**
     * Requires onCreateOptionsMenu to have run, since screenLockItem is set there.
     */
    private boolean isScreenLocked() {

        return screenLockItem.isChecked();
    }

    @Override
    public void onBoardInteractionStart() {

        // Any touch on the board or opening of the menu halts the timer and clears dialogShowing,
        // so a later end restarts the timer unless a menu action sets the flag again.
        gameBar.haltTimer();
        dialogShowing = false;
    }

    @Override
    public void onBoardInteractionEnd() {

        // Skips the restart while a dialog or the pause is up; that dialog's dismiss listener or
        // the resume button restarts the timer instead.
        if (!dialogShowing) {
            gameBar.resumeTimer();
        }
    }

    @Override
    public void onMenuOpened() {

        // Opening the menu is treated like a board touch, so the timer stops while the menu is
        // shown.
        onBoardInteractionStart();
    }

    @Override
    public void onMenuClosed() {

        // A menu item that opened a dialog or the pause has set dialogShowing by now.
        onBoardInteractionEnd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.game_menu, menu);
        // The background item is offered only when DeviceUtils.isHeapAtLeast40Mb() returns true.
        menu.findItem(R.id.backgroundMenuItem).setVisible(DeviceUtils.isHeapAtLeast40Mb());
        screenLockItem = menu.findItem(R.id.screenLockMenuItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.backgroundMenuItem) {

            // Set before the dialog shows so the following onMenuClosed leaves the timer halted;
            // the dismiss listener restarts it.
            dialogShowing = true;
            GameDialogFragment backgroundFragment = GameDialogFragment.newInstance(GameDialogFragment.BACKGROUND, "");
            backgroundFragment.setDismissListener(new GameDialogFragment.DismissListener() {
                @Override
                public void onDismissed(DialogInterface dialog) {

                    gameBar.resumeTimer();
                }
            });
            backgroundFragment.show(getSupportFragmentManager(), "");

        } else if (itemId == R.id.screenLockMenuItem) {

            // Flips the menu item first, then hands the new state, read back from the item, to the
            // board.
            updateScreenLockIcon(!isScreenLocked());
            puzzleBoard.setScreenLock(isScreenLocked());

        } else if (itemId == R.id.previewMenuItem) {

            // Requests a collection before the preview dialog builds its image.
            System.gc();
            GameDialogFragment.newInstance(GameDialogFragment.PREVIEW, "").show(getSupportFragmentManager(), "");
            // override true saves the state whatever the permission and keeps the game open, and a
            // save error shows no dialog.
            saveAndExit(false, true);

        } else if (itemId == R.id.aboutItem) {

            dialogShowing = true;
            AboutDialogFragment aboutFragment = new AboutDialogFragment();
            aboutFragment.setDismissListener(new AboutDialogFragment.DismissListener() {
                @Override
                public void onDismissed(DialogInterface dialog) {

                    gameBar.resumeTimer();
                }
            });
            aboutFragment.show(getSupportFragmentManager(), "NoticeDialogFragment");

        } else if (itemId == R.id.settings) {

            // Request code 0 makes onActivityResult reload the preferences when the settings
            // screen returns.
            startActivityForResult(new Intent(this, GameSettingsActivity.class), 0);

        } else if (itemId == R.id.pauseMenuItem) {

            // Pause shows the overlay, suspends the timer, ignores game bar clicks and pauses the
            // board; paused also stops onResume and onPause from changing the timer.
            pauseLayout.setVisibility(View.VISIBLE);
            paused = true;

            gameBar.suspendTimer();
            gameBar.setIgnoreClicks(true);
            puzzleBoard.setPaused(true);

            // Keeps onMenuClosed from restarting the timer; only the resume button ends the pause.
            dialogShowing = true;
        } else if (itemId == R.id.exitItem || itemId == android.R.id.home) {

            // confirmExit halts the timer and opens a dialog; the flag then stops onMenuClosed
            // from restarting it.
            confirmExit();
            dialogShowing = true;
        }

        return true;
    }

    @Override
    public void onLoaded() {

        // Hides the loading screen and shows the game bar now that the board is ready.
        RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        gameBar.setVisibility(View.VISIBLE);

        if (bannerView != null) {
            // The ad load is posted 10 ms later on this thread's looper, after onLoaded returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    bannerView.loadAd();
                }
            }, 10);
        }

        // When the board holds exactly one child view the timer is paused; confirmExit uses the
        // same test to save without asking.
        if (puzzleBoard.getChildCount() == 1) {
            gameBar.pauseTimer();
        }

        // A restored game takes its lock state and elapsed time from the board and restarts the
        // timer at once. A new game starts at zero and restarts the timer only when the rotation
        // question is dismissed.
        if (puzzleBoard.isRestoring()) {

            updateScreenLockIcon(puzzleBoard.isScreenLocked());
            gameBar.setInitTime(puzzleBoard.getInitTime());
            gameBar.resumeTimer();
        } else {

            gameBar.setInitTime(0);

            GameDialogFragment rotationFragment = GameDialogFragment.newInstance(GameDialogFragment.ROTATION, "");
            rotationFragment.setDismissListener(new GameDialogFragment.DismissListener() {
                @Override
                public void onDismissed(DialogInterface dialog) {

                    gameBar.resumeTimer();
                }
            });
            rotationFragment.show(getSupportFragmentManager(), "");
        }

        // Installed on the thread that delivers onLoaded, so only crashes on that thread after
        // loading reach this handler; onDestroy removes it.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                // Joins every stack frame, one per line, into a single string for the event
                // parameters.
                StackTraceElement[] trace = e.getStackTrace();
                String stackTrace = "";
                for (StackTraceElement element : trace) {
                    stackTrace += element.toString() + "\n";
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("Brand", Build.BRAND);
                params.put("Display", Build.DISPLAY);
                params.put("Manufacturer", Build.MANUFACTURER);
                params.put("Model", Build.MODEL);
                params.put("Product", Build.PRODUCT);
                params.put("Release", Build.VERSION.RELEASE);
                params.put("SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
                params.put("Stack_Trace", stackTrace);
                // The event carries the device build fields and the joined stack trace; onError
                // then reports the throwable itself.
                FlurryAgent.logEvent("ERROR DURING GAME", params);

                FlurryAgent.onError("", "ERROR DURING GAME", e);

                // Saves with override, so no permission check, dialog or finish happens in the
                // crash path.
                saveAndExit(false, true);

                // Restores the original handler first, so a second failure while the notice shows
                // goes straight to the default handling.
                Thread.currentThread().setUncaughtExceptionHandler(defaultExceptionHandler);

                // The notice runs on a new thread with its own Looper, since a Toast needs a
                // looper thread to show, and this handler's own thread is about to be given to the
                // default handler.
                new Thread() {

                    @Override
                    public void run() {

                        Looper.prepare();
                        Toast toast = Toast.makeText(Game.this, R.string.sorry_msg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        Looper.loop();
                    }
                }.start();

                try {
                    // Waits four seconds so the notice can be seen before the crash is passed on.
                    Thread.sleep(4000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Hands the crash to the process-wide default handler, which ends the normal crash
                // handling.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, e);
            }
        });
    }

    @Override
    public void onError(String msg) {

        // The load error dialog finishes the activity whether it is confirmed or cancelled.
        GameDialogFragment.newInstance(GameDialogFragment.LOAD_ERROR, msg).show(getSupportFragmentManager(), "");
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCancelled() {
        finish();
    }

    @Override
    public void onProgress(int progress) {
        // Progress from the board's loader goes straight to the bar, in whatever range the layout
        // gives it.
        progressBar.setProgress(progress);
    }

    private void applyPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sound defaults to on; touch area and snap distance default to 0 when never set.
        boolean soundOn = prefs.getBoolean("sound_effects_enabled", true);
        puzzleBoard.setSoundOn(soundOn);

        int touchAreaDimension = prefs.getInt("touch_area_dimension", 0);
        puzzleBoard.setTouchAreaSize(touchAreaDimension);

        // The stored snap setting is scaled by ten: a stored 3 gives a snap distance of 30.
        int snapDistance = prefs.getInt("snap_distance", 0) * 10;
        Chunk.setSnapDistance(this, snapDistance);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Code 0 is the settings request from onOptionsItemSelected; the permission request also
        // uses 0 but arrives in onRequestPermissionsResult instead.
        if (requestCode == 0) {
            applyPreferences();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back asks to exit once the board is laid out; before that it cancels the load, which
            // ends in onCancelled and finish.
            if (puzzleBoard.isLaidOut()) {
                confirmExit();
            } else {
                puzzleBoard.cancelLoading();
            }
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && gameBar.getVisibility() == View.VISIBLE) {
            handled = super.onKeyDown(keyCode, event);
        } else handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    private void confirmExit() {

        // The timer stays halted while any exit dialog is open; each dialog's dismiss listener
        // decides whether it restarts.
        gameBar.haltTimer();

        // With exactly one child view on the board the game saves and exits without asking.
        if (puzzleBoard.getChildCount() == 1) {
            saveAndExit(false, false);
        } else {
            // When write permission is missing and the system says to explain why, the user is
            // offered exit without saving; otherwise the normal exit dialog runs, and its save
            // asks for permission if needed.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                GameDialogFragment dialog = GameDialogFragment.newInstance(GameDialogFragment.CANT_SAVE_EXIT, "");
                dialog.setDismissListener(new GameDialogFragment.DismissListener() {
                    @Override
                    public void onDismissed(DialogInterface dialog) {

                        gameBar.resumeTimer();
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            } else {
                // The OK button runs saveAndExit before the dialog is dismissed, so saveErrorShown
                // is already set when a save failed.
                GameDialogFragment dialog = GameDialogFragment.newInstance(GameDialogFragment.EXIT, "");
                dialog.setDismissListener(new GameDialogFragment.DismissListener() {

                    @Override
                    public void onDismissed(DialogInterface dialog) {

                        // When a save error dialog has been raised, the timer stays halted for
                        // that dialog to handle.
                        if (!saveErrorShown) {
                            gameBar.resumeTimer();
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            }

        }
    }

    private void saveAndExit(boolean keepOpen, boolean override) {

        // Both flags start clear on every attempt, including a retry posted from the error dialog.
        saveErrorShown = false;
        retrySave = false;

        // override skips halting, so a preview or a crash save leaves the timer as it was.
        if (!override) {
            gameBar.haltTimer();
        }

        // The save runs when override or keepOpen is set or write permission is granted; otherwise
        // permission is requested and onRequestPermissionsResult starts a new attempt.
        if (override || keepOpen || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)) {
            // Returns null on success or an error text, which is appended to the save error
            // message.
            String error = SaveManager.saveState(gameBar.getElapsedTime(), puzzleBoard, keepOpen);
            // With override the result is ignored: no finish and no error dialog.
            if (!override) {
                if (error == null) {
                    if (!keepOpen) {
                        finish();
                    }
                } else {
                    // On failure the timer is halted and saveErrorShown set before the dialog is
                    // added, so the exit dialog's dismissal leaves the timer alone.
                    gameBar.haltTimer();
                    saveErrorShown = true;

                    GameDialogFragment dialog = GameDialogFragment.newInstance(GameDialogFragment.SAVE_ERROR, error);
                    dialog.setDismissListener(new GameDialogFragment.DismissListener() {

                        @Override
                        public void onDismissed(DialogInterface dialog) {

                            saveErrorShown = false;
                            // Try again sets retrySave, and the next attempt is posted to run
                            // after this dismissal completes; cancel simply restarts the timer.
                            if (retrySave) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveAndExit(false, false);
                                    }
                                });
                            } else {
                                gameBar.resumeTimer();
                            }

                        }
                    });
                    // An instance save runs after the state is saved, so the dialog may be added
                    // only with state loss allowed; it shows when the game returns.
                    getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
                }
            }
        } else {
            // The result arrives in onRequestPermissionsResult with request code 0.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 0: {
                // An empty result, for example from a cancelled request, or a denial makes no save
                // and leaves the game open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAndExit(false, false);
                }
                break;
            }
        }
    }

    @Override
    public void onSolved() {

        // The timer stops on completion; onResume and onPause also leave it alone once the board
        // reports it is solved.
        gameBar.pauseTimer();
        GameDialogFragment.newInstance(GameDialogFragment.COMPLETION, "").show(getSupportFragmentManager(), "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves on every instance save after layout, with keepOpen, so the game keeps running and
        // only an error shows a dialog.
        if (puzzleBoard.isLaidOut()) {
            saveAndExit(true, false);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The lifecycle suspends and resumes the timer only during active play: laid out, unsolved
        // and not paused by the user.
        if (puzzleBoard.isLaidOut() && !puzzleBoard.isSolved() && !paused) {
            gameBar.resumeSuspended();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Skipped while paused, since the pause already suspended the timer and only the resume
        // button may undo it.
        if (puzzleBoard.isLaidOut() && !puzzleBoard.isSolved() && !paused) {
            gameBar.suspendTimer();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Puts back the original crash handler so it does not outlive this activity, then cancels
        // the timer.
        Thread.currentThread().setUncaughtExceptionHandler(defaultExceptionHandler);
        gameBar.cancelTimer();
    }

    /**
     * How loadPuzzle should start: NEW for a fresh puzzle, RESTORED when the intent asks to
     * resume, RESUMED when the activity is recreated from saved state.
     */
    public enum LoadMode {
        NEW, RESTORED, RESUMED
    }

    /**
     * Custom Dialog Fragment class
     */
    public static class GameDialogFragment extends AppCompatDialogFragment {

        /**
         * Dialog kinds passed to newInstance and switched on in onCreateDialog; any other value
         * gives a plain dialog.
         */
        public final static int EXIT = 0;
        public final static int CANT_SAVE_EXIT = 1;
        public final static int SAVE_ERROR = 2;
        public final static int LOAD_ERROR = 3;
        public final static int ROTATION = 4;
        public final static int BACKGROUND = 5;
        public final static int PREVIEW = 6;
        public final static int COMPLETION = 7;

        public interface DismissListener {
            public void onDismissed(DialogInterface dialog);
        }

        /**
         * Held only in memory, unlike the type and message, which survive in the arguments.
         */
        DismissListener dismissListener;

        public void setDismissListener(DismissListener listener) {
            dismissListener = listener;
        }

        /**
         * Stores the kind and message in the arguments bundle, so a fragment the system recreates
         * builds the same dialog.
         */
        public static GameDialogFragment newInstance(int dialog, String msg) {

            GameDialogFragment f = new GameDialogFragment();

            Bundle args = new Bundle();
            args.putInt("dialog", dialog);
            args.putString("msg", msg);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Every case that touches the host casts getActivity() to Game, so this fragment must
            // be shown from a Game.
            int dialogType = getArguments().getInt("dialog");
            String msg = getArguments().getString("msg");
            Dialog dlg;
            switch (dialogType) {
                case EXIT:
                    // Cancel has no listener, so only the fragment's dismiss listener runs and the
                    // host's timer restarts from there.
                    dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.exit)
                            .setMessage(R.string.save_exit)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((Game) getActivity()).saveAndExit(false, false);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    break;

                case SAVE_ERROR:
                    // The save error text from SaveManager is appended directly to the fixed
                    // message; try again only sets the retry flag, and the retry itself runs when
                    // the dialog is dismissed.
                    dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error)
                            .setIcon(R.drawable.ic_error)
                            .setMessage(getString(R.string.save_error_msg) + msg)
                            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((Game) getActivity()).finish();
                                }
                            })
                            .setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((Game) getActivity()).retrySave = true;
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    break;

                case LOAD_ERROR:
                    // The loader's message follows the fixed load error text after a blank line.
                    msg = getString(R.string.puzzle_load_error) + "\n\n" + msg;
                    dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error)
                            .setIcon(R.drawable.ic_error)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((Game) getActivity()).finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    ((Game) getActivity()).finish();
                                }
                            })
                            .create();
                    break;

                case ROTATION:
                    // Yes turns rotation on for the board; the dismiss listener set in onLoaded
                    // restarts the timer for either answer.
                    dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.rotation)
                            .setMessage(R.string.enable_rotation_question)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((Game) getActivity()).puzzleBoard.setRotating(true);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create();
                    break;

                case CANT_SAVE_EXIT:
                    // Combines the can't-save warning and the exit question into one message; exit
                    // finishes the activity without saving.
                    msg = getString(R.string.cant_save_exit) + "\n\n" + getString(R.string.confirm_exit);
                    dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(android.R.string.dialog_alert_title)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(msg)
                            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((Game) getActivity()).finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    break;

                case BACKGROUND:
                    // The chooser replaces the board's background with the selected drawable and
                    // its name.
                    dlg = new BackgroundChooser(getActivity());
                    ((BackgroundChooser) dlg).setBackgroundListener(new BackgroundChooser.BackgroundListener() {

                        @Override
                        public void onBackgroundSelected(Drawable bg, String name) {

                            ((Game) getActivity()).puzzleBoard.setBackground(bg, name);
                        }

                    });
                    break;


                case PREVIEW:
                    // Shows the host board's puzzle image in a preview view inside a plain alert
                    // dialog.
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View view = inflater.inflate(R.layout.preview_dialog, null);
                    Preview preview = (Preview) view.findViewById(R.id.thumbnailView);
                    PuzzleBitmap image = ((Game) getActivity()).puzzleBoard.getPuzzleImage();
                    preview.setImage(image);

                    dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.image_preview)
                            .setIcon(R.drawable.ic_image_preview)
                            .setPositiveButton(R.string.ok, null)
                            .setView(view)
                            .create();

                    break;

                case COMPLETION:
                    PuzzleBitmap puzzleBitmap = ((Game) getActivity()).puzzleBoard.getPuzzleImage();
                    float dWidth, dHeight;
                    // The thumbnail gets a height of at most half the screen's smaller side, never
                    // scaled up. For example, a 1080-pixel side and a 2000-pixel-tall image give
                    // 540 / 2000 = 0.27; an image 400 pixels tall gives 1.35, clamped to 1.
                    float scale = DeviceUtils.getSmallerDimension(getActivity()) * 0.5f / puzzleBitmap.height();
                    if (scale > 1) {
                        scale = 1;
                    }
                    // Scaled sizes are rounded before use: at 0.27, a 3000 by 2000 image becomes
                    // 810 by 540.
                    dWidth = Math.round(puzzleBitmap.width() * scale);
                    dHeight = Math.round(puzzleBitmap.height() * scale);

                    inflater = getActivity().getLayoutInflater();
                    view = inflater.inflate(R.layout.completion_dialog, null);
                    preview = (Preview) view.findViewById(R.id.thumbnailView);
                    preview.setImage(puzzleBitmap);
                    preview.setDesiredSize((int) dWidth, (int) dHeight);

                    // Shows the elapsed time from the game bar and whether rotation was on, in one
                    // line.
                    String timeSpent = getString(R.string.time_spent) + " "
                            + ((Game) getActivity()).gameBar.getTimeSpent() + ", "
                            + (((Game) getActivity()).puzzleBoard.isRotating() ? getString(R.string.rotation_on) : getString(R.string.rotation_off));

                    TextView timeSpentLabel = (TextView) view.findViewById(R.id.info);
                    timeSpentLabel.setText(timeSpent);

                    dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.puzzle_completed)
                            .setPositiveButton(R.string.ok, null)
                            .setView(view)
                            .create();

                    break;

                default:
                    // An unknown kind falls back to the base class dialog.
                    dlg = super.onCreateDialog(savedInstanceState);
                    break;
            }
            return dlg;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

            super.onDismiss(dialog);

            // Runs after the base dismissal; dialogs shown without a listener simply close.
            if (dismissListener != null) {
                dismissListener.onDismissed(dialog);
            }
        }
    }
}
