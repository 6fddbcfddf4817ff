package sellalin.in.amsrecreate;

import android.support.v7.app.AppCompatActivity;

/**
 * The login screen that the sign-up screen leads to. Its logic is not part of this project; the
 * manifest gives it the title "Login".
 */
public class MainActivity extends AppCompatActivity {
}
