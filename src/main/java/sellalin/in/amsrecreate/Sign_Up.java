/*
 * Registers a new employee from a form in which the user picks a profile photo by camera or
 * gallery and fills in id, name, gender, email, phone, office and password. Submitting runs one
 * chain of checks in a fixed order; when all of them pass, a progress dialog opens and checkunique
 * posts only the employee id to the uniqueness endpoint. Only a "Success" reply leads on to
 * uploading, which sends every field, the stored IMEI and the photo file as one multipart request
 * through UploadService, whose delegate either reports failure or opens a success dialog leading
 * to MainActivity. The photo path imagepath is shared state: onActivityResult sets it and the
 * submit handler reads it. The camera's target URI is carried across activity recreation through
 * onSaveInstanceState and onCreate.
 */
package sellalin.in.amsrecreate;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.hbb20.CountryCodePicker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

public class Sign_Up extends AppCompatActivity {
    /**
     * Used only as the request code of the permission request in selectImage; the gallery pick
     * itself uses RESULT_LOAD_IMAGE, which happens to have the same value 1.
     */
    private static final int PICK_FROM_GALLERY = 1;
    private static final int IMAGE_CAPTURE = 0;

    /**
     * Form field names of the multipart registration request; key_empid is also the single
     * parameter of the uniqueness check.
     */
    private static final String key_empid = "employee_id";
    private static final String key_empname = "employee_name";
    private static final String key_empgender = "employee_gender";
    private static final String key_empemail = "employee_email";
    private static final String key_empnumber = "employee_phnumber";
    private static final String key_emppass = "employee_password";
    private static final String key_imei = "imei_number";
    private static final String key_officeid = "office_id";

    /**
     * Request code of the gallery pick, matched in onActivityResult to tell it apart from the
     * camera's request code 100.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Absolute file path of the chosen photo, handed to addFileToUpload; it stays null until a
     * gallery pick or a successful capture, and the submit handler refuses to go on while it is
     * null.
     */
    String imagepath;
    private EditText id, fullname,emailid,phoneno,passwrd,confrmpasswrd;
    /**
     * Country calling code as digits without a plus sign, set only by the picker's change
     * listener; while it is null the submit handler falls back to the +91 prefix.
     */
    static String countrycode;
    Button signupButton;
    CircleImageView imageView;
    Uri getFile,file;
    /**
     * Shared by the success dialog in uploading and by checkunique's response listener;
     * selectImage builds its own local builder instead.
     */
    AlertDialog.Builder builder;
    // The setting attendance.api (a system property) holds the base of both API addresses.
    private static final String api=System.getProperty("attendance.api","https://attendance.example/api/");
    private static final String url=api+"login.php";
    private static final String url1=api+"uniqueid.php";
    RelativeLayout relativeLayout;
    ScrollView scrollView;
    CountryCodePicker ccp;
    Toolbar toolbar;
   public  int flag=0;
   Spinner spinner,spinner_office;
    /**
     * The first entry is a placeholder, and the gender check rejects the form while it is still
     * selected.
     */
    String[] items = { "Gender", "Male", "Female"};
    TextView errorText;
    TextInputLayout textInputLayout;
    SaveSharedPreference saveSharedPreference;
    // UploadService holds an upload's delegate only weakly, so the screen keeps it.
    UploadStatusDelegate uploadStatusDelegate;

    /**
     * Read from SaveSharedPreference in onCreate and sent with the registration as imei_number.
     */
    private String imei_number;
    /**
     * As with the gender list, the first entry is a placeholder; the chosen entry's text itself,
     * for example "Office 1", is what gets sent as office_id.
     */
    String[] office_no={"Select Office","Office 1","Office 2"};

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 0 && grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED){
            int storageResult = grantResults[1];
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If no photo has been taken yet, file is null; the bundle then stores null and onCreate
        // restores null.
        outState.putParcelable("file", file);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign__up);
        // The URI is restored before any pending camera result is delivered to onActivityResult,
        // so a capture that finishes after recreation still finds its output file.
        if (savedInstanceState != null) {
            file = savedInstanceState.getParcelable("file");
        }


        toolbar = findViewById(R.id.toolbar);
        spinner_office=findViewById(R.id.spinner_office);
        spinner=findViewById(R.id.spinner);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar that was set as the action bar on the line
        // above.
        getSupportActionBar().setTitle("SignUp");
        saveSharedPreference=new SaveSharedPreference(getApplicationContext());
        imei_number = saveSharedPreference.getimei();
        spinner_office.setPrompt("Select Office");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, items);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_text, office_no);
        spinner_office.setAdapter(adapter1);
        spinner.setAdapter(adapter);


        id = findViewById(R.id.employeeid);
        fullname = findViewById(R.id.fullname);
        emailid = findViewById(R.id.email);
        ccp = findViewById(R.id.codepick);
        relativeLayout = findViewById(R.id.mainlauout);

        phoneno = findViewById(R.id.phone);
        imageView = findViewById(R.id.profile_image);
        signupButton = findViewById(R.id.signUpButton);
        passwrd = findViewById(R.id.password);
        confrmpasswrd = findViewById(R.id.confirmpasswordField);
        textInputLayout = findViewById(R.id.passworderrror);
        builder = new AlertDialog.Builder(this);

        // Reset the VM policy so file:// URIs can be handed to the camera app
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
// A single dialog serves every submit; it is passed through checkunique and uploading, and each
// failure path in them cancels it.
final ProgressDialog progressDialog=new ProgressDialog(this);
////////////////////******************* CAMERA/STORAGE PERMISSION************* ////////////////////
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // Camera and storage write access are requested together under code 0, and only when
            // camera access is not yet granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        ////////////////////*******************END PERMISSION************* ////////////////////


        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                countrycode = ccp.getSelectedCountryCode();
            }
        });


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             selectImage();
            }
        });


        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All field values are read at click time, so later edits don't affect a request
                // already in flight.
                final String employee_id = id.getText().toString();
                final String employee_name = fullname.getText().toString();
                final String employee_office = spinner_office.getSelectedItem().toString();
                Log.d("oip",employee_office);
                final String employee_gender = spinner.getSelectedItem().toString();
                Log.d("GENDER",employee_gender);
                final String employee_email = emailid.getText().toString();
                final String employee_phnumber = phoneno.getText().toString();
                // With the picker untouched, phone 9876543210 becomes "+919876543210"; after the
                // user picks code "44" it becomes "+449876543210".
                final String employeenum = countrycode == null ? "+91" + employee_phnumber : "+" + countrycode + employee_phnumber;
                final String employee_password = passwrd.getText().toString();
                final String employee_confrmpass = confrmpasswrd.getText().toString();




                //**************IMAGE VALIDATION**********
                if (imagepath==null)
                {
                    // This opens one else-if chain: photo, id, name, gender, email, office,
                    // password present, password length, then match. Only the first failing check
                    // shows a message.
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Please upload your photo first", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();
                }

                //**************EMPLOYEE ID VALIDATION**********

                else if (employee_id.length() == 0||employee_id.length()>10)
            {
                // Ids of 1 to 10 characters pass; an empty or 11-character id stops here.
                Snackbar snackbar = Snackbar.make(relativeLayout, "Please mention your employee id", Snackbar.LENGTH_SHORT);
                snackbar.setDuration(2000);
                snackbar.show();            }

                //**************NAME VALIDATION**********

                 else
                if (employee_name.length() == 0||employee_name.length()< 5){
                // Names of 0 to 4 characters stop here; a 5-character name passes.
                Snackbar snackbar = Snackbar.make(relativeLayout, "Name must be greater than 8 characters", Snackbar.LENGTH_SHORT);
                snackbar.setDuration(2000);
                snackbar.show();           }

                                    //**************GENDER VALIDATION**********

                else
                if (spinner.getSelectedItem().toString().equals("Gender")){
                    // The untouched spinner still shows its first entry, "Gender", and fails here.
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Please select your Gender", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();
                }


                //**************EMAIL VALIDATION**********


                else if (employee_email.length()==0){
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Email id cannot be empty", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();
                }


                else if(!employee_email.contains("@")) {
                    // The only format rule is the presence of '@', so "a@" passes.
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Please enter a valid email id", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();
                }



             //**************OFFICE VALIDATION**********


               else if (spinner_office.getSelectedItem().toString().equals("Select Office")){
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Please select your office", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();                }

               //**************PASSWORD VALIDATION**********


                else if (employee_password.isEmpty()) {
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Please enter your password", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();

                }

               //**************PASSWORD SIZE VALIDATION**********



                else if (employee_password.length() < 6) {
                    // Unlike the other checks, this one shows its error on the password field
                    // itself rather than in a Snackbar.
                    passwrd.setError("Password cannot be less than 6 characters ");

                }

                //**************CONFIRM PASSWORD VALIDATION**********


                else if(employee_password.equals(employee_confrmpass))
                {
                    // The dialog cannot be dismissed by the user, which blocks a second submit
                    // until checkunique or uploading cancels it.
                    progressDialog.setTitle("Registering");
                    progressDialog.setMessage("Processing data.. please wait!!");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    checkunique(employee_id,employee_name,employee_gender,employee_email,employeenum,employee_password,progressDialog,imagepath,employee_office);
                }


                //**************CONFIRM PASSWORD VALIDATION (DOES'NT MATCH) **********

              else
                {
                    // Reached when the password has at least 6 characters but the confirmation
                    // differs.
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Password Did'nt Match", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();
                }

            }

        });

    }//ONCREATE

/*
*
*//*** CHECK FOR UNIQUE EMPLOYEE ID
*
*                           *//////

    public void checkunique(final String employee_id,final String employee_name,final String employee_gender,
                            final String employee_email,final String employeenum,final String employee_password,
                            final ProgressDialog progressDialog,final String imagepath,final String employee_office){
        // Asks the server whether the id is free. The reply body must equal "Success" exactly, so
        // any other text, even with extra whitespace, is treated as already registered. A network
        // or HTTP error goes to the error listener instead.
        final StringRequest stringRequest=new StringRequest(Request.Method.POST,url1,
                new Response.Listener<String>() {

                    int flag=0;
                    @Override
                    public void onResponse(String response) {

                        if(response.equals("Success")) {
                            // The progress dialog stays open through the upload; uploading or its
                            // delegate closes it.
                            uploading(employee_id, employee_name, employee_gender, employee_email, employeenum, employee_password, progressDialog,imagepath,employee_office);

                        }
                        else
                        {
                            progressDialog.cancel();
                            Snackbar snackbar = Snackbar.make(relativeLayout, "Already Registered", Snackbar.LENGTH_SHORT);
                            snackbar.setDuration(2000);
                            snackbar.show();

                        }
                        // Sets cancelable on the shared builder; the success runnable later sets
                        // it back to false before showing.
                        builder.setCancelable(true);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.cancel();
                        Snackbar snackbar = Snackbar.make(relativeLayout, "Registration failed, please try again", Snackbar.LENGTH_SHORT);
                        snackbar.setDuration(2000);
                        snackbar.show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form-encoded POST body; only the id is needed for
                // the check.
                Map<String, String> params=new HashMap<>();
                params.put(key_empid,employee_id);
                return params;
            }
        };
        // Nothing waits here; the outcome arrives only through the two listeners above.
        Constant.getInstance(Sign_Up.this).addtoRequestQueue(stringRequest);


    }

/*
*
*//*** POST ALL FIELDS TO API TO ADD TO DATABASE--->UPLOADING
*
*                           *//////

    public void uploading(String employee_id,String employee_name,String employee_gender,String employee_email,String employeenum,String employee_password,
                          final ProgressDialog progressDialog,String imagepath,String employee_office){
        try {
            // A fresh random id names this upload within UploadService.
            String uploadId = UUID.randomUUID().toString();
            // Sends all form fields plus the IMEI as text parameters and the photo under the field
            // name profilePic. A failed attempt is retried up to 2 more times before onError
            // fires.
            MultipartUploadRequest multipartUploadRequest=new MultipartUploadRequest(this,uploadId,url)
                    .addParameter(key_empid,employee_id)
                    .addParameter(key_empname,employee_name)
                    .addParameter(key_empgender,employee_gender)
                    .addParameter(key_empemail,employee_email)
                    .addParameter(key_empnumber,employeenum)
                    .addParameter(key_emppass,employee_password)
                    .addParameter(key_imei, imei_number)
                    .addParameter(key_officeid, employee_office)
                    .addFileToUpload(imagepath, "profilePic")
                    .setMaxRetries(2);
           // Shows the success dialog; its Login button opens MainActivity and finishes this
           // screen, so Back doesn't return to the filled form.
           Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    builder.setTitle("SUCCESS!!");
                    builder.setMessage("Successfully Registered!!!");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Sign_Up.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.show();
                }
            };
            // Bound to the looper of the thread that calls uploading, which is where the delayed
            // runnable will run.
            Handler handler = new Handler();

            // The success dialog is timed to open 3000 ms after the server has taken the upload.
            // A failed upload closes the progress dialog and says so instead.
            uploadStatusDelegate = new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    // Reports the failure with the same message as a failed uniqueness request, so
                    // the user can submit again.
                    progressDialog.cancel();
                    Snackbar snackbar = Snackbar.make(relativeLayout, "Registration failed, please try again", Snackbar.LENGTH_SHORT);
                    snackbar.setDuration(2000);
                    snackbar.show();
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    handler.postDelayed(runnable, 3000);
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                }
            };
            // The delegate is attached before startUpload, so no status event can come before it
            // is set.
            multipartUploadRequest.setDelegate(uploadStatusDelegate);
            multipartUploadRequest.startUpload();
            Log.d("GIND",imagepath);

        }catch (Exception e){
            progressDialog.cancel();
            Snackbar snackbar = Snackbar.make(relativeLayout, "Registration failed, please try again", Snackbar.LENGTH_SHORT);
            snackbar.setDuration(2000);
            snackbar.show();
        }
    }

/*
*
*//*** CAMERA/GALLERY INTENT TO FETCH IMAGE AND USE AS PROFILE PHOTO
*
*                           *//////

    private void selectImage() {
        // All three permissions are requested on every tap, under code 1. The chooser below opens
        // without waiting for the answer.
        ActivityCompat.requestPermissions(Sign_Up.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE },PICK_FROM_GALLERY);

        // Choices are matched by their text in the click handler, so renaming an entry means
        // changing the matching equals call too.
        final CharSequence[] options={"Take Photo","Choose from Gallery","Cancel"};
        AlertDialog.Builder builder=new AlertDialog.Builder(Sign_Up.this);
        builder.setTitle("Add Photo!");

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (options[which].equals("Take Photo")){
                    Intent cam_int=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The output URI is kept in the field and in the saved state, because the camera
                    // writes to EXTRA_OUTPUT and onActivityResult rebuilds imagepath from it, perhaps
                    // in a rebuilt screen.
                    File mediaFile = getOutputMediaFile();
                    // getOutputMediaFile returns null when the folder cannot be created; the
                    // camera is not launched then.
                    if (mediaFile == null) {
                        Snackbar snackbar = Snackbar.make(relativeLayout, "Could not create the photo folder", Snackbar.LENGTH_SHORT);
                        snackbar.setDuration(2000);
                        snackbar.show();
                        return;
                    }
                    file = Uri.fromFile(mediaFile);
                    cam_int.putExtra(MediaStore.EXTRA_OUTPUT, file);
                    // Code 100 is matched in onActivityResult, which reads the photo from file
                    // rather than from the returned intent.
                    startActivityForResult(cam_int, 100);
                }
                else if (options[which].equals("Choose from Gallery")){
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                           android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    // The gallery returns a content URI, which onActivityResult turns into a file
                    // path.
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
                else if (options[which].equals("Cancel")){
                    dialog.dismiss();
                }

            }
        });
    builder.show();

    }

/*
*
*//*** ON ACTIVITY RESULT OVERRIDDEN
*
*                           *//////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gallery branch runs only on RESULT_OK, so data is present when getData is called.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
            getFile = data.getData();
            // getPath looks up the file path behind the content URI, because the upload needs a
            // path rather than a URI.
            imagepath=getPath(getFile);
            flag=1;
         Log.d("Gallery",imagepath);
            // If loading the preview fails, the error is only logged and imagepath stays set, so
            // the photo can still be uploaded.
            try {
                //getting image from gallery
               Bitmap tempresource = MediaStore.Images.Media.getBitmap
                       (this.getContentResolver(), getFile);

                //Setting image to ImageView
                 imageView.setImageBitmap(tempresource);
            } catch (IOException e) {
           e.printStackTrace();
            }

        }
        // With EXTRA_OUTPUT set, the camera may return no intent at all, so data is only logged
        // here and never dereferenced.
        if (requestCode == 100) {
            Log.d("lipt", String.valueOf(data));

                // A cancelled capture leaves imagepath as it was, keeping any earlier photo.
                if (resultCode == RESULT_OK) {
                    String temp = file.toString();
                    Log.d("path",temp+"Dsgs");
                    // strip the "file://" scheme prefix
                    imagepath = temp.substring(7,temp.length());
                    Log.d("camera",imagepath);
                    imageView.setImageURI(file);
                }

            }

    }

    /*
*
*//*** CALCULATE URI OF IMAGE
*
*                           *//////
    private static File getOutputMediaFile() {

        // The folder is a DCIM directory inside the public Pictures directory on external storage.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "DCIM");


        if (!mediaStorageDir.exists()) {
            // Returns null when the folder is missing and cannot be made; the caller checks for
            // this.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("CameraDemo", "failed to create directory");
                return null;
            }
        }


        // Names carry one-second resolution, so two captures in the same second map to the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Only builds the path; the camera app creates the file when it writes the photo.
        return new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");



    }

    /**
     * Runs the content query synchronously on the calling thread and returns the MediaStore DATA
     * column of the first row as the file path.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(getApplicationContext(), uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        // The cursor is closed after the value is copied out, so the returned string stays valid.
        cursor.close();
        return result;
    }

}/////////////////////
