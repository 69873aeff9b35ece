/*
 * All state is held in static collections that setUp clears before each test: activity controllers
 * in launch order, service controllers by class, and each child activity's parent and request
 * code. step is the one pump. It drains Robolectric's queues of stopped services, started services
 * and activity requests, then settles finishing activities, with a main-looper idle before and
 * after. launch, fix and fireAlarm feed it, and waitFor and run repeat it in real time.
 */
package cn.rensaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.rensaria.staticdata.PgpsUserData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that Android plays and Robolectric does not: it starts the services and
 * launches the activities that the app asks for, hands results back, answers the camera and the
 * gallery, runs the main looper while the app's threads work, fires alarms and gives fixes.
 */
public class Host {
	/**
	 * Grows with each launch and is emptied only by setUp, so destroyed activities stay listed;
	 * find can return one, while top skips those finishing.
	 */
	public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	public static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/* activities that the app asked for and no one here launches (home, settings, dial, install) */
	public static final List<Intent> outside = new ArrayList<>();
	private static final Map<Activity, Activity> parents = new LinkedHashMap<>();
	private static final Map<Activity, Integer> requestCodes = new LinkedHashMap<>();
	private static int startId;
	private static boolean printing;

	/* a new run: the app's shared data cleared, Android's defaults for a targetSdkVersion 10 app */
	public static void setUp() {
		activities.clear();
		services.clear();
		outside.clear();
		parents.clear();
		requestCodes.clear();
		// Empties the static field behind PgpsUserData.getInstance(), so one test's user data does
		// not carry into the next inside the same JVM.
		PgpsUserData.pgpsUserData = null;
		// With the thread pool as the default executor, AsyncTask.execute runs tasks in parallel
		// rather than one at a time.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Seeds the PGPS_MAP_TYPE preference file, so code that reads lip or lhost points at this
		// machine.
		app().getSharedPreferences("PGPS_MAP_TYPE", Context.MODE_PRIVATE).edit().putString("lip", "127.0.0.1").putString("lhost", "127.0.0.1:89").commit();
		// Registers MediaScanner under the media store authority, so the app's calls to that
		// provider reach the class below instead of failing for want of a provider.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/* Android's media scanner: a camera's file:// output stays as it is */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/* the services stop; the receive loops end */
	public static void tearDown() {
		for (ServiceController<? extends Service> s : services.values()) {
			s.destroy();
		}
		services.clear();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void print(boolean on) {
		printing = on;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		if (printing) {
			System.out.println("== " + cls.getSimpleName() + "\n" + describe(c.get().getWindow().getDecorView()));
		}
		return c.get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T find(Class<T> cls) {
		// Searches newest first, so after a second launch of the same class the later activity is
		// returned, even if it is finishing.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (cls.isInstance(activities.get(i).get())) {
				return (T) activities.get(i).get();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : (T) c.get();
	}

	private static Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) {
				return activities.get(i).get();
			}
		}
		return null;
	}

	/* one turn of Android's work */
	public static void step() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication shadowApp = shadowOf(app());
		Intent intent;
		// Stops are drained before starts, so when both are queued in one turn the service ends up
		// rebuilt from the start intent.
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(classOf(intent));
			if (c != null) {
				c.destroy();
			}
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<? extends Service> cls = classOf(intent).asSubclass(Service.class);
			ServiceController<? extends Service> c = services.get(cls);
			if (c == null) {
				// A service is created only once; later starts of the same class reuse its
				// controller and only run onStartCommand again with the new intent.
				c = Robolectric.buildService(cls, intent).create();
				services.put(cls, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		}
		List<IntentForResult> asked = new ArrayList<>();
		IntentForResult next;
		while ((next = shadowApp.getNextStartedActivityForResult()) != null) {
			// Each request drained is put at the front, so requests are handled in the reverse of
			// the order the shadow hands them out.
			asked.add(0, next);
		}
		for (IntentForResult started : asked) {
			// The newest activity that is not finishing is taken as the one that asked.
			Activity parent = top();
			Intent i = started.intent;
			// A capture request gets an 800x600 PNG written to its EXTRA_OUTPUT path and RESULT_OK
			// with no data, as a camera that saved to the given file.
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
				Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				writePhoto(new File(out.getPath()));
				shadowOf(parent).receiveResult(i, Activity.RESULT_OK, null);
			} else if (Intent.ACTION_GET_CONTENT.equals(i.getAction())) {
				// A gallery pick always returns the same freshly written DCIM/gallery.png under
				// external storage as the result's data Uri.
				File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/gallery.png");
				writePhoto(photo);
				shadowOf(parent).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
			} else if (i.getComponent() != null && i.getComponent().getPackageName().equals(app().getPackageName())) {
				Activity child = launch(classOf(i).asSubclass(Activity.class), i);
				parents.put(child, parent);
				requestCodes.put(child, started.requestCode);
			} else {
				outside.add(i);
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			Activity a = c.get();
			if (a.isFinishing() && !a.isDestroyed()) {
				Activity parent = parents.get(a);
				// A request code below zero, which startActivity passes, means no result is
				// wanted; activities launched directly by a test have no parent and get none.
				if (parent != null && requestCodes.get(a) >= 0) {
					shadowOf(parent).receiveResult(c.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				// After this, isDestroyed is true, so a later step neither tears the activity down
				// again nor delivers its result twice.
				c.pause().stop().destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* runs Android until the condition holds; false when the time ran out */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Real time passes between steps so the app's network threads can progress; the condition
		// is checked after each step, with a 20 ms sleep between checks.
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	public static void run(long millis) {
		waitFor(() -> false, millis);
	}

	private static Class<?> classOf(Intent intent) {
		ComponentName cn = intent.getComponent();
		try {
			// The intent must name a component; its class is loaded by name, so a component
			// missing from the classpath fails the step.
			return Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static void writePhoto(File file) {
		try {
			file.getParentFile().mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xff3366cc);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/* a fix from the location manager's provider */
	public static void fix(String provider, double lat, double lng, int satellites) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		// The satellite count travels in the fix's extras under "satellites", where Android's GPS
		// provider puts it.
		extras.putInt("satellites", satellites);
		location.setExtras(extras);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		step();
	}

	/* the repeating upload alarm goes off */
	public static void fireAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Fires only the alarm due next, then steps so the broadcast or service start it sends is
		// handled.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		step();
	}

	/* the text that a screen shows, a line a view */
	public static String describe(View view) {
		StringBuilder sb = new StringBuilder();
		describe(view, sb);
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// EditText and Button both extend TextView, so they are tagged here; a field with a
			// hint prints as "[field] text (hint)".
			String kind = view instanceof EditText ? "[field] " : view instanceof android.widget.Button ? "[button] " : "";
			CharSequence hint = ((TextView) view).getHint();
			sb.append(kind).append(((TextView) view).getText()).append(hint != null ? " (" + hint + ")" : "").append('\n');
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				sb.append("- ");
				// Rows are built from the adapter rather than taken from the views on screen, so
				// every item appears even if it is scrolled out of view, each one after "- ".
				describe(list.getAdapter().getView(i, null, (ViewGroup) list), sb);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
