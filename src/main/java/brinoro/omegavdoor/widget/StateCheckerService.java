/*
 * IntentService that fetches one door's state over HTTP on its worker thread and broadcasts the
 * outcome. onHandleIntent checks connectivity, chooses the server index and broadcasts
 * FETCH_INITIATED. fetchDoor then opens the URL, and parseStream reads up to 40 characters of the
 * response into resultCode. FETCH_COMPLETE carries that code with timeMinutes, the scheduled flag
 * and the door index. The static fetching flag lets the activity skip starting a second check
 * while one runs.
 */
package brinoro.omegavdoor.widget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StateCheckerService extends IntentService {

	public static final DoorEntry OMEGA_SERVER = new DoorEntry("http://door.example/api/dooropen.php", "Doorhouse");
	public static final DoorEntry TEST_SERVER = new DoorEntry("http://test.door.example/api/dooropen.php", "Doorhouse test");

	/**
	 * Only the first entry is listed, so index 0 is the only door that can be fetched.
	 */
	public static final DoorEntry[] servers = {OMEGA_SERVER};

	private static boolean fetching = false;
	private int resultCode;
	private static boolean scheduled = false; // indicates if the check was started as a scheduled one
	private int timeHours = 0;
	private int timeMinutes = 0;
	private int doorSelected = 0;
	private int timeoutMillis = 5000;
	String lastResponse;
	int counter = 0;

	public StateCheckerService() {
		super("StateCheckerService");
	}

	private void broadcastResult(final String intentString, final int resultint) {
		final Intent fetchIntent = new Intent();
		fetchIntent.setAction(intentString)
				.putExtra("status", resultint)
				.putExtra("time", timeMinutes)
				.putExtra("is_scheduled", scheduled)
				.putExtra("door_selected", doorSelected);
		sendBroadcast(fetchIntent);
		Log.i("debug", "Processing completed, result intent broadcasted result:" + Integer.toString(resultint));
	}

	public static boolean isFetching() {
		return fetching;
	}

	// check connection status
	private boolean checkConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean isAvailable = false;
		Log.i("debug", "Service checkConnection called");
		if (networkInfo != null && networkInfo.isConnected()) {
			isAvailable = true;
		}
		return isAvailable;
	}

	// reads the stream to string
	public String readText(InputStream stream, int len) throws IOException {
		Reader reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[len];
		int read = 0, count;
		while (read < len && (count = reader.read(buffer, read, len - read)) != -1)
			read += count;

		return new String(buffer);

	}

	// get data from API and extract the door state parameters
	public void fetchDoor(int doorNo) throws IOException {
		Log.i("debug", "Service getData called");
		URL url = new URL(servers[doorNo].url);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// Only the connect phase has a timeout; reading uses the connection's default.
		connection.setConnectTimeout(timeoutMillis);

		try {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			parseStream(in);
		} finally {
			connection.disconnect();
		}
	}

	public void parseStream(InputStream in) throws IOException {

		try {

			// The parser indexes into this fixed 40-character window: position 9 holds the state
			// digit, and the minutes start at index 20.
			lastResponse = readText(in, 40);

		} catch (UnsupportedEncodingException uee) {
			resultCode = 10;
		}

		if (lastResponse != null) {
			try {
				if (lastResponse.charAt(9) == '1') {
					// Minutes run from index 20 up to the last '}'. Non-digits there, or no '}'
					// after index 20, raise an exception that becomes code 14 below.
					timeMinutes = Integer.parseInt(lastResponse.substring(20, (lastResponse.lastIndexOf("}"))));
					timeHours = timeMinutes / 60;
					// Counts as "a while" only when whole hours exceed 1: 119 minutes gives
					// timeHours 1 and code 2, while 120 gives 2 and code 1.
					if (timeHours > 1) {
						resultCode = 1; // open for a while
					} else {
						resultCode = 2; // opened just now
					}
				} else if (lastResponse.charAt(9) == '0') {
					timeMinutes = Integer.parseInt(lastResponse.substring(20, (lastResponse.lastIndexOf("}"))));
					timeHours = timeMinutes / 60;
					if (timeHours > 1) {
						resultCode = 3; // closed for a while
					} else {
						resultCode = 4; // closed just now
					}
				} else {
					resultCode = 13; // parsing unsuccessful, API returns unknown state
				}
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				resultCode = 14; // parsing unsuccessful, API response badly formatted
			}
		} else {
			resultCode = 13; // parsing unsuccessful, String is NULL
		}

		Log.i("debug", "Service finished reading stream, result:" + Integer.toString(resultCode));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fetching = true;
		scheduled = intent.getBooleanExtra("is_scheduled", false);
		Log.i("debug", "Service started successfully - OnHandleIntent called");

		if (checkConnection()) {
			if (intent.hasExtra("door_selected")) {
				doorSelected = intent.getIntExtra("door_selected", 0);
				// Out-of-range indices fall back to 0; with a single server every requested index
				// ends up as 0.
				if(doorSelected >= servers.length || doorSelected <= 0){
					doorSelected = 0;
				}
			}
			broadcastResult("omegavdoor.FETCH_INITIATED", 0);
			try {

				fetchDoor(doorSelected);

			} catch (IOException ioe) {

				// HttpURLConnection throws FileNotFoundException from getInputStream for error
				// statuses such as 404, so this case gets the bad-response code rather than the
				// connection-failed code.
				if (ioe instanceof FileNotFoundException){
					resultCode = 14; // API call returned 404 error
				}
				else{
					resultCode = 11; // can check connection availibility, but no internet connection -> connection failed
				}
				Log.e("debug", ioe.toString());

			} finally {
				// Sent from finally so the activity gets a completion broadcast on both the
				// success path and the IOException path.
				broadcastResult("omegavdoor.FETCH_COMPLETE", resultCode);

			}

		} else {
			broadcastResult("omegavdoor.FETCH_COMPLETE", 12); // no connection / can not check connection availibility
		}
		// Reset so that the activity's next startCheck can launch the service again.
		fetching = false;
	}

}
