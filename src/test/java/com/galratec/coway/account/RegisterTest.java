/*
 * Registers new accounts through the two-step Register screen opened from the login screen,
 * against a live backend. The main test completes step one, gives a photo through the camera and
 * crop screens, fills step two and submits. It then checks the stored data with the userBasicInfor
 * call and logs in as the new user on the original login screen. Two more tests cover a register
 * reply that cannot be read and step one's refusals of unequal passwords and a taken address.
 */
package com.galratec.coway.account;

import static com.galratec.coway.TestSupport.PASSWORD;
import static com.galratec.coway.TestSupport.launch;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.waitFor;
import static com.galratec.coway.account.LoginTest.logIn;
import static com.galratec.coway.account.LoginTest.waitUntilStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.StandIns;
import com.galratec.coway.ui.crop.CropImageActivity;
import com.galratec.coway.ui.loginRegister.Register;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register's two steps from the login screen, then the new account logs in; and the refusals of step one. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Runs once before any test of the class, so what StandIns.start() sets up is shared by every
	 * test below.
	 */
	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.start();
	}

	/**
	 * Ends any XMPP session a test opened, so the next test can log in again.
	 */
	@After
	public void logOut() {
		LoginTest.endSession();
	}

	private static Register openRegister(Activity login) {
		login.findViewById(R.id.login_btn_register).performClick();
		// The register button starts Register from the login screen; started builds the activity
		// from the intent that was started.
		return started(login, Register.class).get();
	}

	private static void stepOne(Register register, String email, String password, String again) {
		((EditText) register.findViewById(R.id.et_email_address)).setText(email);
		((EditText) register.findViewById(R.id.et_password)).setText(password);
		((EditText) register.findViewById(R.id.et_re_password)).setText(again);
		// Next runs step one's checks, which decide whether step two is shown.
		register.findViewById(R.id.btn_next).performClick();
	}

	/** The avatar as a user gives it: camera, then the crop screen's save. */
	private static void takePhoto(Register register) throws Exception {
		register.findViewById(R.id.iv_photo).performClick();
		// Item 1 of the photo dialog is the camera, as the ACTION_IMAGE_CAPTURE check below
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(register).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told to write to the file named by EXTRA_OUTPUT, so the test writes the
		// picture there itself.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// The JPEG must be on disk before the result arrives, because Register goes on to open it
		// for cropping.
		try (FileOutputStream out = new FileOutputStream(shot)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A RESULT_OK for the camera request makes Register start the crop screen for a result.
		shadowOf(register).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(register).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.save).performClick();
		// The crop screen's own result code and intent are handed back to Register, as the system
		// would on return.
		shadowOf(register).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
				shadowOf(cropper).getResultIntent());
	}

	@Test
	public void registerInTwoStepsWithAPhotoThenLogIn() throws Exception {
		String node = newEmail("reg");
		String email = node.replace("$", "@");
		Activity login = launch();
		Register register = openRegister(login);
		// Only step one is visible at first; a passing next hides it and shows step two.
		assertEquals(View.VISIBLE, register.findViewById(R.id.ll_setup_one).getVisibility());
		stepOne(register, email, PASSWORD, PASSWORD);
		assertEquals(View.GONE, register.findViewById(R.id.ll_setup_one).getVisibility());
		assertEquals(View.VISIBLE, register.findViewById(R.id.ll_setup_two).getVisibility());

		takePhoto(register);
		((EditText) register.findViewById(R.id.et_username)).setText("注册者");
		((EditText) register.findViewById(R.id.et_phone_num)).setText("13912345678");
		((EditText) register.findViewById(R.id.et_id_card_num)).setText("11010119900101123X");
		// The woman button is stored by the backend as sex "1", as checked below.
		register.findViewById(R.id.rb_woman).performClick();
		register.findViewById(R.id.btn_register).performClick();
		// Register closes itself once the backend accepts the account, and the success toast is
		// shown.
		waitFor(register::isFinishing);
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());

		// the backend keeps what was given, the photo among it
		JSONObject basic = new JSONObject(post("userBasicInfor", new JSONObject().put("email", node)));
		assertEquals("注册者", basic.getString("username"));
		assertEquals("1", basic.getString("sex"));
		// A non-empty photoByteArrayStr shows the cropped photo was sent along with the rest.
		assertNotEquals("", basic.getString("photoByteArrayStr"));

		// and the XMPP account lets the new user in
		logIn(login, email, PASSWORD, false);
		assertEquals(node, waitUntilStarted(login, PrepareDateActivity.class).getStringExtra("email"));
	}

	@Test
	public void anUnreadableReplyToRegisteringSaysItFailed() throws Exception {
		Register register = openRegister(launch());
		// Step one still runs against the real backend, before the scripted servers below open.
		stepOne(register, newEmail("unread").replace("$", "@"), PASSWORD, PASSWORD);
		((EditText) register.findViewById(R.id.et_username)).setText("注册者");
		((EditText) register.findViewById(R.id.et_phone_num)).setText("13912345678");
		((EditText) register.findViewById(R.id.et_id_card_num)).setText("11010119900101123X");
		// While the register button is pressed, presence lookups get an error reply and the second
		// server answers every servlet request with an empty JSON object, which the screen must
		// report as register_fail.
		try (ScriptedBackend presence = new ScriptedBackend(9090, "/plugins/presence/", path -> "<presence type=\"error\"/>");
				ScriptedBackend unreadable = new ScriptedBackend(servlet -> "{}")) {
			register.findViewById(R.id.btn_register).performClick();
			waitFor(() -> register.getString(R.string.register_fail).equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void stepOneRefusesPasswordsThatDifferAndATakenEmail() throws Exception {
		Register register = openRegister(launch());
		String email = newEmail("taken").replace("$", "@");
		// Unequal passwords are refused with err_pwd, and step one stays on screen.
		stepOne(register, email, PASSWORD, PASSWORD + "9");
		assertEquals(register.getString(R.string.err_pwd), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, register.findViewById(R.id.ll_setup_one).getVisibility());

		// The address is registered through the backend between the two attempts, so the same step
		// one now finds it taken.
		register(email, "先来者", 0, "13800000000");
		stepOne(register, email, PASSWORD, PASSWORD);
		assertEquals(register.getString(R.string.account_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, register.findViewById(R.id.ll_setup_one).getVisibility());
		// Neither refusal may close the screen or start another one.
		assertFalse(register.isFinishing());
		assertNull(shadowOf(register).getNextStartedActivity());
	}
}
