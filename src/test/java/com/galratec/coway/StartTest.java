/*
 * Robolectric tests of the screen reached through the launcher intent. It must be the login
 * activity under MainApplication, with its form visible and titled. An empty password must be
 * refused on the device, shown both as a toast and in the information label, with no screen opened
 * and no server involved.
 */
package com.galratec.coway;

import static com.galratec.coway.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.galratec.coway.ui.loginRegister.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The start: the app as its host starts it, from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLoginForm() throws Exception {
		// launch resolves the launcher activity from the manifest, so this checks the manifest
		// entry as well as the class.
		Activity activity = launch();
		assertTrue(activity instanceof LoginActivity);
		assertTrue(activity.getApplication() instanceof MainApplication);
		assertTrue(activity.findViewById(R.id.login_et_username).isShown());
		assertTrue(activity.findViewById(R.id.login_et_password).isShown());
		assertTrue(activity.findViewById(R.id.login_btn_login).isShown());
		// The title is compared with the resource string, so the check holds in any locale.
		assertEquals(activity.getString(R.string.login_title),
				((TextView) activity.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void loginWithEmptyPasswordIsRefusedByTheClient() throws Exception {
		// No servers are started here, so the refusal must come before any network call.
		Activity activity = launch();
		((EditText) activity.findViewById(R.id.login_et_username)).setText("a@b.com");
		((EditText) activity.findViewById(R.id.login_et_password)).setText("");
		activity.findViewById(R.id.login_btn_login).performClick();
		String refused = activity.getString(R.string.null_pwd_email);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		// The same refusal text must also appear inline, not only in the toast.
		assertEquals(refused, ((TextView) activity.findViewById(R.id.login_tv_information)).getText().toString());
		// A null next-started intent means the screen did not move on.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
