package privarel.musicplayerforpad;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * The host enables every compatibility change whatever the app's target; a device keeps this
 * one (preference listeners told of clear() with a null key) for apps that target R or later.
 */
@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class PreRCompatibility extends ShadowCompatibility {
	/**
	 * Id of the change the class comment describes; any other id gets the host's usual answer.
	 */
	private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

	@Implementation
	protected static boolean isChangeEnabled(long changeId) {
		// The change is on only when the app's target is R or later, as on a device.
		if (changeId == CALLBACK_ON_CLEAR_CHANGE) return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
		return ShadowCompatibility.isChangeEnabled(changeId);
	}
}
