/*
 * Checks that login and register's first step report unreachable servers. Because the host is
 * fixed when MainApplication loads, the test first runs in the normal JVM and only launches a
 * child JVM with coway.host set to NOWHERE. It then passes or fails on that child's exit code.
 * Inside the child, SERVER_HOST equals NOWHERE, so the same method takes the second branch and
 * drives both screens.
 */
package com.galratec.coway.account;

import static com.galratec.coway.TestSupport.PASSWORD;
import static com.galratec.coway.TestSupport.launch;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ui.loginRegister.Register;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The servers out of reach: login says so (conn_server_fail), and so does register's first step. The app reads its
 * host (MainApplication.SERVER_HOST, from coway.host) once per JVM, so on the tests' host this test runs itself again
 * in a JVM whose coway.host is a loopback address where nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
	/**
	 * A loopback address on which nothing listens, so every connection attempt fails at once.
	 */
	private static final String NOWHERE = "127.0.0.254";

	@Test
	public void unreachableServersAreReported() throws Exception {
		// Only the child JVM has this host, so the outer run spawns it and returns while the child
		// runs the checks.
		if (!NOWHERE.equals(MainApplication.SERVER_HOST)) {
			File log = new File("target/server-down.log");
			// The child uses the same java and classpath; JUnitCore runs just this class, and
			// robolectric.usePreinstrumentedJars is set to false.
			Process jvm = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "-Dcoway.host=" + NOWHERE,
					"-Drobolectric.usePreinstrumentedJars=false", "org.junit.runner.JUnitCore", getClass().getName())
					.redirectErrorStream(true).redirectOutput(log).start();
			// JUnitCore exits with 0 only when every test passed; the merged output of the child
			// is the failure message.
			assertEquals(Files.readString(log.toPath()), 0, jvm.waitFor());
			return;
		}
		Activity login = launch();
		LoginTest.logIn(login, "someone@example.com", PASSWORD, false);
		String unreachable = login.getString(R.string.conn_server_fail);
		// The login screen's wording for this case is conn_server_fail, shown both as a toast and
		// in the information line.
		waitFor(() -> unreachable.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(unreachable, ((TextView) login.findViewById(R.id.login_tv_information)).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());

		login.findViewById(R.id.login_btn_register).performClick();
		// The started intent is popped and built here, since nothing else builds the Register
		// screen.
		Intent intent = shadowOf(login).getNextStartedActivity();
		Register register = Robolectric.buildActivity(Register.class, intent).setup().get();
		((EditText) register.findViewById(R.id.et_email_address)).setText("someone@example.com");
		((EditText) register.findViewById(R.id.et_password)).setText(PASSWORD);
		((EditText) register.findViewById(R.id.et_re_password)).setText(PASSWORD);
		register.findViewById(R.id.btn_next).performClick();
		// Register's first step uses its own message, connect_failed, and stays on step one.
		assertEquals(register.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, register.findViewById(R.id.ll_setup_one).getVisibility());
	}
}
