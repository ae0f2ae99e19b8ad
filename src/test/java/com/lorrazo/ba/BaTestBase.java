package com.lorrazo.ba;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.BaStubServer;

/**
 * The host side of the tests and of AppRun: Robolectric creates UserApp from the manifest; this
 * class starts the activities that the app asks for, hands results back, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaTestBase {
	protected static BaStubServer server;
	protected final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	protected final List<String> outsideIntents = new ArrayList<>();
	protected final List<String> toasts = new ArrayList<>();
	private static final AtomicInteger pendingTasks = new AtomicInteger();
	private int toastsSeen = 0;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null && System.getProperty("ba.server") == null)
			server = BaStubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	@Before
	public void pointAtServer() {
		// AsyncTask.execute() goes to the serial executor as before, counted so that settle() sees queued work.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			pendingTasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					r.run();
				} finally {
					pendingTasks.decrementAndGet();
				}
			});
		});
		// a device as a phone is: its external storage mounted, with room on it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// the app's guard against a double click (1 s on one view) keeps its last click in statics, which outlive a test:
		// a click on a view of no id first, so that a test's first click is not taken for the last test's second
		CtActEnvHelper.canViewClick(new View(app()));
		String addr = System.getProperty("ba.server");
		UserApp.setServerAddr(addr != null ? addr : "127.0.0.1:" + server.getPort());
	}

	protected UserApp app() {
		return (UserApp) RuntimeEnvironment.getApplication();
	}

	protected Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** The top activity; a plain launcher activity stands first, as a launcher would, since act:// needs an activity to start from. */
	protected Activity host() {
		if (stack.isEmpty())
			stack.push(Robolectric.buildActivity(Activity.class).setup());
		return top();
	}

	/** Opens a URL from the top activity and lets everything settle. */
	protected void open(String url) {
		UserApp.callAppURL(host(), url);
		settle();
	}

	/** Runs the main looper and the background work until the screen is quiet, starting and closing activities on the way. */
	protected void settle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		String last = null;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean busy = startActivities() | closeFinished() | pendingTasks.get() > 0 | appThreadRunning();
			if (ShadowToast.shownToastCount() > toastsSeen) {
				toastsSeen = ShadowToast.shownToastCount();
				toasts.add(ShadowToast.getTextOfLatestToast());
			}
			String now = snapshot();
			busy |= !now.equals(last);
			last = now;
			if (busy)
				quiet = 0;
			else
				quiet++;
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	/** A thread of the app's or the stand-in's own that is running, not waiting (logout, downloads, request handlers). */
	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE)
				continue;
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().startsWith("com.lorrazo.ba.") || f.getClassName().startsWith("stub."))
					return true;
		}
		return false;
	}

	private boolean startActivities() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			any = true;
			Class<? extends Activity> cls = appActivity(intent);
			if (cls == null) {
				outsideIntents.add(intent.toString());
				continue;
			}
			Activity parent = top();
			int requestCode = -1;
			if (parent != null) {
				org.robolectric.shadows.ShadowActivity.IntentForResult ifr = shadowOf(parent).getNextStartedActivityForResult();
				if (ifr != null && ifr.requestCode >= 0)
					requestCode = ifr.requestCode;
				stack.peek().pause();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			c.setup();
			c.get().getIntent().putExtra("ba.host.requestCode", requestCode);
			stack.push(c);
		}
		return any;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> appActivity(Intent intent) {
		if (intent.getComponent() == null)
			return null;
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private boolean closeFinished() {
		boolean any = false;
		while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			any = true;
			ActivityController<? extends Activity> c = stack.pop();
			Activity child = c.get();
			int requestCode = child.getIntent().getIntExtra("ba.host.requestCode", -1);
			c.pause().stop().destroy();
			if (!stack.isEmpty()) {
				if (requestCode >= 0)
					shadowOf(top()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
				stack.peek().resume();
			}
		}
		return any;
	}

	/** Clicks a view found as the code finds it; "name#N" clicks row N of a list; else a dialog button or item with that text. */
	protected void click(String name) {
		Activity act = top();
		int row = -1;
		String viewName = name;
		if (name.contains("#")) {
			viewName = name.substring(0, name.indexOf('#'));
			row = Integer.parseInt(name.substring(name.indexOf('#') + 1));
		}
		View v = act == null ? null : CtActEnvHelper.findViewOfCtName(act, viewName);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && clickInDialog(d, name)) {
		} else if (v instanceof AdapterView && row >= 0) {
			AdapterView<?> av = (AdapterView<?>) v;
			View rowView = av.getChildAt(row - av.getFirstVisiblePosition());
			if (rowView == null)
				rowView = av.getAdapter().getView(row, null, av);
			if (rowView.hasOnClickListeners())
				rowView.performClick();
			else
				av.performItemClick(rowView, row, av.getAdapter().getItemId(row));
		} else if (v != null)
			v.performClick();
		else
			throw new IllegalArgumentException("nothing to click: " + name);
		settle();
	}

	private boolean clickInDialog(Dialog d, String text) {
		if (d instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) d;
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button b = ad.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
					b.performClick();
					return true;
				}
			}
			List<String> items = items(ad);
			for (int i = 0; i < items.size(); i++)
				if (text.equals(items.get(i))) {
					shadowOf(ad).clickOnItem(i);
					return true;
				}
		}
		return false;
	}

	/** The texts that the rows of a dialog's list show. */
	private static List<String> items(AlertDialog ad) {
		List<String> items = new ArrayList<>();
		ListView lv = ad.getListView();
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			StringBuilder row = new StringBuilder();
			rowTexts(lv.getAdapter().getView(i, null, lv), row);
			items.add(row.toString().trim());
		}
		return items;
	}

	private static void rowTexts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(' ').append(((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			rowTexts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Presses back on the open dialog, else on the top activity, as the key events reach them. */
	protected void back() {
		Dialog d = ShadowDialog.getLatestDialog();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (d != null && d.isShowing())
				d.dispatchKeyEvent(e);
			else if (top() != null)
				top().dispatchKeyEvent(e);
		}
		settle();
	}

	protected View view(String name) {
		return CtActEnvHelper.findViewOfCtName(top(), name);
	}

	protected String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	protected void assertShows(String... lines) {
		String s = screen();
		for (String line : lines)
			assertTrue(line + "\n" + s, s.contains(line));
	}

	/** The screen as text: activity, views with their values, lists, dialog, new toasts, outside intents, user. */
	protected String screen() {
		StringBuilder sb = new StringBuilder(snapshot());
		for (String t : toasts)
			sb.append("toast: ").append(t).append('\n');
		toasts.clear();
		for (String i : outsideIntents)
			sb.append("intent: ").append(i).append('\n');
		outsideIntents.clear();
		sb.append("user: ").append(app().getUserName()).append(app().isLoggedIn() ? " (logged in)" : " (not logged in)").append('\n');
		return sb.toString();
	}

	private String snapshot() {
		StringBuilder sb = new StringBuilder();
		Activity act = top();
		if (act != null) {
			sb.append("activity: ").append(act.getClass().getSimpleName()).append(" title=").append(act.getTitle()).append('\n');
			printView(act.getWindow().getDecorView(), sb);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("dialog:");
			if (d instanceof AlertDialog) {
				AlertDialog ad = (AlertDialog) d;
				sb.append(" title=").append(shadowOf(ad).getTitle()).append(" message=").append(shadowOf(ad).getMessage());
				for (String item : items(ad))
					sb.append(" item=").append(item);
				for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
					Button b = ad.getButton(which);
					if (b != null && b.getVisibility() == View.VISIBLE)
						sb.append(" button=").append(b.getText());
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private void printView(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = idName(v);
		if (v instanceof TextView) {
			sb.append(v.getClass().getSimpleName()).append(' ').append(id).append(": ").append(((TextView) v).getText());
			if (v instanceof CompoundButton)
				sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
			sb.append('\n');
		} else if (v instanceof Spinner) {
			sb.append("Spinner ").append(id).append(": ").append(((Spinner) v).getSelectedItem()).append('\n');
		} else if (v instanceof ImageView) {
			sb.append("ImageView ").append(id).append(((ImageView) v).getDrawable() != null ? ": image" : ": empty").append('\n');
		} else if (v instanceof ListView) {
			Adapter a = ((ListView) v).getAdapter();
			sb.append("List ").append(id).append(": ").append(a == null ? 0 : a.getCount()).append(" rows\n");
			for (int i = 0; a != null && i < a.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				printView(a.getView(i, null, (ViewGroup) v), row);
				sb.append("  row ").append(i).append(": ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				printView(g.getChildAt(i), sb);
		}
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID)
			return "-";
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "#" + v.getId();
		}
	}
}
