package com.mivorio.dev453956.app993467;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mivorio.dev453956.app993467.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, shared by the tests and the start command.
 */
public final class Host
{
	private static Application application;
	private static final Map<String, Service> services = new HashMap<>();
	private static int startId;
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	private static StubServer stubServer;

	private Host() {
	}

	/**
	 * The one instance of a service of the app, created on first use; its binder is registered so
	 * that bindService connects to it, as the system would.
	 */
	public static <T extends Service> T service(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		if (app != application) {
			application = app;
			services.clear();
		}
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
			IBinder binder = service.onBind(new Intent(app, serviceClass));
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
			}
		}
		return serviceClass.cast(service);
	}

	/**
	 * Registers the binder of the app's service that the intent names for that intent (the
	 * binder registered in service() is Robolectric's one default for every other intent).
	 */
	static void registerBinder(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component != null && app.getPackageName().equals(component.getPackageName())) {
			try {
				Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
				IBinder binder = service.onBind(intent);
				if (binder != null) {
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * A new application (test) is a new process (HostApplication): the process-wide
	 * LocalBroadcastManager starts afresh, so the last run's services and receivers hear none of
	 * this run's broadcasts, and so does the cache service's static registry of cache maps.
	 */
	static void newProcess() {
		// The device's shared storage, where cached episodes go, is mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
			cacheMaps.setAccessible(true);
			cacheMaps.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The app's LocalBroadcastManager (new for each test's process). Tests register their receivers through this. */
	public static LocalBroadcastManager localBroadcasts() {
		return LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Destroys the service's instance, as the system does when it stops; service() then creates a new one. */
	public static void stop(Class<? extends Service> serviceClass) {
		Service service = services.remove(serviceClass.getName());
		if (service != null) {
			service.onDestroy();
		}
	}

	/** Creates every service the manifest declares, so that binding to any of them connects. */
	public static void createServices() {
		try {
			Application app = RuntimeEnvironment.getApplication();
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo serviceInfo : info.services) {
					service(Class.forName(serviceInfo.name).asSubclass(Service.class));
				}
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Hands every intent the app started to its service's onStartCommand, and idles the loopers,
	 * until nothing is left to do.
	 */
	public static void deliver() {
		deliver(true);
	}

	/**
	 * As deliver(), but runs only the main looper: the services' worker threads go on by
	 * themselves, e.g. a download that the stub server holds.
	 */
	public static void deliverLeavingWorkers() {
		deliver(false);
	}

	private static void deliver(boolean workers) {
		Application app = RuntimeEnvironment.getApplication();
		idle(workers);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			idle(workers);
		}
	}

	/** Delivers and idles until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			deliver();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity that the manifest names. */
	public static Activity startLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return start(main);
	}

	/** Creates, starts and resumes the activity the intent names. */
	public static Activity start(Intent intent) {
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		startStubServer();
		createServices();
		controller.setup();
		controllers.put(controller.get(), controller);
		deliver();
		return controller.get();
	}

	/** The user leaves the activity and comes back to it: paused, stopped, restarted, resumed. */
	public static void restart(Activity activity) {
		controllers.get(activity).pause().stop().restart().resume();
		deliver();
	}

	/** Starts the activity that the given one asked for last. */
	public static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("no activity was started");
		}
		return start(next);
	}

	/**
	 * Starts the stand-in web server of stubs/ once per run, on port 8765, where the sample track
	 * arrays point. When another run holds that port, this run's server takes a free port and this
	 * JVM's requests for localhost:8765 are sent to it, so that a test always talks to its own.
	 */
	public static synchronized StubServer startStubServer() {
		if (stubServer == null) {
			File root = new File("stubs/www");
			try {
				try {
					stubServer = StubServer.start(root, StubServer.DEFAULT_PORT);
				} catch (BindException taken) {
					stubServer = StubServer.start(root, 0);
					final Proxy own = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(InetAddress.getLoopbackAddress(), stubServer.getPort()));
					ProxySelector.setDefault(new ProxySelector() {
						@Override
						public List<Proxy> select(URI uri) {
							boolean stub = "localhost".equals(uri.getHost()) && uri.getPort() == StubServer.DEFAULT_PORT;
							return Collections.singletonList(stub ? own : Proxy.NO_PROXY);
						}

						@Override
						public void connectFailed(URI uri, SocketAddress address, IOException e) {
						}
					});
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		return stubServer;
	}

	/** Runs what is due on the main looper and on every background looper. */
	public static void idle() {
		idle(true);
	}

	private static void idle(boolean workers) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (workers && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets MediaPlayer open any source as media of the given length, prepared without delay, as
	 * if the stub server's audio (or a cached copy) were there.
	 */
	public static void playableMedia(final int durationMs) {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
