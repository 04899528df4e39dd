/*
 * Checks the trial and registration flow. registration() waits for the dialog whose positive
 * button reads Register. A fresh install shows seven days left. A licence file written by hand
 * with a past expiry brings the ended-trial dialog, its shop link, a key dialog that refuses the
 * key, and closing by cancel. The last test checks that MSDictSerialNumber keeps product records
 * across instances.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.fenlerel.msdict.registration.MSDictSerialNumber;
import com.fenlerel.registration.KeyDialog;
import com.fenlerel.registration.MSSNKeyFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrialTest extends AppTestSupport {

	/**
	 * The wait needs the Register button, so any other AlertDialog the list shows is not taken for
	 * the registration dialog. getButton is checked for null before its text is read.
	 */
	static AlertDialog registration() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& "Register".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aFreshInstallHasSevenTrialDays() throws Exception {
		wordList(EN_DE);
		AlertDialog dialog = registration();
		assertTrue(DictionaryMenusTest.dialogText(dialog).contains("Trial version: 7 days left."));
		assertEquals("Continue trial", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void anExpiredTrialAsksForAKeyAndRefusesIt() throws Exception {
		// the licence store's own file: version, count, then product, site, registered, expiry
		try (DataOutputStream store = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(".reginfo", 0))) {
			store.writeInt(2);
			store.writeInt(1);
			store.writeInt(7);
			store.writeInt(1);
			store.writeBoolean(false);
			// The expiry is one second in the past, so the trial counts as ended.
			store.writeLong(System.currentTimeMillis() - 1000);
			store.writeBoolean(false);
		}
		ListActivity list = wordList(EN_DE);
		AlertDialog dialog = registration();
		assertTrue(DictionaryMenusTest.dialogText(dialog).contains("The trial period has ended."));
		assertEquals("no way to go on with the trial", "", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The shop page that the neutral button opens carries product 7, the same product written
		// to the store above.
		assertTrue(shadowOf(list).getNextStartedActivity().getData().toString().startsWith("http://shop.example/getproductname.asp?PID=7"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		KeyDialog keys = (KeyDialog) ShadowDialog.getLatestDialog();
		EditText key = (EditText) Start.find(keys.getWindow().getDecorView(), EditText.class);
		key.setText("1234-5678-9ABC");
		((Button) Start.findText(keys.getWindow().getDecorView(), "OK")).performClick();
		assertEquals(list.getString(R.string.invalid_key), ShadowToast.getTextOfLatestToast());
		// A refused key only shows the invalid-key toast; the key dialog stays open for another
		// try.
		assertTrue(keys.isShowing());

		keys.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = registration();
		again.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the key dialog brings the registration dialog back, and cancelling that
		// finishes the list.
		assertTrue("cancelling closes the screen", list.isFinishing());
	}

	@Test
	public void theOlderRegistrationStoreRecordsProductsAndRefusesKeys() {
		MSDictSerialNumber store = new MSDictSerialNumber(RuntimeEnvironment.getApplication());
		store.AddProductInfo((short) 7, (short) 1, (short) 1);
		store.AddExpiredProductInfo((short) 9, (short) 2, (short) 1);
		assertFalse(store.AddKey(MSSNKeyFunctions.GetKey("1234-5678-9ABC")));

		// A second instance reads what the first one stored, so the checks below prove the records
		// were persisted.
		MSDictSerialNumber reloaded = new MSDictSerialNumber(RuntimeEnvironment.getApplication());
		assertEquals(0, reloaded.GetProductExpiredDays((short) 7, (short) 1, (short) 1));
		assertEquals(-1, reloaded.GetProductExpiredDays((short) 9, (short) 2, (short) 1));
		// The refused key left product 7 unregistered for any version.
		assertFalse(reloaded.IsRegistered((short) 7, (short) 1, MSDictSerialNumber.any_version));
	}
}
