package brinoro.omegavdoor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands a service result to StateChecker; the elapsed time is set before handleFetchResult so it
 * can use it.
 */
public class StateCheckerReceiver extends BroadcastReceiver {

	final StateChecker checker;
	public StateCheckerReceiver(StateChecker checker) {
		this.checker = checker;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int result = intent.getIntExtra("status", 0);
		// Missing extras default to 0 for both the status and the time.
		int time = intent.getIntExtra("time",0);
		
		// so that we can display the correct time elapsed
		checker.notificationMinutes = time;
		
		Log.i("debug", "Result returned from service: " + result);

		checker.handleFetchResult(result);
	}

}
