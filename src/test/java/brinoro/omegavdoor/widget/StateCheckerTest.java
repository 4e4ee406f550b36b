package brinoro.omegavdoor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateCheckerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherOpensWithItsLayoutAndMenu() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StateChecker.class.getName(), launch.getComponent().getClassName());

		StateChecker activity = Robolectric.buildActivity(StateChecker.class, launch).setup().get();

		assertEquals("Checking the door…", ((TextView) activity.findViewById(R.id.tv_doorState)).getText().toString());
		assertTrue(activity.notifySetItem.isVisible());
		assertFalse(activity.notifyClearItem.isVisible());
	}
}
