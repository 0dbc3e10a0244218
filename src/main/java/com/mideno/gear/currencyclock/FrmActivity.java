package com.mideno.gear.currencyclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The settings form. It shows and saves, in MyPrefsFile, every setting that the info page, the
 * service and the watch face read, under their keys and with their defaults. A field that must hold
 * a number but does not, or an empty currency code, is marked and nothing is saved.
 */
public class FrmActivity extends Activity {
//========================================================================================================
	// Codes and thresholds are kept as text. The first four are currency codes, the rest numbers.
	static final String[] TEXT_KEYS = {"c1", "c2", "c3", "pc", "c1r", "c2r", "c3r"};
	/**
	 * Index i here and in textIds belongs to TEXT_KEYS[i], so the three arrays must keep the same
	 * order and length.
	 */
	static final String[] TEXT_DEFAULTS = {"BTC", "BTC", "BTC", "USD", "0.1", "0.1", "0.1"};
	final int[] textIds = {R.id.c1, R.id.c2, R.id.c3, R.id.pc, R.id.c1r, R.id.c2r, R.id.c3r};
	/**
	 * Fields 0 to 3 (c1, c2, c3, pc) must not be empty. From index 4 on (c1r, c2r, c3r) they must
	 * parse as a double.
	 */
	static final int FIRST_THRESHOLD = 4;
	// Watch face settings are ints, all 0 by default. The last two are colours, typed as hex digits.
	static final String[] INT_KEYS = {"frames", "hands", "dates", "digis", "format", "secs", "secds", "colors", "colors2"};
	/**
	 * Must match INT_KEYS index for index.
	 */
	final int[] intIds = {R.id.frames, R.id.hands, R.id.dates, R.id.digis, R.id.format, R.id.secs, R.id.secds, R.id.colors, R.id.colors2};
	/**
	 * Indexes 7 and 8, colors and colors2, are shown and read in hex, and the rest in decimal.
	 */
	static final int FIRST_COLOR = 7;
	// Notify on changes (1 by default) and scroll them on the watch (0), kept as 1 or 0.
	static final String[] SWITCH_KEYS = {"ntf", "ntfs"};
	static final int[] SWITCH_DEFAULTS = {1, 0};
	final int[] switchIds = {R.id.ntf, R.id.ntfs};
//========================================================================================================
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_frm);
	SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
	for (int i = 0; i < TEXT_KEYS.length; i++) {
		((EditText) findViewById(textIds[i])).setText(prefs.getString(TEXT_KEYS[i], TEXT_DEFAULTS[i]));
	}
	// A colour of 0xff8000 shows as "ff8000", with no 0x and no leading zeros. 0xffffffff, stored
	// as -1, shows as "ffffffff".
	for (int i = 0; i < INT_KEYS.length; i++) {
		int value = prefs.getInt(INT_KEYS[i], 0);
		((EditText) findViewById(intIds[i])).setText(i >= FIRST_COLOR ? Integer.toHexString(value) : String.valueOf(value));
	}
	for (int i = 0; i < SWITCH_KEYS.length; i++) {
		((CheckBox) findViewById(switchIds[i])).setChecked(prefs.getInt(SWITCH_KEYS[i], SWITCH_DEFAULTS[i]) == 1);
	}
	((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
		save();
		}
	});
}
//========================================================================================================
// Saves every field, or nothing when one of them is refused.
//----------------------------------------------------------------------------------------------------
public void save() {
	// Puts go to this editor only. Nothing reaches the file unless apply() runs at the end.
	SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE).edit();
	boolean valid = true;
	for (int i = 0; i < TEXT_KEYS.length; i++) {
		EditText field = (EditText) findViewById(textIds[i]);
		String value = field.getText().toString().trim();
		try {
			// An empty threshold falls through to parseDouble and gets "Enter a number". Codes are
			// only checked for being empty, and all values are stored trimmed.
			if (value.isEmpty() && i < FIRST_THRESHOLD) {
				field.setError("Enter a currency code");
				valid = false;
			} else if (i >= FIRST_THRESHOLD) {
				Double.parseDouble(value);
			}
			// This runs for a refused code too. Only valid keeps it from being written.
			editor.putString(TEXT_KEYS[i], value);
		} catch (NumberFormatException e) {
			field.setError("Enter a number");
			valid = false;
		}
	}
	for (int i = 0; i < INT_KEYS.length; i++) {
		EditText field = (EditText) findViewById(intIds[i]);
		String value = field.getText().toString().trim();
		try {
			// parseUnsignedInt takes up to eight hex digits, so "ffffffff" is kept as -1. Nine
			// digits or an empty field throw, and an empty decimal field throws too.
			editor.putInt(INT_KEYS[i], i >= FIRST_COLOR ? Integer.parseUnsignedInt(value, 16) : Integer.parseInt(value));
		} catch (NumberFormatException e) {
			field.setError(i >= FIRST_COLOR ? "Enter hex digits" : "Enter a number");
			valid = false;
		}
	}
	for (int i = 0; i < SWITCH_KEYS.length; i++) {
		editor.putInt(SWITCH_KEYS[i], ((CheckBox) findViewById(switchIds[i])).isChecked() ? 1 : 0);
	}
	// All or nothing: one refused field drops every put made above.
	if (valid) {
		editor.apply();
		Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
	}
}
//========================================================================================================
}
//========================================================================================================
