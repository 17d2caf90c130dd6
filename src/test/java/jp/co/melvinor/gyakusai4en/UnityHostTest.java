package jp.co.melvinor.gyakusai4en;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Starts the game's activity, as Unity does, and reads what the plugins send to Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest {
	protected MainActivity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Does the host's part: the Play Store service bound for this action is the given one. */
	protected void bind(String action, IBinder service) {
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setPackage("com.android.vending"), new ComponentName("com.android.vending", action), service);
	}

	/** Does the store screen's part: sends the buy intent and hands its reply back to the activity. */
	protected void storeScreenReplies() {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
				shadowOf(activity).getNextStartedActivity());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last message that reached Unity, as "gameObject.method(message)". */
	protected static String sent() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}
}
