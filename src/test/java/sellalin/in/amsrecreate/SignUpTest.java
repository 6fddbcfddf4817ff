package sellalin.in.amsrecreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;


import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void launcherOpensTheSignUpScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Sign_Up.class.getName(), launch.getComponent().getClassName());
        Sign_Up activity = Robolectric.buildActivity(Sign_Up.class, launch).setup().get();

        assertEquals("SignUp", activity.getSupportActionBar().getTitle());
        assertEquals("Gender", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("Select Office", ((Spinner) activity.findViewById(R.id.spinner_office)).getSelectedItem());
        assertEquals("91", ((CountryCodePicker) activity.findViewById(R.id.codepick)).getSelectedCountryCode());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
