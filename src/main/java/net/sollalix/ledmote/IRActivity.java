/*
 * Shows one remote-control layout and turns its button touches into IR transmissions. The activity
 * creates the background transmit thread and the shared IrTransmitter before loadRemote, because
 * the remote built by RemoteFactory needs that thread's looper and the transmitter. A touch looks
 * up the touched view's resource name and calls startSending or stopSending with it. The chosen
 * map name and an OS fingerprint are saved on pause and read back on create. The fingerprint
 * decides whether pulse-count detection runs again.
 */
package net.sollalix.ledmote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

public class IRActivity extends Activity implements View.OnTouchListener {
	
	protected RemoteControl r;
	protected IrTransmitter t;
	/**
	 * Names the raw map resource; its suffix picks the layout and "action_" plus it picks the
	 * checked menu item.
	 */
	protected String buttonMap;
	/**
	 * Fingerprint stored by the previous session; it is null on first launch, so the comparison in
	 * onCreate triggers detection.
	 */
	private String lastOsVersion;
	private int selectedActionId;
	private HandlerThread transmitThread;
	
	/**
	 * getIdentifier returns 0 when no id matches, e.g. "rgbw_40_keys" looks up
	 * "action_rgbw_40_keys".
	 */
	private static int getActionId(Context c, String mapName) {
		String actionName = "action_" + mapName;
		return c.getResources().getIdentifier(actionName, "id", c.getPackageName());
	}
	
	/**
	 * Only the suffix matters, so "apa1616_24_keys" and "alt1_24_keys" share layout_24_keys.
	 */
	private static int getLayoutForMap(String mapName) {
		if (mapName.endsWith("_24_keys")) {
			return R.layout.layout_24_keys;
		} else if (mapName.endsWith("_44_keys")) {
			return R.layout.layout_44_keys;
		} else if (mapName.endsWith("_40_keys")) {
			return R.layout.layout_40_keys;
		} else {
			return 0;
		}
	}
	
	/**
	 * Joins kernel version, build incremental and release with '|', so a change in any of them
	 * changes the fingerprint.
	 */
	private String getOsFingerprint() {
		return System.getProperty("os.version") + '|' + Build.VERSION.INCREMENTAL + '|' + Build.VERSION.RELEASE;
	}

	private void saveSettings() {
		SharedPreferences.Editor editor = getSessionPrefs().edit();
		editor.putString("buttonMap", buttonMap);
		editor.putString("lastOSVersion", getOsFingerprint());
		editor.apply();
	}
	
	private void loadSettings() {
		SharedPreferences prefs = getSessionPrefs();
		buttonMap = prefs.getString("buttonMap", "default_24_keys");
		lastOsVersion = prefs.getString("lastOSVersion", null);

		// A stored 0 means first launch, so no toast then; the timestamp is rewritten on every
		// load, so the 43,200,000 ms gap is measured from the last launch.
		if ("free".equals(BuildConfig.FLAVOR)) {
			long lastProAd = prefs.getLong("lastProAd", 0);
			long now = System.currentTimeMillis();
			// pro ads run at most every 12 hours
			if (lastProAd != 0 && now - lastProAd > 3600 * 12 * 1000) {
				showProAd();
			}
			prefs.edit().putLong("lastProAd", now).apply();
		}
	}
	
	private void showProAd() {
		Toast.makeText(this, getString(R.string.pro_ad_toast), Toast.LENGTH_LONG).show();
	}

	private SharedPreferences getSessionPrefs() {
		return getSharedPreferences("last_session", Context.MODE_PRIVATE);
	}

	protected void loadRemote() {
		int layoutId = getLayoutForMap(this.buttonMap);
		selectedActionId = getActionId(this, this.buttonMap);
		// The layout must be set before setupTouchListener, because findViewById searches the
		// current content view.
		this.setContentView(layoutId);
		try {
			r = RemoteFactory.create(buttonMap, this, transmitThread.getLooper(), t);
		} catch (IOException e) {
			Log.e("IRActivity", "loadRemote: cannot read map file", e);
		}
		
		for (String s : r.getButtonNames()) {
			setupTouchListener(s);
		}
		// Rebuilds the menu so onCreateOptionsMenu checks the item for the new map.
		invalidateOptionsMenu();
	}

	/**
	 * Map button names must match view id names; unknown names are logged, and ids missing from
	 * the current layout are skipped.
	 */
	public void setupTouchListener(String name) {
		int id = getResources().getIdentifier(name, "id", getPackageName());
		if (id != 0) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnTouchListener(this);
			}
		} else {
			Log.w("IRActivity", "setupOnTouchListener: cannot find button with id " + name);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread is started before loadRemote, since getLooper is needed to build the remote's
		// handler.
		transmitThread = new HandlerThread("TransmitterThread");
		transmitThread.start();
		t = new IrTransmitter(this);
		loadSettings();
		loadRemote();

		// might need to redo pulse count autodetection on OS version changes
		if (!getOsFingerprint().equals(lastOsVersion)) {
			t.updatePulseCountSetting();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(selectedActionId).setChecked(true);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Messages already due still run, while pending delayed repeats are discarded.
		transmitThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// Each map item stores a raw resource name and reloads; settings opens another activity,
		// and onResume rereads its preferences on return.
		switch (item.getItemId()) {
		case R.id.action_default_24_keys:
			this.buttonMap = "default_24_keys";
			loadRemote();
			break;
		case R.id.action_alt1_24_keys:
			this.buttonMap = "alt1_24_keys";
			loadRemote();
			break;
		case R.id.action_apa1616_24_keys:
			this.buttonMap = "apa1616_24_keys";
			loadRemote();
			break;
		case R.id.action_rgbw_40_keys:
			this.buttonMap = "rgbw_40_keys";
			loadRemote();
			break;
		case R.id.action_default_44_keys:
			this.buttonMap = "default_44_keys";
			loadRemote();
			
			break;
		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			this.startActivity(i);
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
	
	@Override
	protected void onPause() {
		// Persists the map and fingerprint every time the activity leaves the foreground.
		saveSettings();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("PREFERENCES", "reloading settings");
		// Reads the default preferences edited in the settings screen, which are separate from the
		// "last_session" file.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("use_orientation_lock", false)) {
			switch (prefs.getString("orientation_lock", "portrait")) {
				case "portrait":
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:
					// Any stored value other than "portrait" locks to landscape.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// Picks up a use_pulse_count value that may have changed in settings.
		t.loadPreferences(prefs);
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The view's id entry name is the same string used as the map key.
		String buttonName = getResources().getResourceEntryName(v.getId());
		// Only press and release (or cancel) start and stop sending; other actions such as moves are ignored.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			r.startSending(buttonName);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			r.stopSending(buttonName);
			break;
		}
		return false; // false: don't block events from
						// bubbling up
	}

}
