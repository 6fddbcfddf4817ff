/*
 * Drives the Sign_Up screen under Robolectric against a local HTTP server from
 * stubs.AttendanceServer. The server starts once per JVM and keeps each registration as a folder
 * named after the employee id. Its URL goes to the app through the attendance.api system property.
 * Each test opens a fresh activity and walks it through the photo dialog, the form checks, the id
 * check and the upload. Robolectric only records started services, so the tests run UploadService
 * themselves. Static state lives on across tests: the registrations folder, Gallery.image and
 * Sign_Up.countrycode. So each test uses its own employee id, and the country code is reset before
 * every test.
 */
package sellalin.in.amsrecreate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.sun.net.httpserver.HttpServer;

import net.gotev.uploadservice.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Shared by every test in the JVM, so a registered id stays registered. Reusing an id such as
     * E500 in another test would make its id check answer "Registered".
     */
    private static File registrations;
    private static HttpServer server;

    @Before
    public void startTheApiStandIn() throws IOException {
        // @Before runs before each test, but the server and folder are created only on the first
        // run. The port must then stay the same, because the system property is set only once.
        if (registrations == null) {
            registrations = Files.createTempDirectory("registrations").toFile();
            server = AttendanceServer.start(0, registrations);
            System.setProperty("attendance.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        }
        // The static field would otherwise keep a country picked in an earlier test and change the
        // next test's phone prefix.
        Sign_Up.countrycode = null; // as in a new app process
    }

    @Test
    public void launcherOpensTheSignUpScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent checks that the manifest makes Sign_Up the entry screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Sign_Up.class.getName(), launch.getComponent().getClassName());
        Sign_Up activity = Robolectric.buildActivity(Sign_Up.class, launch).setup().get();

        assertEquals("SignUp", activity.getSupportActionBar().getTitle());
        assertEquals("Gender", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("Select Office", ((Spinner) activity.findViewById(R.id.spinner_office)).getSelectedItem());
        assertEquals("91", ((CountryCodePicker) activity.findViewById(R.id.codepick)).getSelectedCountryCode());
        // Both permissions are asked for at start-up, camera first.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void galleryPickSetsThePhoto() throws IOException {
        Sign_Up activity = open();
        pickFromGallery(activity, image());

        assertTrue(((ImageView) activity.findViewById(R.id.profile_image)).getDrawable() instanceof BitmapDrawable);
        assertMessage(activity, "Please mention your employee id");
    }

    @Test
    public void cameraShotSetsThePhotoAndCancelClosesTheDialog() throws IOException {
        ActivityController<Sign_Up> controller = Robolectric.buildActivity(Sign_Up.class).setup();
        Sign_Up activity = controller.get();
        // Option 2 (cancel) must start nothing, so the peeked request has to stay the very same
        // object afterwards.
        IntentForResult before = shadowOf(activity).peekNextStartedActivityForResult();
        AlertDialog dialog = choose(activity, 2);
        assertFalse(dialog.isShowing());
        assertSame(before, shadowOf(activity).peekNextStartedActivityForResult());

        // Option 0 is the camera. It is expected to use request code 100, with the output file
        // given by EXTRA_OUTPUT.
        choose(activity, 0);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(100, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(output.getPath());
        assertEquals("file", output.getScheme());
        assertEquals("DCIM", shot.getParentFile().getName());
        // The name is IMG_ followed by 8 digits, an underscore, 6 digits and .jpg, for example
        // IMG_12345678_123456.jpg.
        assertTrue(shot.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // The screen is rebuilt while the camera is open.
        activity = controller.recreate().get();
        // The camera's shot, served by the content resolver: Robolectric's ImageDecoder can't read a file
        // descriptor on SDK 35, and the stream stands in for the saved file.
        shadowOf(activity.getContentResolver()).registerInputStream(output, new FileInputStream(image()));
        // The result carries no data, so the photo can only come from the output Uri chosen before
        // recreate(). The test passes only if the activity keeps that Uri across the rebuild.
        shadowOf(activity).callOnActivityResult(100, Activity.RESULT_OK, null);

        assertTrue(((ImageView) activity.findViewById(R.id.profile_image)).getDrawable() instanceof BitmapDrawable);
        assertMessage(activity, "Please mention your employee id");
    }

    @Test
    public void checksShowOnlyTheFirstFailureInTheirOrder() throws IOException {
        Sign_Up activity = open();
        // Each assertMessage taps sign-up. The checks run in a fixed order, and only the first
        // failing one is shown.
        assertMessage(activity, "Please upload your photo first");
        pickFromGallery(activity, image());
        assertMessage(activity, "Please mention your employee id");
        // An 11-character id gets the same message as an empty one, while the 4-character E100
        // passes.
        type(activity, R.id.employeeid, "12345678901");
        assertMessage(activity, "Please mention your employee id");
        type(activity, R.id.employeeid, "E100");
        type(activity, R.id.fullname, "Anna");
        // "Anna" has 4 characters and fails; "Anna Smith" has 10 and passes.
        assertMessage(activity, "Name must be greater than 8 characters");
        type(activity, R.id.fullname, "Anna Smith");
        // Position 0 is the "Gender" hint and counts as no choice. Position 2 is saved as Female
        // in the registration test.
        assertMessage(activity, "Please select your Gender");
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        assertMessage(activity, "Email id cannot be empty");
        type(activity, R.id.email, "anna.example.com");
        assertMessage(activity, "Please enter a valid email id");
        type(activity, R.id.email, "anna@example.com");
        // Position 0 is the "Select Office" hint. Position 1 passes, and fill's position 2 is
        // saved as "Office 2".
        assertMessage(activity, "Please select your office");
        ((Spinner) activity.findViewById(R.id.spinner_office)).setSelection(1);
        assertMessage(activity, "Please enter your password");
        type(activity, R.id.password, "abc12");
        // A 5-character password is reported as an error on the field itself, not as a snackbar,
        // so no message is expected.
        assertMessage(activity, null);
        assertEquals("Password cannot be less than 6 characters ",
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        type(activity, R.id.password, "abc123");
        // The confirmation differs only in its last character.
        type(activity, R.id.confirmpasswordField, "abc124");
        assertMessage(activity, "Password Did'nt Match");
    }

    @Test
    public void newEmployeeRegistersOnceAndLoginFollows() throws Exception {
        // Saved before the screen opens, under the "imei" key that SaveSharedPreference reads. It
        // must come back as imei_number.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("imei", "356938035643809").commit();
        Sign_Up activity = open();
        File photo = image();
        File kept = register(activity, photo, "E500");

        // The phone is the default code 91 plus the typed 7700900123. Office position 2 arrives as
        // "Office 2".
        String[][] fields = {{"employee_id", "E500"}, {"employee_name", "Anna Smith"}, {"employee_gender", "Female"},
                {"employee_email", "anna@example.com"}, {"employee_phnumber", "+917700900123"},
                {"employee_password", "abc123"}, {"imei_number", "356938035643809"}, {"office_id", "Office 2"}};
        for (String[] field : fields) {
            assertEquals(field[1], Files.readString(new File(kept, field[0]).toPath()));
        }
        // The stored photo must match the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(kept, "profilePic").toPath()));

        // The success dialog is looked up only after 3 seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SUCCESS!!", ((TextView) success.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Successfully Registered!!!", ((TextView) success.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start the login screen and finish sign-up.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        assertEquals("Login", main.getSupportActionBar().getTitle());

        // E500 now has a folder, so the id check answers "Registered". The tap must then close the
        // progress dialog, show a snackbar and start no upload.
        Sign_Up again = open();
        fill(again, photo, "E500");
        again.findViewById(R.id.signUpButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The id check is a real HTTP call answered off the main thread, so the test polls instead
        // of idling once.
        waitFor(() -> again.findViewById(R.id.snackbar_text) != null);
        assertEquals("Already Registered", ((TextView) again.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(again).getNextStartedService());
    }

    @Test
    public void failedRegistrationIsReportedAndNotShownAsSuccess() throws Exception {
        // Kept so the restarted server listens where attendance.api already points.
        int port = server.getAddress().getPort();
        // The API can't be reached for the id check.
        Sign_Up unreached = open();
        fill(unreached, image(), "E700");
        // Stopped before the tap, so the id check itself cannot connect.
        server.stop(0);
        try {
            unreached.findViewById(R.id.signUpButton).performClick();
            assertFailure(unreached);
            assertNull(shadowOf(unreached).getNextStartedService());
        } finally {
            // Restarted in finally, so later tests still have a server even when an assertion here
            // fails.
            server = AttendanceServer.start(port, registrations);
        }

        // The gallery gave no file path for the picked image, so the upload can't be set up.
        Sign_Up noPath = open();
        // The fresh id E701 passes the id check, so the failure can only come from setting up the
        // upload.
        fill(noPath, new File(""), "E701");
        noPath.findViewById(R.id.signUpButton).performClick();
        assertFailure(noPath);

        // The API goes away once the upload has started.
        Sign_Up uploader = open();
        fill(uploader, image(), "E702");
        uploader.findViewById(R.id.signUpButton).performClick();
        // The server is stopped only once the service has been started, so the id check succeeds
        // and the upload fails.
        waitFor(() -> shadowOf(uploader).peekNextStartedService() != null);
        server.stop(0);
        try {
            // Arguments: flags 0, start id 1.
            Robolectric.buildService(UploadService.class, shadowOf(uploader).getNextStartedService()).create().startCommand(0, 1);
            assertFailure(uploader);
        } finally {
            server = AttendanceServer.start(port, registrations);
        }
        // The server writes into a temporary folder and moves it into place only when the whole
        // request is stored, so a failed upload leaves no E702 folder.
        assertFalse(new File(registrations, "E702").exists());
    }

    @Test
    public void pickedCountryCodeGoesWithThePhone() throws Exception {
        Sign_Up activity = open();
        // This view opens the country picker dialog.
        activity.findViewById(R.id.rlClickConsumer).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.editText_search)).setText("United Kingdom");
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) picker.findViewById(R.id.recycler_countryDialog)).getChildAt(0).performClick();

        File kept = register(activity, image(), "E600");
        // The same typed 7700900123 now carries +44 instead of +91.
        assertEquals("+447700900123", Files.readString(new File(kept, "employee_phnumber").toPath()));
    }

    private static Sign_Up open() {
        // setup() takes the activity through create, start and resume, so its views and start-up
        // permission request exist.
        return Robolectric.buildActivity(Sign_Up.class).setup().get();
    }

    /** A small real image file, as a gallery or the camera would leave it. */
    private static File image() throws IOException {
        // A real 4×4 PNG, so image decoding and the byte comparison of the upload both work on
        // genuine file content.
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Taps the photo and the option at that position of "Add Photo!". */
    private static AlertDialog choose(Sign_Up activity, int option) {
        activity.findViewById(R.id.profile_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add Photo!", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The positions used across the tests are 0 for camera, 1 for gallery and 2 for cancel.
        // Idling runs whatever the click posted.
        dialog.getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void pickFromGallery(Sign_Up activity, File image) {
        // Set before the provider is registered. Each query and openFile call reads this field.
        Gallery.image = image;
        // Registered under the MediaStore authority, so the app's lookups of the picked Uri reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        choose(activity, 1);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(1, pick.requestCode);
        // Gallery ignores the Uri, so the row id makes no difference.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Delivers the pick as onActivityResult with the pick's own request code 1.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Fills the form so that every check passes. */
    private static void fill(Sign_Up activity, File photo, String employeeId) {
        // Also types a phone number; no check covers it, but it ends up in the registration.
        pickFromGallery(activity, photo);
        type(activity, R.id.employeeid, employeeId);
        type(activity, R.id.fullname, "Anna Smith");
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        type(activity, R.id.email, "anna@example.com");
        ((Spinner) activity.findViewById(R.id.spinner_office)).setSelection(2);
        type(activity, R.id.phone, "7700900123");
        type(activity, R.id.password, "abc123");
        type(activity, R.id.confirmpasswordField, "abc123");
    }

    /** Signs up a new employee, runs the upload service as Android would, and returns what the API kept. */
    private static File register(Sign_Up activity, File photo, String employeeId) throws InterruptedException {
        fill(activity, photo, employeeId);
        activity.findViewById(R.id.signUpButton).performClick();
        // The progress dialog must be open right after the tap, before any network answer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A started service means the id check came back "Success".
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        Robolectric.buildService(UploadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Upload tasks run on their own threads. An empty task list means the upload has ended.
        waitFor(() -> UploadService.getTaskList().isEmpty());
        // The server names each registration folder after the employee id.
        File kept = new File(registrations, employeeId);
        assertTrue(kept.exists());
        return kept;
    }

    /** After a tap on sign-up: the progress dialog closes with the failure, and no success follows. */
    private static void assertFailure(Sign_Up activity) throws InterruptedException {
        // Right after the tap, the latest dialog is the progress dialog it opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("Registration failed, please try again", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Still the same dialog after 3 seconds, so no success dialog was shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 200 × 50 ms = 10 s. Each round idles the main looper so callbacks
        // posted from background threads get delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private static void type(Sign_Up activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Taps sign-up and checks that the one message shown is this one (null: none). */
    private static void assertMessage(Sign_Up activity, String message) {
        activity.findViewById(R.id.signUpButton).performClick();
        // One second lets the snackbar appear. snackbar_text is null when nothing was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView shown = activity.findViewById(R.id.snackbar_text);
        assertEquals(message, shown == null ? null : shown.getText().toString());
        // Gives the shown message time to go away before the next tap looks for one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The gallery's MediaStore: every image row's DATA column names one file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself and the test cannot
         * hand it a file.
         */
        static File image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Exactly one row with one value, so the caller is expected to ask for a single
            // column, the image's DATA path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{image.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the same file read-only, for callers that read the image through a descriptor.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // True tells the framework the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as PNG, which matches what image() writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; the test only reads from the gallery.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
