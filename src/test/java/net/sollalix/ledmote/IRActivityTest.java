/*
 * Robolectric tests that launch IRActivity as the launcher would, against IrEmitterStub registered
 * as the system IR service. Each test drives the activity through touches, menu clicks, preference
 * edits and lifecycle steps. It then drains the stub's record of transmits and checks each
 * pattern, its carrier frequency and its sending thread. Time moves only by hand: the main
 * looper's clock is advanced, then the transmitter looper is run, so repeat timing can be checked
 * to the millisecond. The two preference files carry state from one start to the next within a
 * test.
 */
package net.sollalix.ledmote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.IConsumerIrService;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class IRActivityTest {
	/**
	 * The pattern sent for pulse-count detection. The stub sleeps 20 ms for it read as
	 * microseconds, but at 38000 Hz read as cycles it sleeps 20100 * 1000 / 38000 = 528 ms.
	 */
	private static final int[] TEST_PATTERN = {100, 20000};
	/**
	 * The NEC repeat code in microseconds: a 9 ms mark, a 2.25 ms space and a 560 µs mark.
	 */
	private static final int[] REPEAT = {9000, 2250, 560};

	private final IrEmitterStub emitter = new IrEmitterStub();
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * Session state kept by the activity, such as lastOSVersion and lastProAd.
	 */
	private final SharedPreferences session = context.getSharedPreferences("last_session", Context.MODE_PRIVATE);

	@Before
	public void installEmitter() {
		// Runs before each test starts the activity, so the activity's ConsumerIrManager reaches
		// the stub.
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, emitter);
	}

	/** Starts the activity that the manifest's launcher intent names, as the launcher does. */
	@SuppressWarnings("unchecked")
	private ActivityController<IRActivity> start() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest rather than being named here, so a launcher entry
		// pointing elsewhere fails wherever the result is used as IRActivity.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<IRActivity> activity = (ActivityController<IRActivity>) Robolectric.buildActivity(cls, launch).setup();
		// Runs work posted to the main looper during start-up before tests inspect the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Lets the given time pass, then runs what is due on the main and transmitter threads. */
	private static void idle(IRActivity a, long millis) {
		// The main looper runs first, so anything it has just handed to the transmitter is sent
		// within the same step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(((MapRemote) a.r).handler.getLooper()).idle();
	}

	private static void touch(Activity a, int id, int action) {
		// Delivers a synthetic event with the given action straight to the view, so its touch
		// listener sees it.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** The action bar's options menu, as the window built it. */
	private static Menu optionsMenu(Activity a) {
		// Feature 0 is the options panel, and false fetches the existing panel state without
		// creating one, so the menu read is the one the window built.
		Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	private List<IrEmitterStub.Transmit> sent() {
		// Copy, then clear: each call returns only the transmits since the previous call.
		List<IrEmitterStub.Transmit> sent = List.copyOf(emitter.transmits);
		emitter.transmits.clear();
		return sent;
	}

	/**
	 * Checks the count and order of everything drained, each at 38000 Hz on TransmitterThread;
	 * with no arguments it asserts that nothing was sent.
	 */
	private void assertSent(int[]... patterns) {
		List<IrEmitterStub.Transmit> sent = sent();
		assertEquals(patterns.length, sent.size());
		for (int i = 0; i < patterns.length; ++i) {
			assertArrayEquals(patterns[i], sent.get(i).pattern);
			assertEquals(38000, sent.get(i).frequency);
			assertEquals("TransmitterThread", sent.get(i).thread);
		}
	}

	@Test
	public void startsFromLauncher() throws Exception {
		ActivityController<IRActivity> controller = start();
		IRActivity a = controller.get();
		assertEquals("TransmitterThread", ((MapRemote) a.r).handler.getLooper().getThread().getName());
		assertTrue(ShadowLog.getLogsForTag("IrService").stream()
				.anyMatch(l -> l.msg.equals("Supported frequencies: 30000 - 57000, ")));
		assertTrue(optionsMenu(a).findItem(R.id.action_default_24_keys).isChecked());
		assertEquals(24, a.r.getButtonNames().size());
		// Each button name must resolve to a view id in the layout, with the activity itself as
		// its touch listener.
		for (String name : a.r.getButtonNames()) {
			View v = a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
			assertSame(a, shadowOf(v).getOnTouchListener());
		}
		// first start: pulse-count detection ran and stored its result
		List<IrEmitterStub.Transmit> sent = sent();
		assertEquals(1, sent.size());
		assertArrayEquals(TEST_PATTERN, sent.get(0).pattern);
		// The default of true proves the key was written: with readsPulseCounts off, the stored
		// result is false.
		assertFalse(prefs.getBoolean("use_pulse_count", true));

		// same OS: no detection
		controller.pause().stop().destroy();
		controller = start();
		assertTrue(sent().isEmpty());

		// OS changed, on a phone whose driver reads pulse counts
		controller.pause().stop().destroy();
		// A stored version unlike the running one makes the next start detect again.
		session.edit().putString("lastOSVersion", "older").commit();
		emitter.readsPulseCounts = true;
		start();
		assertArrayEquals(TEST_PATTERN, sent().get(0).pattern);
		assertTrue(prefs.getBoolean("use_pulse_count", false));
	}

	@Test
	public void holdingButtonSendsFrameThenRepeats() throws Exception {
		IRActivity a = start().get();
		// Discards the start-up detection transmit.
		sent();
		touch(a, R.id.red, MotionEvent.ACTION_DOWN);
		touch(a, R.id.green, MotionEvent.ACTION_DOWN); // ignored while red is held
		// Zero millis runs only what is already due, and the frame and first repeat go out at
		// once.
		idle(a, 0);
		int[] frame = new NecProtocol("0|247|32").getPattern();
		// 2 header entries (9000, 4500), 32 bits as mark-space pairs and a closing 560 mark: 2 +
		// 64 + 1 = 67.
		assertEquals(67, frame.length);
		assertSent(frame, REPEAT);
		// Repeats come every 110 ms: nothing at 109, one at 110.
		idle(a, 109);
		assertSent();
		idle(a, 1);
		assertSent(REPEAT);
		// Releasing green, which was never accepted, leaves red held, so another repeat follows at
		// 220 ms.
		touch(a, R.id.green, MotionEvent.ACTION_UP);
		idle(a, 110);
		assertSent(REPEAT);
		touch(a, R.id.red, MotionEvent.ACTION_UP);
		// Releasing red stops the repeats, and 500 ms pass with nothing sent.
		idle(a, 500);
		assertSent();
		// a gesture that the system cancels stops as a release does
		touch(a, R.id.green, MotionEvent.ACTION_DOWN);
		idle(a, 0);
		touch(a, R.id.green, MotionEvent.ACTION_CANCEL);
		idle(a, 500);
		// Green's frame and first repeat go out, and the cancel then stops any further repeat.
		assertSent(new NecProtocol("0|247|160").getPattern(), REPEAT);
	}

	@Test
	public void pulseCountSendsCarrierCycles() throws Exception {
		ActivityController<IRActivity> controller = start();
		IRActivity a = controller.get();
		sent();
		// The setting takes effect on resume, hence the pause and resume that follow.
		prefs.edit().putBoolean("use_pulse_count", true).commit();
		controller.pause().resume();
		touch(a, R.id.red, MotionEvent.ACTION_DOWN);
		idle(a, 0);
		int[] frame = new NecProtocol("0|247|32").getPattern();
		// Microseconds become carrier cycles at 38 kHz, truncated: 560 × 0.038 = 21.28 → 21, 1690
		// → 64, 4500 → 171, 9000 → 342.
		int[] cycles = Arrays.stream(frame).map(d -> d == 560 ? 21 : d == 1690 ? 64 : d == 4500 ? 171 : d == 9000 ? 342 : d).toArray();
		// The repeat code converts the same way: 2250 × 0.038 = 85.5 becomes 85, so the fraction
		// is dropped, not rounded.
		assertSent(cycles, new int[] {342, 85, 21});
	}

	@Test
	public void menuChoosesRemote() throws Exception {
		// Each row holds a menu item id, a button that exists in that remote's layout and the NEC
		// code that button sends.
		String[][] maps = {
				{"action_default_24_keys", "on", "0|247|192"},
				{"action_alt1_24_keys", "on", "0|255|176"},
				{"action_apa1616_24_keys", "on", "0|239|192"},
				{"action_default_44_keys", "fade7", "0|255|224"},
				{"action_rgbw_40_keys", "white_down", "0|255|124"},
		};
		ActivityController<IRActivity> controller = start();
		IRActivity a = controller.get();
		sent();
		for (String[] map : maps) {
			int action = a.getResources().getIdentifier(map[0], "id", a.getPackageName());
			int button = a.getResources().getIdentifier(map[1], "id", a.getPackageName());
			assertTrue(shadowOf(a).clickMenuItem(action));
			idle(a, 0);
			assertTrue(optionsMenu(a).findItem(action).isChecked());
			touch(a, button, MotionEvent.ACTION_DOWN);
			idle(a, 0);
			touch(a, button, MotionEvent.ACTION_UP);
			assertSent(new NecProtocol(map[2]).getPattern(), REPEAT);
		}
		// Choosing another remote unchecks the default.
		assertFalse(optionsMenu(a).findItem(R.id.action_default_24_keys).isChecked());

		// The last choice, the 40-key RGBW remote, survives a restart along with its layout.
		controller.pause().stop().destroy();
		a = start().get();
		assertTrue(optionsMenu(a).findItem(R.id.action_rgbw_40_keys).isChecked());
		assertNotNull(a.findViewById(R.id.white_down));
	}

	@Test
	public void settingsScreenSetsOrientationLock() throws Exception {
		ActivityController<IRActivity> controller = start();
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_settings));
		// Robolectric records started activities rather than launching them, so the settings
		// screen is built here from the recorded intent.
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// SettingsActivity places its fragment in the content view, so it is found under that id.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		CheckBoxPreference lock = (CheckBoxPreference) fragment.findPreference("use_orientation_lock");
		ListPreference orientation = (ListPreference) fragment.findPreference("orientation_lock");
		assertNotNull(fragment.findPreference("use_pulse_count"));
		// The orientation list stays disabled until the lock checkbox is on.
		assertFalse(orientation.isEnabled());
		lock.setChecked(true);
		assertTrue(orientation.isEnabled());
		// setValue persists to the default preferences, which the activity applies on its next
		// resume.
		orientation.setValue("landscape");
		controller.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
	}

	@Test
	public void orientationLockFollowsSettings() throws Exception {
		ActivityController<IRActivity> controller = start();
		prefs.edit().putBoolean("use_orientation_lock", true).putString("orientation_lock", "portrait").commit();
		controller.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
		prefs.edit().putString("orientation_lock", "landscape").commit();
		controller.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		prefs.edit().putBoolean("use_orientation_lock", false).commit();
		controller.pause().resume();
		// Turning the lock off gives unspecified, whatever orientation_lock still holds.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().getRequestedOrientation());
	}

	@Test
	public void proAdShowsAfterTwelveHours() throws Exception {
		start().pause().stop().destroy();
		// Neither the first start nor one soon after shows the toast.
		assertNull(ShadowToast.getTextOfLatestToast()); // first start
		start().pause().stop().destroy();
		assertNull(ShadowToast.getTextOfLatestToast()); // soon after
		// Moves the stored time back 12 hours plus 1 s (43,201,000 ms), so the next start sees
		// more than twelve hours since the last ad.
		session.edit().putLong("lastProAd", session.getLong("lastProAd", 0) - 12 * 3600 * 1000 - 1000).commit();
		start();
		// Only the free flavor shows the ad; any other flavor shows no toast.
		String expected = "free".equals(BuildConfig.FLAVOR) ? context.getString(R.string.pro_ad_toast) : null;
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buttonWithoutViewIsLoggedAndSkipped() throws Exception {
		// A name with no matching view is logged under the IRActivity tag and skipped without
		// throwing.
		start().get().setupTouchListener("no_such_button");
		assertTrue(ShadowLog.getLogsForTag("IRActivity").stream().anyMatch(l -> l.msg.contains("no_such_button")));
	}
}
