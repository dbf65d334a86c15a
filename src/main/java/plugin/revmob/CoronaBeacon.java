package plugin.revmob;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reports the plugin's ad requests and impressions, with the device's data, to the beacon whose
 * address the system property corona.beacon.url gives.
 */
public class CoronaBeacon {

	/**
	 * Posts one report on a thread of its own. Nothing is sent without the setting, or without a
	 * dispatcher (the runtime has exited); a failure is logged, never thrown.
	 */
	public static void sendDeviceDataToBeacon(CoronaRuntimeTaskDispatcher dispatcher, String pluginName,
			String pluginVersion, String eventType, String placementId, Object extra) {
		// Read on every call, so a setting made after start applies to later reports. Without it
		// nothing is sent.
		final String beaconUrl = System.getProperty("corona.beacon.url");
		Activity activity = CoronaEnvironment.getCoronaActivity();
		if (beaconUrl == null || dispatcher == null || activity == null) {
			return;
		}
		final String report;
		try {
			// JSONObject.put with a null value leaves the key out, so a null placementId gives a
			// report without it.
			report = new JSONObject()
				.put("pluginName", pluginName)
				.put("pluginVersion", pluginVersion)
				.put("eventType", eventType)
				.put("placementId", placementId)
				.put("deviceModel", Build.MODEL)
				.put("androidVersion", Build.VERSION.RELEASE)
				.put("packageName", activity.getPackageName())
				.toString();
		} catch (JSONException e) {
			Log.i("Corona", "ERROR: beacon report not made: " + e);
			return;
		}
		// A thread of its own keeps the network call off the caller's thread, which Android
		// forbids on the main thread. RunMain waits for threads by this name.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(beaconUrl).openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(report.getBytes(StandardCharsets.UTF_8));
					}
					// Any other code is only logged, 204 included.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Log.i("Corona", "ERROR: beacon answered " + connection.getResponseCode());
					}
					connection.disconnect();
				} catch (Exception e) {
					// This also catches a malformed URL, which shows here and not in the caller.
					Log.i("Corona", "ERROR: beacon report not sent: " + e);
				}
			}
		}, "CoronaBeacon").start();
	}
}
