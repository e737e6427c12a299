/*
 * Builds a game toolbar row that combines a running clock, an ad banner and the toolbar menu, and
 * fits them to the screen width. applyConfiguration picks a layout from the width in dp. After
 * each layout pass, onLayout checks for overlaps and hides the clock or moves menu items the
 * banner covers into the overflow. The nested GameTimer counts whole seconds on a background Timer
 * and posts each update to the UI thread. The outer timer methods delegate to it, and a paused
 * flag keeps resumeTimer from restarting a clock the user paused.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class GameBar extends RelativeLayout implements MenuPresenter.Callback {

	/**
	 * Stores the elapsed milliseconds and shows them at once without starting the clock; e.g.
	 * 3725000 ms gives 1 hour, 125000 ms left, 2 minutes and 5 seconds, shown as 01:02:05.
	 */
	public void setInitTime(long elapsed) {
		timer.setInitTime(elapsed);		
		timer.updateText();
	}

	/**
	 * Cancels the java.util.Timer itself, so a later startTimer would throw IllegalStateException
	 * from Timer.schedule.
	 */
	public void cancelTimer() {
		timer.cancelTimer();
	}

	private GameTimer timer;
	private Banner banner;
	private Toolbar toolbar;	
	private final float density;
	/**
	 * Set by pauseTimer; while it is true, resumeTimer leaves the clock stopped.
	 */
	private boolean paused = false;
	private OpenCloseMenuListener menuListener = null;
	/**
	 * While true, the touch filter's listener returns true and so consumes the touch events it
	 * receives.
	 */
	private boolean ignoreClicks = false;
	/**
	 * True after onLayout moved a menu item to the overflow, so the next layout pass reruns the
	 * overlap check even when the bounds did not change.
	 */
	private boolean menuOverflowed = false;
		
	public GameBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.game_bar, this);
		timer = (GameTimer) findViewById(R.id.gameTimer);
		banner = (Banner) findViewById(R.id.bannerView);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The menu presenter takes its callback when the toolbar menu is first built.
		toolbar.setMenuCallbacks(this, null);
		density = context.getResources().getDisplayMetrics().density;
		
		findViewById(R.id.touchFilter).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event, so it is not handled further as a click on
				// that view.
				return ignoreClicks;
			}
		});
	}
	
	/**
	 * Chooses the layout from the new width in dp. Under 360 it hides the banner and stops its
	 * refresh, and shows the clock and the home button. From 360 to 399 it puts the banner at the
	 * left and hides the clock and the home button. At 400 and up it centres the banner and shows
	 * both. E.g. a 380 dp screen takes the middle case.
	 */
	public void applyConfiguration(Configuration newConfig, ActionBar actionBar) {
		Menu menu = toolbar.getMenu();
		// Items are pinned to the bar again only once the menu has been built; this undoes earlier
		// moves to the overflow so the overlap check starts fresh.
		if (menu.size() > 0) {
			menu.findItem(R.id.screenLockMenuItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.previewMenuItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
		}

		int widthDp = newConfig.screenWidthDp;
		if (widthDp < 360) {
			banner.setAutorefreshEnabled(false);
			banner.setVisibility(INVISIBLE);
			timer.setVisibility(VISIBLE);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		} else {
			banner.setVisibility(VISIBLE);
			banner.loadAdOnce();
			banner.setAutorefreshEnabled(true);
			
			RelativeLayout.LayoutParams blp = (RelativeLayout.LayoutParams) banner.getLayoutParams();
			// New params keep the banner's size but drop its old rules, so the centring rules set
			// by one call never combine with those from an earlier one.
			LayoutParams bnlp = new LayoutParams(blp.width, blp.height);
			if (widthDp < 400) {
				timer.setVisibility(INVISIBLE);
				bnlp.addRule(CENTER_VERTICAL);
				bnlp.addRule(ALIGN_PARENT_LEFT);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
			} else {
				timer.setVisibility(VISIBLE);
				bnlp.addRule(CENTER_IN_PARENT);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
			banner.setLayoutParams(bnlp);
		}	
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (banner.getVisibility() == View.VISIBLE) {
			if (changed || menuOverflowed) {
				if (timer.getRight() > banner.getLeft()) {
					timer.setVisibility(View.INVISIBLE);
				} else {
					timer.setVisibility(View.VISIBLE);
				}
				ActionMenuView menuView = null;
				for (int i = 0; i < toolbar.getChildCount(); i++) {
					View child = toolbar.getChildAt(i);
					if (child instanceof ActionMenuView) {
						menuView = (ActionMenuView) child;
						break;
					}
				}
				if (menuView != null) {
					int menuLeft = menuView.getLeft();
					int bannerRight = banner.getRight();
					int n = menuView.getChildCount();
					for (int i = 0; i < n; i++) {
						View child = menuView.getChildAt(i);
						if (child instanceof ActionMenuItemView) {
							try {
								if (bannerRight > menuLeft + child.getLeft()) {
									ActionMenuItemView av = (ActionMenuItemView) child; 
									int menuId = av.getItemData().getItemId();
									toolbar.getMenu().findItem(menuId).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
									// Posting runs requestLayout after the current layout pass
									// returns, so the toolbar is laid out again with the item in
									// the overflow.
									post(new Runnable() {
										
										@Override
										public void run() {
											requestLayout();
										}
									});
									menuOverflowed = true;
									return;
								}
							} catch (Exception e) {}
							
						}
					}
				}
			}
		}
		// Reached when no item was moved, so later passes recheck only when the bounds change.
		menuOverflowed = false;
	}
	
	/**
	 * Text view that shows the time as HH:MM:SS with two-digit fields. The field elapsed holds the
	 * milliseconds banked at each pause, while hours, minutes and seconds are the shown fields,
	 * each tick adding one second.
	 */
	public static class GameTimer extends AppCompatTextView {
		private long startTime;
		private long elapsed;
		private boolean running = false, suspended = false;
		private TimerTask task;
		/**
		 * One Timer thread per view; each start schedules a new TimerTask on it.
		 */
		private Timer timer = new Timer();
		private int hours, minutes, seconds;
		
	    /**
	     * Timer tasks run on the Timer's own thread, so the text update is posted to run on the UI
	     * thread.
	     */
	    private Runnable tick = new Runnable() {
	        @Override
	        public void run() {
	            updateText();
	        }
	    };
	    
		public GameTimer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
				
		protected void setInitTime(long elapsed) {
			this.elapsed = elapsed;
			hours = (int) (elapsed / 3600000);
			minutes = (int) (elapsed % 3600000 / 60000);
			seconds = (int) (elapsed % 3600000 % 60000 / 1000);
		}
		
		protected void startTimer() {
			if (!running) {
				startTime = SystemClock.elapsedRealtime();
				setInitTime(elapsed);
			    // The first tick waits out the rest of the current second, then ticks come every
			    // 1000 ms. E.g. elapsed 2300 ms gives a first tick after 700 ms, moving the
			    // display from 2 s to 3 s.
			    long millis = 1000 - (elapsed % 1000);				
				task = new TimerTask() {

					@Override
					public void run() {
						// Carries seconds into minutes and minutes into hours; this runs on the
						// Timer thread.
						if (++seconds == 60) {
							seconds = 0;
							if (++minutes == 60) {
								minutes = 0;
								++hours;
							}
						}
						post(tick);
					}
				};
				timer.schedule(task, millis, 1000);
				running = true;
			}
		}
		
		/**
		 * Adds the time since the start to elapsed, so the next start resumes from the measured
		 * total rather than from the tick count; cancel and purge drop the pending task.
		 */
		protected void pauseTimer() {
			if (running) {
				task.cancel();
				timer.purge();
				elapsed += (SystemClock.elapsedRealtime() - startTime);
				running = false;
			}
		}

		/**
		 * Restarts only a clock stopped by suspendTimer; a clock stopped any other way stays
		 * stopped.
		 */
		protected void resumeIfSuspended() {
			if (suspended) {
				startTimer();
				suspended = false;
			}
		}

		protected void suspendTimer() {
			pauseTimer();
			suspended = true;
		}

		protected void cancelTimer() {
			timer.cancel();
		}
				
		private void updateText() {
			setText("" + (hours < 10 ? "0" : "") + hours + ":" 
					+ (minutes < 10 ? "0" : "") + minutes + ":" 
					+ (seconds < 10 ? "0" : "") + seconds);
		}
	}
	
	public interface OpenCloseMenuListener {
		public void onMenuOpened();
		public void onMenuClosed();
	}
	
	/**
	 * Records a user pause as well as stopping the clock, unlike haltTimer, so resumeTimer will
	 * not restart it.
	 */
	public void pauseTimer() {
		paused = true;
		timer.pauseTimer();
	}

	public  void resumeTimer() {
		if (!paused) timer.startTimer();
	}
	
	/**
	 * Stops the clock without setting paused, so resumeTimer can still restart it.
	 */
	public void haltTimer() {
		timer.pauseTimer();
	}
	
	public void resumeSuspended() {
		timer.resumeIfSuspended();
	}
	
	public void suspendTimer() {
		timer.suspendTimer();
	}

	/**
	 * Milliseconds banked at the last pause; while the clock runs, this leaves out the time since
	 * the last start.
	 */
	public long getElapsedTime() {
		return timer.elapsed;
	}

	public CharSequence getTimeSpent() {
		return timer.getText();
	}
	
	public void setOnOpenCloseMenuListener(OpenCloseMenuListener l) {
		menuListener = l;
	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		if (menuListener != null) menuListener.onMenuClosed();
	}

	/**
	 * Returning false leaves it to the menu system to present the submenu.
	 */
	@Override
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		if (menuListener != null) menuListener.onMenuOpened();
		return false;
	}

	public void setIgnoreClicks(boolean ignore) {
		ignoreClicks = ignore;
	}
}
