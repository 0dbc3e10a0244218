/*
 * Checks the settings form against the shared settings file. A fresh form must show the defaults,
 * and Save must write each typed value under its key with the right type. A new form must read the
 * saved values back, and bad input must mark its field and write nothing. Each test builds the
 * activity through setup and works on its views directly.
 */
package com.mideno.gear.currencyclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrmActivityTest {
	/**
	 * This is the file the form reads and writes. Robolectric gives each test a fresh application,
	 * so it starts empty, which the final emptiness check relies on.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

	private static EditText field(FrmActivity form, int id) {
		return (EditText) form.findViewById(id);
	}

	@Test
	public void showsTheDefaultsAndSavesEverySetting() {
		// Nothing is stored yet, so every field must show the default that FrmActivity reads with.
		FrmActivity form = Robolectric.buildActivity(FrmActivity.class).setup().get();
		assertEquals("BTC", field(form, R.id.c1).getText().toString());
		assertEquals("USD", field(form, R.id.pc).getText().toString());
		assertEquals("0.1", field(form, R.id.c3r).getText().toString());
		assertEquals("0", field(form, R.id.secds).getText().toString());
		assertTrue(((CheckBox) form.findViewById(R.id.ntf)).isChecked());
		assertFalse(((CheckBox) form.findViewById(R.id.ntfs)).isChecked());

		field(form, R.id.c2).setText("ETH");
		field(form, R.id.pc).setText("EUR");
		field(form, R.id.c2r).setText("2.5");
		field(form, R.id.hands).setText("3");
		field(form, R.id.colors).setText("ff8000");
		// "ffffffff" is above Integer.MAX_VALUE, but parsed as unsigned hex it is stored as the
		// int 0xffffffff, which is -1. Its read below therefore uses 0 as the default, since -1
		// could not tell a missing key from the saved value.
		field(form, R.id.colors2).setText("ffffffff");
		((CheckBox) form.findViewById(R.id.ntf)).setChecked(false);
		((CheckBox) form.findViewById(R.id.ntfs)).setChecked(true);
		// performClick runs the Save listener on this thread, and apply updates the in-memory
		// settings at once, so the reads below already see the new values.
		form.findViewById(R.id.save).performClick();

		assertEquals("ETH", prefs.getString("c2", null));
		assertEquals("EUR", prefs.getString("pc", null));
		assertEquals("2.5", prefs.getString("c2r", null));
		assertEquals(3, prefs.getInt("hands", -1));
		assertEquals(0xff8000, prefs.getInt("colors", -1));
		assertEquals(0xffffffff, prefs.getInt("colors2", 0));
		assertEquals(0, prefs.getInt("ntf", -1));
		assertEquals(1, prefs.getInt("ntfs", -1));

		// A second form reads the saved values back. Integer.toHexString gives lower case without
		// leading zeros, so "ff8000" comes back unchanged.
		form = Robolectric.buildActivity(FrmActivity.class).setup().get();
		assertEquals("ff8000", field(form, R.id.colors).getText().toString());
		assertFalse(((CheckBox) form.findViewById(R.id.ntf)).isChecked());
	}

	@Test
	public void refusesBadFieldsAndSavesNothing() {
		FrmActivity form = Robolectric.buildActivity(FrmActivity.class).setup().get();
		// Each of the four bad fields takes a different path: a blank code trims to empty, "abc"
		// is no double, Integer.parseInt rejects "", and "red" is no hex.
		field(form, R.id.c3).setText(" ");
		field(form, R.id.c1r).setText("abc");
		field(form, R.id.digis).setText("");
		field(form, R.id.colors).setText("red");
		form.findViewById(R.id.save).performClick();

		assertEquals("Enter a currency code", field(form, R.id.c3).getError().toString());
		assertEquals("Enter a number", field(form, R.id.c1r).getError().toString());
		assertEquals("Enter a number", field(form, R.id.digis).getError().toString());
		assertEquals("Enter hex digits", field(form, R.id.colors).getError().toString());
		// save checks every field before deciding and then skips apply, so no key is written, not
		// even the checkboxes it always puts.
		assertTrue(prefs.getAll().isEmpty());
	}
}
