/*
 * Checks that the wallpaper settings screen stores valid digit entries for mold count and speed,
 * and that it rejects bad entries with an "Invalid Input" toast while keeping the old value. Each
 * entry is typed into a preference dialog through the type helper.
 */
package com.brirorio.moldwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoldPreferencesActivityTest {
    @Test
    public void storesDigitsAndRefusesLettersEmptyAndTooLargeInput() {
        MoldPreferencesActivity activity = Robolectric.setupActivity(MoldPreferencesActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        EditTextPreference number = (EditTextPreference) activity.findPreference("numberOfMolds");
        EditTextPreference speed = (EditTextPreference) activity.findPreference("speed");
        // A fresh activity must show touch enabled, so checked is the default when no value is
        // stored.
        assertTrue(((CheckBoxPreference) activity.findPreference("touchEnabled")).isChecked());

        type(number, "25");
        type(speed, "7");
        assertEquals("25", prefs.getString("numberOfMolds", null));
        assertEquals("7", prefs.getString("speed", null));
        // Valid digits are saved without any toast, so the latest toast is still null.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // "99999999999" has eleven digits, which is beyond the int maximum of 2147483647, so the
        // check covers overflow as well as letters and empty text.
        for (String refused : new String[]{"abc", "", "99999999999"}) {
            // Clearing the toasts first makes each expected toast come from this entry alone.
            ShadowToast.reset();
            type(speed, refused);
            assertEquals("Invalid Input", ShadowToast.getTextOfLatestToast());
            assertEquals("7", prefs.getString("speed", null));
        }
    }

    /**
     * Acts like a user pressing OK: the positive-button click records the result, and the dismiss
     * then closes the dialog, where the preference handles the text.
     */
    private static void type(EditTextPreference preference, String text) {
        preference.getEditText().setText(text);
        preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
        preference.onDismiss(null);
    }
}
