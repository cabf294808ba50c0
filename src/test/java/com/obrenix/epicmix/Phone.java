/*
 * Phone keeps its own back stack of ActivityControllers. After every user action it runs settle(),
 * which idles the main looper and waits for AsyncTasks running on a real thread pool. Settle also
 * turns each start the top activity recorded into a new screen, or into an entry in external when
 * another app would handle it. Finished screens are destroyed, and their results are queued on the
 * screen below, which receives them just before it resumes. The public actions return this, so a
 * test reads as a single chain. Every Phone comes from launch(), which resets the app's static
 * state and the backend data first.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

import com.obrenix.epicmix.data.DatabaseHelper;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.graphics.BackgroundWebImageManager;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.AuthenticatedRequest;
import com.raptureinvenice.webimageview.download.WebImageManagerRetriever;

/**
 * Plays the part of Android for the tests and the start command: starts the launcher activity from
 * the manifest, runs the app's background requests and main looper, starts the activities the app
 * asks for, finishes them and hands their results back, as the system would.
 */
public class Phone {

	/**
	 * One entry of the back stack. A requestCode below zero means no result is wanted.
	 * pendingResults holds {requestCode, resultCode, data} until the screen resumes, and inFront
	 * is true until a screen pushed on top stops it.
	 */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		final List<Object[]> pendingResults = new ArrayList<Object[]>();
		boolean inFront = true;

		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	/**
	 * The head of the deque is the top screen: push and peek both work on the first element.
	 */
	private final ArrayDeque<Screen> stack = new ArrayDeque<Screen>();
	/**
	 * Counts AsyncTask commands that are queued or running on the pool; settle() keeps waiting
	 * while this count is above zero.
	 */
	private final AtomicInteger running = new AtomicInteger();
	/** Intents the app sent outside itself (browser, e-mail, dialer...). */
	public final List<Intent> external = new ArrayList<Intent>();

	private Phone() {
		// A cached pool makes threads as they are needed, so a task never waits for a free thread.
		final ExecutorService pool = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			// The count goes up before the task is handed to the pool, so settle() never sees zero
			// between the task being queued and starting.
			running.incrementAndGet();
			pool.execute(() -> {
				try {
					command.run();
				} finally {
					// The count goes down in finally, so a task that throws still counts down;
					// otherwise settle() would run until its deadline.
					running.decrementAndGet();
				}
			});
		});
	}

	/** Taps the app's icon: the MAIN/LAUNCHER activity of the manifest, with the backend up on its seed data. */
	public static Phone launch() {
		BackendServer.start();
		// reset() returns the backend to its seed data even if an earlier test changed it.
		BackendServer.reset();
		// A launch is a fresh process: the app's static state starts over, as its data does.
		ReflectionHelpers.setStaticField(Config.class, "sIsPreloaded", false);
		ReflectionHelpers.setStaticField(Config.class, "sIsInitialized", false);
		ReflectionHelpers.setStaticField(Config.class, "sConfigInstallVersion", -1);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(AuthenticatedRequest.class, "authenticationController", null);
		ReflectionHelpers.setStaticField(AuthenticatedRequest.class, "isRetrying", false);
		// The resort map and the image cache are emptied in place, while singletons are set to
		// null so the app builds them again.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(Resort.class, "mResortsById").clear();
		ReflectionHelpers.<LruCache<?, ?>>getStaticField(WebImageManagerRetriever.class, "sMemCache").evictAll();
		ReflectionHelpers.setStaticField(BackgroundWebImageManager.class, "mInstance", null);
		Phone phone = new Phone();
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, info.activityInfo.name);
		// -1 means the launcher wants no result, so finishing it queues none.
		phone.push(main, -1);
		return phone.settle();
	}

	/** Launches the app and lets the splash pass. */
	public static Phone launchToLanding() {
		return launch().pass(3000);
	}

	/** Launches the app and signs in from the landing screen's "Log in". */
	public static Phone launchSignedIn(String user, String password) {
		return launchToLanding().tapText(R.string.log_in_now).signIn(user, password);
	}

	/** Fills in and sends the sign-in screen. */
	public Phone signIn(String user, String password) {
		return type(R.id.username_text, user).type(R.id.password_text, password).tap(R.id.sign_in_button);
	}

	public Activity top() {
		return stack.peek().controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		// The exact class is compared, so a subclass of type fails the check.
		assertEquals(type, top().getClass());
		return (T) top();
	}

	public <T extends View> T view(int id) {
		return top().findViewById(id);
	}

	/** The text of the TextView with that id on the top screen. */
	public String text(int id) {
		return text(top().getWindow().getDecorView(), id);
	}

	/** The text of the TextView with that id under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Whether the view with that id shows on the top screen: it and each view it is in are visible. */
	public boolean shown(int id) {
		// The walk stops at the root, whose parent is not a View, so only the view and the groups
		// it sits in are checked.
		for (View view = view(id); view != null && view.getParent() instanceof View; view = (View) view.getParent()) {
			if (view.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** The shown views with that id (0: any) on the top screen, in screen order (one per pager page). */
	public List<View> shownViews(int id) {
		return shownViews(top().getWindow().getDecorView(), id);
	}

	/** The shown views with that id (0: any) under root, in screen order. */
	public static List<View> shownViews(View root, int id) {
		List<View> found = new ArrayList<View>();
		// A hidden view hides its whole subtree. A match is added before its children, which gives
		// pre-order, that is, screen order.
		if (root.getVisibility() == View.VISIBLE) {
			if (id == 0 || root.getId() == id) {
				found.add(root);
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					found.addAll(shownViews(((ViewGroup) root).getChildAt(i), id));
				}
			}
		}
		return found;
	}

	/** Clicks the view with that id on the top screen, then lets the app settle. */
	public Phone tap(int id) {
		return click(view(id));
	}

	/** Clicks the view, as a user taps it (a check box or radio button needs no click listener), then lets the app settle. */
	public Phone click(View view) {
		// performClick returns false when no click listener ran. A Checkable still toggles without
		// one, so only a non-checkable view counts as unhandled.
		if (!view.performClick() && !(view instanceof Checkable)) {
			throw new AssertionError("nothing handles a tap on " + view);
		}
		return settle();
	}

	/** Clicks the shown view whose text is that string, as a user taps a labelled button or tab. */
	public Phone tapText(int stringId) {
		String text = top().getString(stringId);
		for (View view : shownViews(0)) {
			// contentEquals compares the CharSequence itself, so styled text matches too. The
			// first match in pre-order is the one clicked.
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
				return click(view);
			}
		}
		throw new AssertionError("no button \"" + text + "\" on " + top().getClass().getSimpleName());
	}

	/** Opens the shown mountain picker and picks the resort on that row of its dialog. */
	public Phone pickMountain(int row) {
		// The first picker in pre-order is used. The dialog is taken as the latest one shown,
		// which must be the one this click opened.
		click(shownViews(R.id.mountain_button).get(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		return settle();
	}

	/** Opens the shown mountain picker and picks that resort by name. */
	public Phone pickMountain(String name) {
		click(shownViews(R.id.mountain_button).get(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int row = 0; row < dialog.getListView().getCount(); row++) {
			// The dialog's rows must be Resort objects; any other item type fails the cast.
			if (name.equals(((Resort) dialog.getListView().getItemAtPosition(row)).getName())) {
				shadowOf(dialog).clickOnItem(row);
				return settle();
			}
		}
		throw new AssertionError("no mountain " + name);
	}

	/** The message of the latest alert, null when it no longer shows. */
	public String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	public Phone type(int id, String text) {
		EditText edit = view(id);
		// The text is set directly, with no key events and no settle, so anything a text watcher
		// posts runs at the next action that settles.
		edit.setText(text);
		return this;
	}

	/** Presses Back on the top screen. */
	public Phone back() {
		// A finishing activity is only popped once settle()'s navigate() sees isFinishing, and
		// then the screen below resumes.
		top().onBackPressed();
		return settle();
	}

	/** The user leaves the app and comes back to the top screen. */
	public Phone leaveAndReturn() {
		// Only the top controller goes through the lifecycle; the screens below it stay stopped.
		stack.peek().controller.pause().stop().restart().resume();
		return settle();
	}

	/** Turns the phone: the top screen is recreated from its saved state. */
	public Phone rotate() {
		// recreate() replaces the activity inside the same controller, so the Screen entry and its
		// requestCode stay valid.
		stack.peek().controller.recreate();
		return settle();
	}

	/** Points the app's stored endpoint at another URL, as a server config would; returns the old one. */
	public static String setEndpoint(String name, String url) {
		SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("com.obrenix.epicmix.store.config", 0);
		String key = "com.obrenix.epicmix.config.endpoint." + name + ".content";
		String old = config.getString(key, null);
		// commit() writes before it returns, so the app reads the new URL on its next request.
		// Null is returned when no endpoint was stored.
		config.edit().putString(key, url).commit();
		return old;
	}

	/** Lets that much time pass on the main looper's clock (timers, delayed posts), then settles. */
	public Phone pass(long millis) {
		// This advances the looper's clock and runs what falls due. Background threads are not
		// sped up; settle() waits for them in real time.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		return settle();
	}

	/**
	 * Runs the main looper, the background requests and the activity starts and finishes the app
	 * asks for, until nothing is left to do.
	 */
	public Phone settle() {
		// There is a 20-second real-time limit. The loop only ends after three quiet rounds in a
		// row, because a background task may post to the looper just after a check.
		long deadline = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the app never settled");
			}
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			main.idle();
			// Any navigation, running task or queued message resets the quiet count and waits 5 ms
			// of real time for the threads.
			if (navigate() || running.get() > 0 || !main.isIdle()) {
				quiet = 0;
				sleep(5);
			} else {
				quiet++;
			}
		}
		return this;
	}

	/** Hands a result back from the outside activity last started for one (e.g. the e-mail chooser). */
	public Phone answerExternal(int resultCode, int requestCode) {
		// The result goes straight to the top screen, because outside activities never join the
		// stack; that screen is taken to be the one that asked.
		deliver(stack.peek(), requestCode, resultCode, null);
		return settle();
	}

	private boolean navigate() {
		boolean moved = false;
		Context app = RuntimeEnvironment.getApplication();
		ShadowActivity.IntentForResult started;
		// This drains every start the top activity recorded since the last call. A requestCode
		// below zero means no result is wanted.
		while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			ComponentName component = intent.getComponent();
			// An implicit intent is resolved, and it stays inside the app only when a component of
			// the app's own package handles it.
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
				if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
					component = new ComponentName(app, info.activityInfo.name);
				}
			}
			if (component == null || !app.getPackageName().equals(component.getPackageName())) {
				// Outside targets are only recorded. Nothing is pushed, so the top screen stays in
				// front.
				external.add(intent);
				continue;
			}
			intent.setComponent(component);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				// With CLEAR_TOP, if that class is already on the stack, it and every screen above
				// it are destroyed, and then a new instance is pushed.
				clearTo(component.getClassName());
			}
			push(intent, started.requestCode);
			moved = true;
		}
		// Finished screens go, their results to the screen that asked for them.
		for (Iterator<Screen> it = stack.iterator(); it.hasNext();) {
			Screen screen = it.next();
			if (screen.controller.get().isFinishing()) {
				boolean wasTop = screen == stack.peek();
				it.remove();
				finish(screen);
				// Only removing the top screen resumes the one below it; a finished screen further
				// down goes without disturbing the top.
				if (wasTop && !stack.isEmpty()) {
					resume(stack.peek());
				}
				moved = true;
				if (stack.isEmpty()) {
					// With the stack empty there is nothing left to run; returning false lets
					// settle() stop, since top() would fail on an empty stack.
					return false;
				}
				break;
			}
		}
		return moved;
	}

	private void clearTo(String className) {
		boolean found = false;
		for (Screen screen : stack) {
			// The first pass only checks that the class is on the stack; if it is not, nothing is
			// popped.
			found |= screen.controller.get().getClass().getName().equals(className);
		}
		while (found) {
			Screen screen = stack.pop();
			// Pops screens down to, and including, the first screen of that class counted from the
			// top.
			found = !screen.controller.get().getClass().getName().equals(className);
			finish(screen);
		}
	}

	/** Destroys a screen and queues its result for the screen below, as Android does. */
	private void finish(Screen screen) {
		Activity activity = screen.controller.get();
		// This screen is already off the stack, so the peek finds the screen below it. Queuing,
		// instead of delivering now, makes onActivityResult run just before that screen resumes.
		if (screen.requestCode >= 0 && !stack.isEmpty()) {
			ShadowActivity shadow = shadowOf(activity);
			stack.peek().pendingResults.add(new Object[] { screen.requestCode, shadow.getResultCode(), shadow.getResultIntent() });
		}
		// A screen that was stopped when it was covered is not paused or stopped a second time.
		if (screen.inFront) {
			screen.controller.pause().stop();
		}
		screen.controller.destroy();
	}

	private void resume(Screen screen) {
		for (Object[] result : screen.pendingResults) {
			deliver(screen, (Integer) result[0], (Integer) result[1], (Intent) result[2]);
		}
		screen.pendingResults.clear();
		// A result handler may finish the screen. In that case it is not restarted, and the next
		// navigate() removes it.
		if (!screen.controller.get().isFinishing()) {
			// The screen had been stopped when it was covered, so it goes through restart before
			// resume.
			screen.controller.restart().resume();
			screen.inFront = true;
		}
	}

	private void deliver(Screen screen, int requestCode, int resultCode, Intent data) {
		// onActivityResult is protected, so it is called by reflection on the Activity class.
		ReflectionHelpers.callInstanceMethod(Activity.class, screen.controller.get(), "onActivityResult",
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data));
	}

	private void push(Intent intent, int requestCode) {
		Screen below = stack.peek();
		// The old screen pauses before the new one is created and stops after the new one is up,
		// which is the order Android uses for a transition.
		if (below != null && below.inFront) {
			below.controller.pause();
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// setup() takes the new activity through create, start, postCreate, resume and visible.
		stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode));
		if (below != null && below.inFront) {
			below.controller.stop();
			below.inFront = false;
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and settle()'s loop goes on.
			Thread.currentThread().interrupt();
		}
	}
}
