/*
 * Starts the system ringtone picker for a preference and reports the sound the user picks. show()
 * builds the picker intent and remembers the preference and request code. The owning activity must
 * pass its onActivityResult calls here; on a match with RESULT_OK, the picked URI is stored as a
 * string and handed to the preference's change listener. Static helpers turn a stored string back
 * into a URI or a ringtone title and return null when that fails.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;

public class RingtoneSelectionDialog {
	private final int iType;
	private final boolean iShowSilent;
	private final boolean iShowDefault;

	private Preference iPreference;
	private int iRequestCode;
	private String iSound;
	
	public RingtoneSelectionDialog(int type, boolean show_silent, boolean show_default) {
		iType = type;
		iShowSilent = show_silent;
		iShowDefault = show_default;
	}
	
	public void show(Activity parent, String default_sound, int code, Preference preference) {
		iPreference = preference;
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, preference.getTitle());
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, iType); 
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, iShowSilent);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, iShowDefault);
		// A null default_sound gives the picker no current selection.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, default_sound == null ? null : Uri.parse(default_sound));
		iRequestCode = code;
		parent.startActivityForResult(intent, iRequestCode);
	}
	
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // A matching request code counts as handled even when the user cancels, so the caller can
        // stop passing the result on.
        if (iRequestCode == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI is kept as a null sound.
				iSound = (uri == null) ? null : uri.toString();
				// The listener gets the sound string, and its boolean result is ignored. Nothing
				// here writes the value into the preference's storage.
				if (iPreference.getOnPreferenceChangeListener() != null) iPreference.getOnPreferenceChangeListener().onPreferenceChange(iPreference, iSound);
			}
			handled = true;
		}
        return(handled);
    }

	public String getSound() { return(iSound); }
	
	public static Uri getSoundUri(String sound) {
        try { return(Uri.parse(sound)); } catch (Exception e) { return(null); }
    }

	public static String getSoundTitle(Context context, String sound) {
    	// Any exception, including a null ringtone for the URI, makes the title null.
    	try { return(RingtoneManager.getRingtone(context, Uri.parse(sound)).getTitle(context).toString()); } catch (Exception e) { return(null); }
	}
}
