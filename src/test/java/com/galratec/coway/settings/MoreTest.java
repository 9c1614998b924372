/*
 * Tests the tabbed "more" screen reached from the login screen: the about tab with its version and
 * update check, the help tab, and the safety rules tab. Every test builds the screen through
 * more(), which first swaps the SDK-sandbox feature flags for a fake with one flag off and
 * remembers the old value; the @After method puts it back. The update check answers off the main
 * thread, so the tests poll with waitFor. One test swaps server answers with a ScriptedBackend,
 * and another points the host at an address where nothing listens.
 */
package com.galratec.coway.settings;

import static com.galratec.coway.TestSupport.launch;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.StandIns;
import com.galratec.coway.ui.other.OtherActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** "More": about (version and update check), user help, safety rules; reached from the launcher's login screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * Set in more() and restored by flagsBack after each test.
	 */
	private Object flagsBefore;

	@BeforeClass
	public static void standIns() throws Exception {
		// StandIns starts once for the whole class, before any test.
		StandIns.start();
	}

	/** The more screen, opened by the login screen's safety-rule link as the launcher shows it; it opens on the about tab. */
	private OtherActivity more() throws Exception {
		// LocalActivityManager starts each tab through ActivityThread, whose SDK-sandbox check needs a system
		// context Robolectric does not have; that check is off, as for any app that is no SDK sandbox.
		flagsBefore = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		// The fake wraps the real implementation, so every flag but the one set below keeps its
		// value.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		Activity login = launch();
		// The safety-rule link on the login screen records the intent for the more screen.
		login.findViewById(R.id.user_regular).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
	}

	@After
	public void flagsBack() {
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flagsBefore);
	}

	/** The screen of the tab that is showing. */
	private static Activity tab(OtherActivity more) {
		// The current tab's activity lives inside the LocalActivityManager, not in the shadow's
		// started intents.
		return more.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void moreShowsAboutHelpAndRulesAndDownloadsANewerVersion() throws Exception {
		OtherActivity more = more();
		assertEquals(more.getString(R.string.about_pinyou), text(more, R.id.title));
		assertEquals(more.getString(R.string.ver, "1.0"), text(tab(more), R.id.tvAppver));

		// A server that serves a newer version.xml, on a loopback address of its own; it answers once the tap has
		// returned, as a slow network does, while the screen stays usable.
		CountDownLatch tapped = new CountDownLatch(1);
		// The handler blocks until the latch counts down or 10 seconds pass, then answers with
		// version code 2, newer than the installed version.
		try (ScriptedBackend newer = new ScriptedBackend(file -> {
			try {
				tapped.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "{\"versionCode\":\"2\",\"versionName\":\"1.1\",\"size\":\"1M\",\"time\":\"2013-07-01\",\"content\":\"新版本\"}";
		})) {
			tab(more).findViewById(R.id.btnCheckForUpdate).performClick();
			// The countdown comes after the click returns, which shows the click does not wait for
			// the answer.
			tapped.countDown();
			// waitFor polls until the offer dialog appears.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(more.getString(R.string.newest_version_is_avaliable), shadowOf(offer).getTitle().toString());
		// The positive button's handler runs on the main looper, so idling it starts the download
		// view.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://" + MainApplication.SERVER_HOST + ":8080/coway_server/coway.apk", download.getDataString());
		// A real request checks that the apk is served with status 200 and the package MIME type.
		HttpURLConnection apk = (HttpURLConnection) new URL(download.getDataString()).openConnection();
		assertEquals(200, apk.getResponseCode());
		assertEquals("application/vnd.android.package-archive", apk.getContentType());

		more.findViewById(R.id.tvUsehelp).performClick();
		assertEquals(more.getString(R.string.frequently_asked_questions), text(more, R.id.title));
		ArrayList<View> found = new ArrayList<View>();
		tab(more).getWindow().getDecorView().findViewsWithText(found, more.getString(R.string.userhelp_answer1),
				View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view in the help tab shows the first answer.
		assertEquals(1, found.size());

		more.findViewById(R.id.tvSaterule).performClick();
		assertEquals(more.getString(R.string.safe_rule), text(more, R.id.title));
		// The rule string is HTML, so it is compared after Html.fromHtml turns it into plain text.
		assertEquals(Html.fromHtml(more.getString(R.string.user_safe_rule)).toString(),
				text(tab(more), R.id.tvUserSafetyRule));
		// The rules tab hides its own title bar and relies on the more screen's title.
		assertEquals(View.GONE, tab(more).findViewById(R.id.common_title_bar).getVisibility());
	}

	@Test
	public void anUpdateCheckWhenTheServedVersionIsNotNewerSaysSo() throws Exception {
		OtherActivity more = more();
		// Without a ScriptedBackend the server's usual version file is not newer, so only a toast
		// follows and no dialog.
		tab(more).findViewById(R.id.btnCheckForUpdate).performClick();
		waitFor(() -> more.getString(R.string.is_newest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUpdateCheckWhenTheServerIsDownSaysTheConnectionFailed() throws Exception {
		OtherActivity more = more();
		String host = MainApplication.SERVER_HOST;
		// The host is swapped only around the click, which has to read it before returning;
		// finally restores it even if the click throws.
		MainApplication.SERVER_HOST = "127.0.0.254"; // a loopback address where nothing listens
		try {
			tab(more).findViewById(R.id.btnCheckForUpdate).performClick();
		} finally {
			MainApplication.SERVER_HOST = host;
		}
		waitFor(() -> more.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
