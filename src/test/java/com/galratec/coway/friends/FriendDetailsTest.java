/*
 * Checks that the rows of the friends list and of the system-message requests show an account's
 * card: name, sex icon, signature and photo. The photos and signatures are set on the server with
 * TestSupport.post. Each photo is built as a PNG with AWT and sent in Base64, and its pixel width
 * identifies which photo a row shows. NATIVE graphics mode makes Robolectric work with real bitmap
 * pixels, so the greyed photo of an offline friend can be checked pixel by pixel. The second test
 * uploads bytes that are not an image, expects the search row to keep the unknown drawable, and
 * finds the friend by the email as typed.
 */
package com.galratec.coway.friends;

import static com.galratec.coway.TestSupport.otherClient;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.TestSupport;
import com.galratec.coway.R;
import com.galratec.coway.friends.Friends.Account;
import com.galratec.coway.ui.friends.FreindsView;
import com.galratec.coway.ui.friends.FriendPageView;
import com.galratec.coway.ui.friends.SysMsgActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The friend cards (getAMyFriendInfo) behind the friends list and the requests: name, sex, signature, photo (grey while offline). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, for the grey photo
public class FriendDetailsTest {

	@Rule
	public final Friends.Session session = new Friends.Session();

	/** A photo as the app uploads one: PNG bytes in Base64. */
	private static String photo(int size, int rgb) throws Exception {
		// Every pixel of the size-by-size image gets one RGB colour; photo(12, 0xCC3366) gives a
		// 12-pixel square of that colour.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Base64.DEFAULT breaks the encoded text into lines.
		return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
	}

	private static int width(ImageView icon) {
		// The photo is set as the icon's background, not its image drawable; its width tells the
		// 12-pixel and 14-pixel uploads apart.
		return ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth();
	}

	@Test
	public void friendsAndRequestsShowTheNameSexSignatureAndPhotoOfTheirCards() throws Exception {
		Account a = Friends.register("da", "阿未", 0), b = Friends.register("db", "阿申", 1), c = Friends.register("dc", "阿酉", 0);
		// b gets a photo and a signature, and c only a photo of another size, so each row shows
		// whose card it read.
		post("changePhoto", new JSONObject().put("email", b.email).put("photoByteArrayStr", photo(12, 0xCC3366)));
		post("changeSignature", new JSONObject().put("email", b.email).put("signature", "早出晚归"));
		post("changePhoto", new JSONObject().put("email", c.email).put("photoByteArrayStr", photo(14, 0x3366CC)));
		Friends.befriend(a, b);

		CowayActivity main = Friends.enter(a);
		ExpandableListView list = ((FriendPageView) main.findViewById(R.id.friends)).getFriendsView().mListView;
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		list.expandGroup(0);
		// A fresh child view with null convertView, so the checks do not depend on the rows drawn
		// on screen.
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals(b.name, ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("早出晚归", ((TextView) row.findViewById(R.id.signature)).getText().toString());
		// b was registered with 1 as the last argument, and its row shows the ic_user_famale2
		// drawable.
		assertEquals(R.drawable.ic_user_famale2, shadowOf(((ImageView) row.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());
		assertEquals(12, width((ImageView) row.findViewById(R.id.icon)));
		// the friend is offline: the photo is shown in grey
		int pixel = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getBackground()).getBitmap().getPixel(5, 5);
		// Equal red, green and blue channels mean grey, and a non-zero red rules out black, so the
		// 0xCC3366 upload was shown without its colour rather than blanked.
		assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel) && Color.red(pixel) > 0);

		// the friend's card is read again when the roster entry changes (here from the user's other client)
		post("changeSignature", new JSONObject().put("email", b.email).put("signature", "出差一周"));
		XMPPConnection elsewhere = otherClient(a.email);
		try {
			// Renaming b in a's roster from a's second client pushes a roster change to the app's
			// connection.
			elsewhere.getRoster().getEntry(b.jid()).setName("申");
			waitFor(() -> "出差一周".equals(((TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list)
					.findViewById(R.id.signature)).getText().toString()));
			// a request brings the asker's card into the system messages
			XMPPConnection asker = otherClient(c.email);
			Friends.send(asker, Presence.Type.subscribe, a.jid());
			// The asker's pending entry must exist before the asker disconnects, so the request
			// has reached the server.
			waitFor(() -> asker.getRoster().getEntry(a.jid()) != null);
			TestSupport.disconnect(asker);
		} finally {
			TestSupport.disconnect(elsewhere);
		}
		// The request has to be stored before the system messages screen reads it.
		waitFor(() -> main.baseHelper.queryAllAddFriends().getCount() == 1);
		SysMsgActivity sysmsg = Friends.open(SysMsgActivity.class,
				new android.content.Intent(main, SysMsgActivity.class).putExtra("email", a.email));
		ListView requests = (ListView) sysmsg.findViewById(R.id.sysmsg_list);
		View request = requests.getAdapter().getView(0, null, requests);
		assertEquals(c.name, ((TextView) request.findViewById(R.id.name)).getText().toString());
		// Width 14 shows that the request row carries the asker's uploaded photo.
		assertEquals(14, width((ImageView) request.findViewById(R.id.icon)));
	}

	@Test
	public void aFriendIsFoundByTheEmailAsTypedAndAPhotoThatIsNoPictureLeavesTheUnknownOne() throws Exception {
		Account a = Friends.register("de", "阿戌", 0), b = Friends.register("df", "阿亥", 1);
		// The Base64 text decodes to plain text bytes, not to a picture.
		post("changePhoto", new JSONObject().put("email", b.email).put("photoByteArrayStr", Base64.encodeToString("no picture".getBytes(), Base64.DEFAULT)));
		Friends.befriend(a, b);

		CowayActivity main = Friends.enter(a);
		FreindsView friends = ((FriendPageView) main.findViewById(R.id.friends)).getFriendsView();
		waitFor(() -> friends.mListView.getExpandableListAdapter().getChildrenCount(0) == 1);
		View row = friends.mListView.getExpandableListAdapter().getChildView(0, 0, true, null, friends.mListView);
		assertEquals(b.name, ((TextView) row.findViewById(R.id.name)).getText().toString());
		((EditText) friends.findViewById(R.id.search_edit)).setText(b.email.replace("$", "@"));
		ListView found = (ListView) friends.findViewById(R.id.search_list);
		assertEquals(1, found.getAdapter().getCount());
		View hit = found.getAdapter().getView(0, null, found);
		// The undecodable photo leaves the row's background on the unknown drawable.
		assertEquals(R.drawable.unknown, shadowOf(((ImageView) hit.findViewById(R.id.icon)).getBackground()).getCreatedFromResId());
	}
}
