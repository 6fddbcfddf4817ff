package sellalin.in.amsrecreate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's SharedPreferences. The IMEI is saved under "imei" by another part of the app.
 */
public class SaveSharedPreference {
    private final SharedPreferences preferences;

    public SaveSharedPreference(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getimei() {
        return preferences.getString("imei", "");
    }
}
