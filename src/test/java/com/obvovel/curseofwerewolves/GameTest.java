/*
 * Base class for the Robolectric tests. Before each test it clears the AdSystem singleton, sets
 * the device ID to "device-1", turns the network on and starts the local ads server; after each
 * test it waits for Server threads to end and then stops the server. Tests start the game with
 * start(). They use await and settle to wait for work that AdSystem runs on its own threads while
 * the test drives the main looper by hand.
 */
package com.obvovel.curseofwerewolves;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.AdSystemListener;
import com.obvovel.AdSystem.Server;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the ads-server stand-in and a device for each test; the game itself starts through start(). */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected Application app;
	protected AdServer adServer;

	@Before
	public void startDevice() throws Exception {
		newAdSystem();
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		network(true);
		adServer = new AdServer(new File("stubs/adserver"));
	}

	@After
	public void stopAdServer() throws Exception {
		// Settling first means no Server thread is still talking to the ads server when it stops.
		settle();
		adServer.stop();
	}

	/** AdSystem is a static singleton: the next start() makes a new one */
	protected static void newAdSystem() throws Exception {
		Field singleton = AdSystem.class.getDeclaredField("gAdSystem");
		singleton.setAccessible(true);
		singleton.set(null, null);
	}

	protected MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	protected void network(boolean connected) {
		// A null active network reads as offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: null);
	}

	protected static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
	}

	/** The AdSystem callbacks, recorded as "name[arguments]" on their way to the activity. */
	protected static List<String> record(AdSystem adSystem, final MainActivity activity) {
		// Callbacks arrive on worker and UI threads while the test reads the list, so the list
		// must allow concurrent use.
		final List<String> calls = new CopyOnWriteArrayList<String>();
		adSystem.setListener((AdSystemListener) Proxy.newProxyInstance(GameTest.class.getClassLoader(),
				new Class<?>[] { AdSystemListener.class }, (proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
					// Every call is still forwarded to the activity, so the game reacts as usual
					// while the test reads the list.
					return method.invoke(activity, args);
				}));
		return calls;
	}

	/** Runs the main looper until condition holds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 15 seconds. The main looper is idled on every turn, because work posted
		// through runOnUiThread only runs then.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs any work that was posted just before the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until no request or download of the ad system is still running. */
	protected static void settle() throws InterruptedException {
		Thread.sleep(100); // lets a thread that was just started begin its run
		// A thread counts as busy while any of its frames belongs to Server or to its anonymous
		// Runnables, whose class names start with Server's name.
		await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(Server.class.getName()))));
	}
}
