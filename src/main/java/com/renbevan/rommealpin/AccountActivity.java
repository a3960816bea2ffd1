/*
 * Lets a user create an account or, when started with the extra mode set to "edit", change the
 * stored one, with an optional photo, ski pass number and Facebook link. onCreate wires the views
 * and picks one of two save paths. verify copies checked input into fields, then the Register or
 * Update task posts those fields as JSON to a user service on a background thread, and
 * postRegister or postUpdate reports back on the UI thread. Shared preferences hold the local copy
 * of the account: they fill the form and are rewritten after each successful server reply.
 * Facebook login, profile lookup, server link and unlink run as a chain of small AsyncTasks whose
 * results land in shared fields.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renbevan.utils.Base64;
import com.renbevan.utils.FBTools;
import com.renbevan.utils.ImageLoader;
import com.renbevan.utils.Logger;
import com.renbevan.utils.Password;
import com.renbevan.utils.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are shared between the UI thread and the AsyncTasks below. Background tasks read
 * the values that verify set, and write result flags that the post methods read after
 * onPostExecute.
 */
public class AccountActivity extends Activity {

    private Context context;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private Intent intent;
    private Bundle extras;
    private String action;
    private HelpPop help;
    
    private RelativeLayout fbConnected;
    /**
     * Bold Facebook display name. FacebookData sets it in the background and postFacebookData
     * shows it.
     */
    private Spanned facebookName;

    private Button saveAccount;
    private Button setPhoto;
    private Button setFacebook;
    private Button facebookDisconnect;

    /**
     * Scroll container that onCreate can scroll to the bottom when the scroll extra is set.
     */
    private CustomScrollView scroll;

    /**
     * Progress dialog shared by register and update. It stays null until the first showLoader
     * call, which is why the post methods check it before dismissing.
     */
    private ProgressDialog loader;

    private ImageView photo;

    private EditText edFirstName;
    private EditText edLastName;
    private EditText edEmailAddress;
    private EditText edPassword;
    private EditText edPassword2;
    private EditText edSkipass;
    private CheckBox cbShowOnTopList;

    /**
     * Copies of the form that verify takes only when it passes. The Register and Update tasks send
     * these, not the live EditText contents.
     */
    private String firstname;
    private String lastname;
    private String emailaddress;
    private String password;
    /**
     * Old password typed into the confirmation dialog. Null means no password change, which makes
     * Update send empty password fields.
     */
    private String currentPassword;
    private String chipid;
    /**
     * Failure text that postRegister shows. Each network task resets it before its request, and a
     * server ErrorMessage replaces it.
     */
    private String errorMessage;
    private String facebookId;
    private String facebookToken;
    private boolean showOnTopList = true;

    /**
     * Photo that was picked, cropped or shared to this screen. Register embeds it in the request,
     * Update uploads it separately through uploadImage, and null means no new photo.
     */
    private Bitmap selectedImage;

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, and any other
     * code only reaches the Facebook callback.
     */
    private static final int RESULT_SELECT_PICTURE = 1;
    private static final int RESULT_SELECT_SKIPASS = 2;

    private Facebook facebook;

    private Activity activity;

    /**
     * Modes for verify. Only VERIFY_CREATE requires both password fields to be filled.
     */
    private int VERIFY_CREATE = 1;
    private int VERIFY_UPDATE = 2;

    /**
     * Crop settings passed to the image picker: a 1:1 crop scaled to 300 by 300 pixels. imgQuality
     * is the JPEG quality used when the photo is encoded for the server.
     */
    private int aspectX = 1;
    private int aspectY = 1;
    private int outputX = 300;
    private int outputY = 300;
    private int imgQuality = 75;
    private boolean scale = true;
    private boolean return_data = true;
    private boolean faceDetection = true;
    /**
     * Result flags set on a background thread and read on the UI thread once the task has
     * finished.
     */
    private boolean accountCreated = false;
    private boolean accountUpdated = false;
    private boolean imageUpdated = false;
    /**
     * Set in onCreate from the mode extra. onResume reads it to choose the analytics screen name.
     */
    private boolean editMode = true;
    /**
     * Reset in FacebookConnect.onPreExecute and set once that task gets any response.
     */
    private boolean fbConnectionSuccess = false;

    /**
     * Directory for downloaded profile pictures, used by both image loaders.
     */
    private File cacheDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("AccountActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        context = this;
        activity = this;

        // Setup cache directory
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(context.getExternalCacheDir(), "user");
        else
            cacheDir = context.getCacheDir();
        // A directory created here also gets an empty .nomedia file, so the media scanner leaves
        // the cached pictures out of the gallery. A directory that already exists is not checked
        // for one.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            File nomedia = new File(cacheDir, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        help = new HelpPop(this);

        // One editor is kept for the whole activity. It is committed after each batch of writes,
        // including writes made from background tasks.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();

        // The Facebook object must be set up here, before edit mode calls FBTools.validate on it
        // and before any authorize result arrives in onActivityResult.
        facebook = new Facebook(FBTools.FB_APPLICATIONID);

        FBTools.setTokens(this, facebook);

        intent = getIntent();
        extras = intent.getExtras();
        action = intent.getAction();

        scroll = (CustomScrollView) findViewById(R.id.regbox);

        // One asset font is applied to the title and to all four buttons.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");

        TextView title = (TextView) findViewById(R.id.accounttitle);
        title.setTypeface(font);

        setPhoto = (Button) findViewById(R.id.button_photo);
        setPhoto.setTypeface(font);
        setFacebook = (Button) findViewById(R.id.button_facebook);
        setFacebook.setTypeface(font);
        facebookDisconnect = (Button) findViewById(R.id.button_facebook_disconnect);
        facebookDisconnect.setTypeface(font);

        saveAccount = (Button) findViewById(R.id.button_register);
        saveAccount.setTypeface(font);

        photo = (ImageView) findViewById(R.id.myphoto);
        fbConnected = (RelativeLayout) findViewById(R.id.facebook_connected);

        edFirstName = (EditText) findViewById(R.id.firstname);
        edLastName = (EditText) findViewById(R.id.lastname);
        edEmailAddress = (EditText) findViewById(R.id.emailaddress);
        edPassword = (EditText) findViewById(R.id.password);
        edPassword2 = (EditText) findViewById(R.id.password2);
        edSkipass = (EditText) findViewById(R.id.skipass);
        cbShowOnTopList = (CheckBox) findViewById(R.id.shownameinchart);

        RelativeLayout infobox = (RelativeLayout) findViewById(R.id.infobox);

        // The info button shows a help popup. It gives haptic feedback when the haptic_feedback
        // setting is on, which is the default; the same check runs in each button listener below.
        ImageButton infobutton1 = (ImageButton) findViewById(R.id.moreinfo1);
        infobutton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.getBoolean("haptic_feedback", true)) {
                    v.setHapticFeedbackEnabled(true);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                help.showHelp(65686);
            }
        });

        // Connecting to Facebook takes two steps: a confirmation dialog, then the SDK's authorize
        // flow. That flow returns through onActivityResult and authorizeCallback.
        setFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (settings.getBoolean("haptic_feedback", true)) {
                    v.setHapticFeedbackEnabled(true);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.fbverify, (ViewGroup) ((Activity) context).findViewById(R.layout.fbverify));

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.fb_verify_connect_title));
                builder.setView(layout);

                builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RommeActivity.trackEvent("EditUser", "Click", "FacebookConnect");
                        facebook.authorize(activity, FBTools.FB_PERMISSIONS, new Facebook.DialogListener() {
                            public void onComplete(Bundle values) {
                                // The token and its expiry are saved to preferences so the link
                                // can be restored on later launches.
                                editor.putString("fb_accesstoken", facebook.getAccessToken());
                                editor.putLong("fb_accessexpires", facebook.getAccessExpires());
                                editor.commit();

                                // Kept for FacebookConnect, which sends it to the server together
                                // with the Facebook id.
                                facebookToken = facebook.getAccessToken();

                                Logger.log("Authorized\n" + facebook.getAccessExpires());
                                // The panel and data steps run only when the new token validates.
                                // Then the connect button is replaced by the connected panel, and
                                // the chain starts: FacebookData, then postFacebookData, then
                                // FacebookConnect if no Facebook id is stored yet.
                                if (FBTools.validate(context, facebook)) {
                                    setFacebook.setVisibility(View.GONE);
                                    fbConnected.setVisibility(View.VISIBLE);
                                    new FacebookData().execute();
                                }
                            }

                            // Each failure path only logs and shows a toast. No preferences or
                            // views change.
                            public void onFacebookError(FacebookError e) {
                                Logger.log(e.getMessage());
                                Logger.toast(context, getString(R.string.fb_result_failed), Logger.CODE_NORMAL);
                            }

                            public void onError(DialogError e) {
                                Logger.log(e.getMessage());
                                Logger.toast(context, getString(R.string.fb_result_failed_dialog), Logger.CODE_NORMAL);
                            }

                            public void onCancel() {
                                Logger.log("Authorization canceled");
                                Logger.toast(context, getString(R.string.fb_result_canceled), Logger.CODE_NORMAL);
                            }
                        });
                    }
                });

                // Cancel only closes the dialog.
                builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.create().show();
            }
        });

        // The ski pass field is filled by a chooser activity rather than by typing. Its result
        // comes back under RESULT_SELECT_SKIPASS.
        edSkipass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent().setClass(context, SkipassTypeActivity.class);
                startActivityForResult(intent, RESULT_SELECT_SKIPASS);
            }
        });

        // Focus is handled as well, since a tap that only moves focus to the field does not reach
        // the click listener.
        edSkipass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent().setClass(context, SkipassTypeActivity.class);
                    startActivityForResult(intent, RESULT_SELECT_SKIPASS);
                }
            }
        });

        // Only the extra mode equal to "edit" selects edit mode. Any other value, or none, means
        // account creation.
        if ("edit".equals(extras.getString("mode"))) {
            editMode = true;

            infobox.setVisibility(View.GONE);

            title.setText(getString(R.string.my_account));

            // If a Facebook session already validates, the connected panel is shown and the name
            // and picture load at once.
            if (FBTools.validate(context, facebook)) {
                setFacebook.setVisibility(View.GONE);
                fbConnected.setVisibility(View.VISIBLE);
                new FacebookData().execute();
            }

            edFirstName.setText(settings.getString("FirstName", ""));
            edLastName.setText(settings.getString("LastName", ""));
            edEmailAddress.setText(settings.getString("EmailAddress", ""));
            // The email address cannot be edited here, but verify still reads it and it is still
            // sent to the server.
            edEmailAddress.setEnabled(false);
            cbShowOnTopList.setChecked(settings.getBoolean("showOnTopList", true));

            // The stored ski pass is normalised: dashes, underscores and spaces are removed and
            // the text is upper-cased. A 14-character result is regrouped 8-3-3, for example
            // ABCD1234EFG567 becomes ABCD1234-EFG567 and then ABCD1234-EFG-567. Index 12 already
            // counts the first dash. Any other length is shown as cleaned.
            String sp = settings.getString("ChipId", "").replaceAll("-", "").replaceAll("_", "").replaceAll(" ", "").toUpperCase();
            if (sp.length() == 14) {
                sp = new StringBuffer(sp).insert(8, "-").toString();
                sp = new StringBuffer(sp).insert(12, "-").toString();
            }

            edSkipass.setText(sp);

            // These hints show that both password fields are optional here. In this mode verify
            // only checks that they match.
            edPassword.setHint(getString(R.string.change_password));
            edPassword2.setHint(getString(R.string.password_new_verify));

            // A stored image id means a server photo exists. A placeholder shows while
            // LoadUserImage reads the photo from cache or downloads it.
            if (!settings.getString("ImageGuid", "").equals("")) {
                photo.setImageResource(R.drawable.no_image);
                photo.setVisibility(View.VISIBLE);
                new LoadUserImage().execute();
            }

            saveAccount.setText(getString(R.string.change_account));
            saveAccount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (settings.getBoolean("haptic_feedback", true)) {
                        v.setHapticFeedbackEnabled(true);
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // If the user typed a new password, a dialog asks for the current one, which
                    // Update sends as oldPassword. If the field is empty, currentPassword is
                    // cleared so no password change is sent.
                    if (verify(VERIFY_UPDATE)) {
                        if (!edPassword.getText().toString().equals("")) {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View layout = inflater.inflate(R.layout.verifylogin, (ViewGroup) activity.findViewById(R.layout.verifylogin));

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getResources().getString(R.string.confirm_password_change));
                            builder.setView(layout);

                            builder.setPositiveButton(context.getString(R.string.proceed), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The current password is read from the dialog's own layout,
                                    // not from the form.
                                    currentPassword = ((EditText) layout.findViewById(R.id.password)).getText().toString();
                                    RommeActivity.trackEvent("EditUser", "Click", "UpdateData");
                                    update();
                                }
                            });

                            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            builder.create().show();
                        } else {
                            RommeActivity.trackEvent("EditUser", "Click", "UpdateData");
                            currentPassword = null;
                            update();
                        }
                    }
                }
            });
        } else {
            // Create mode hides every Facebook control. FacebookConnect sends the stored account
            // ID, and Register saves that ID only on success.
            editMode = false;

            setFacebook.setVisibility(View.GONE);
            fbConnected.setVisibility(View.GONE);

            title.setText(getString(R.string.create_account));

            saveAccount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (settings.getBoolean("haptic_feedback", true)) {
                        v.setHapticFeedbackEnabled(true);
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // register runs verify in create mode and shows the loader before it starts a
                    // task.
                    register();
                }
            });
        }

        // Asks any image picker for a square crop using the crop fields. The picture comes back
        // under RESULT_SELECT_PICTURE, either as a URI or as a bitmap in the data extra.
        setPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (settings.getBoolean("haptic_feedback", true)) {
                    v.setHapticFeedbackEnabled(true);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", aspectX);
                intent.putExtra("aspectY", aspectY);
                intent.putExtra("outputX", outputX);
                intent.putExtra("outputY", outputY);
                intent.putExtra("scale", scale);
                intent.putExtra("return-data", return_data);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                // The extra is the inverse of faceDetection, so a true field turns detection on.
                intent.putExtra("noFaceDetection", !faceDetection);
                RommeActivity.trackEvent("EditUser", "Click", "AddImage");
                startActivityForResult(intent, RESULT_SELECT_PICTURE);
            }
        });

        // Disconnect asks for confirmation and logs out of the SDK. It then always starts the
        // server unlink and the local cleanup, even if logout threw.
        facebookDisconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.disconnect_from_facebook))
                    .setMessage(getString(R.string.disconnect_from_facebook_text))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                RommeActivity.trackEvent("EditUser", "Click", "FacebookDisconnect");
                                facebook.logout(context);
                            } catch (MalformedURLException e) {
                                Logger.log(e.getMessage());
                            } catch (Exception e) {
                                Logger.log(e.getMessage());
                            }
                            new FacebookDisconnect().execute();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
            }
        });

        edPassword.setTypeface(Typeface.DEFAULT);
        edPassword.setTransformationMethod(new PasswordTransformationMethod());

        edPassword2.setTypeface(Typeface.DEFAULT);
        edPassword2.setTransformationMethod(new PasswordTransformationMethod());

        // When the screen opens as a share target with an image stream, the shared picture becomes
        // selectedImage and the picker button is hidden. Shared text returns early and skips the
        // scroll step below.
        if (Intent.ACTION_SEND.equals(action)) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                setPhoto.setVisibility(View.GONE);
                selectedImage = BitmapFactory.decodeFile(ImageLoader.getRealPathFromURI((Uri) extras.getParcelable(Intent.EXTRA_STREAM), activity));
                photo.setImageBitmap(selectedImage);
                photo.setVisibility(View.VISIBLE);
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                return;
            }
        }

        // Posting the scroll delays it until the view has been laid out, so fullScroll sees the
        // final content height.
        if (extras.getBoolean("scroll")) {
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

    }

    /**
     * The analytics screen name depends on the mode chosen in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (editMode)
            RommeActivity.trackScreen("EditUser");
        else
            RommeActivity.trackScreen("RegisterUser");
    }

    protected void onDestroy() {
        context = null;
        System.runFinalization();
        System.gc();

        super.onDestroy();
    }

    /**
     * Loads the account photo in the background. A cached file younger than one day (24*60*60*1000
     * = 86,400,000 ms) is decoded; an older or missing one is downloaded and rewritten. The file
     * name is the URL hash with any minus sign dropped, so a hash of -123456 gives 123456.jpg.
     */
    private class LoadUserImage extends AsyncTask<URL, Integer, Long> {
        private Bitmap image;
        protected Long doInBackground(URL... urls) {
            String url = "http://apps.service.example/imaging/user/" + settings.getString("ImageGuid", "");
            String filename = String.valueOf(url.hashCode()).replace("-", "") + ".jpg";
            File f = new File(cacheDir, filename);
            Date date = new Date();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // 16 KB scratch buffer for the decoder. Of the two loaders, only this one passes
            // decode options.
            options.inTempStorage = new byte[16 * 1024];

            if (f.exists()) {
                if ((date.getTime() - f.lastModified()) > (24 * 60 * 60 * 1000)) {
                    image = downloadImage(url, f);
                } else {
                    image = BitmapFactory.decodeFile(f.getPath(), options);
                }
            } else {
                image = downloadImage(url, f);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the UI thread, so the view can be touched here. A failed load passes a null
         * bitmap, which clears the image.
         */
        protected void onPostExecute(Long result) {
            postLoadUserImage(image);
        }

        protected void onPreExecute() {
        }
    }

    /**
     * Uses the same one-day cache rule as LoadUserImage, for the Facebook profile picture. It
     * relies on FacebookData having set facebookId before it runs.
     */
    private class LoadFacebookImage extends AsyncTask<URL, Integer, Long> {
        private Bitmap image;
        protected Long doInBackground(URL... urls) {
            String url = "https://graph.facebook.com/" + facebookId + "/picture";
            String filename = String.valueOf(url.hashCode()).replace("-", "") + ".jpg";
            File f = new File(cacheDir, filename);
            Date date = new Date();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[16 * 1024];

            if (f.exists()) {
                if ((date.getTime() - f.lastModified()) > (24 * 60 * 60 * 1000)) {
                    image = downloadImage(url, f);
                } else {
                    image = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            } else {
                image = downloadImage(url, f);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            postLoadFacebookImage(image);
        }

        protected void onPreExecute() {
        }
    }

    private void postLoadUserImage(Bitmap image) {
        photo.setImageBitmap(image);
    }

    /**
     * fbimage is the picture shown inside the connected panel.
     */
    private void postLoadFacebookImage(Bitmap image) {
        ((ImageView) findViewById(R.id.fbimage)).setImageBitmap(image);
    }

    /**
     * Fetches and decodes the image, then writes a JPEG copy to f for the cache. Any exception is
     * logged and gives null, and try-with-resources closes the stream either way. If decoding
     * itself returns null, writeFile's own catch absorbs the failure and null is returned.
     */
    public Bitmap downloadImage(String url, File f) {
        Bitmap bitmap = null;
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in);
            writeFile(bitmap, f);
        } catch (Exception exception) {
            Logger.log(exception.getMessage());
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Replaces only the last occurrence of target, and returns the input unchanged when there is
     * none. For example, replaceLast("a.b.c", ".", "_") gives "a.b_c".
     */
    public String replaceLast(String original, String target, String replacement) {
        int index = original.lastIndexOf(target);
        if (index == -1)
            return original;
        else
            return original.substring(0, index) + replacement + original.substring(index + target.length());
    }

    /**
     * Writes bmp as JPEG at quality 80, overwriting f. Errors are logged, not thrown, and the
     * stream is closed in finally.
     */
    private void writeFile(Bitmap bmp, File f) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception ex) {
                Logger.log(ex.getMessage());
            }
        }
    }

    /**
     * Handles both picker results, then always passes the result to the Facebook SDK. The SDK
     * completes an authorize flow started from this activity only through this callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_SELECT_PICTURE:
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri != null)
                        photo.setImageURI(selectedImageUri);
                    else
                        photo.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
                    photo.setVisibility(View.VISIBLE);
                    // Reading the bitmap back from the ImageView makes the URI case and the
                    // data-extra case end in the same selectedImage.
                    selectedImage = ((BitmapDrawable) photo.getDrawable()).getBitmap();
                    Logger.log("photo and visibility set");
                }
                break;
            case RESULT_SELECT_SKIPASS:
                if (resultCode == RESULT_OK) {
                    // A missing or empty skipass extra leaves the field unchanged.
                    if (data.getStringExtra("skipass") != null && !data.getStringExtra("skipass").equals("")) {
                        edSkipass.setText(data.getStringExtra("skipass"));
                    }
                }
                break;
        }
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Runs verify in create mode, so both passwords are required. Only then does it show the
     * loader and choose a task by mode.
     */
    private void register() {
        if (verify(VERIFY_CREATE)) {
            showLoader(context.getResources().getString(R.string.registering));
            if ("edit".equals(extras.getString("mode"))) {
                new Update().execute();
            } else {
                new Register().execute();
            }
        }
    }

    /**
     * Runs on the UI thread after Register. Success hands ACCOUNT_CREATED back to the caller and
     * closes the screen. Failure shows errorMessage, which stays the timeout text unless the
     * server sent its own message.
     */
    private void postRegister() {
        if (loader != null)
            loader.dismiss();

        if (accountCreated) {
            accountCreated = false;
            Intent intent = new Intent();
            setResult(RommeActivity.ACCOUNT_CREATED, intent);
            finish();
        } else {
            Logger.toast(AccountActivity.this, errorMessage, Logger.CODE_ERROR);
        }
    }

    /**
     * Does no checking of its own; the edit-mode save listener has already called verify.
     */
    private void update() {
        showLoader(context.getResources().getString(R.string.updating));
        if ("edit".equals(extras.getString("mode"))) {
            new Update().execute();
        } else {
            new Register().execute();
        }
    }

    /**
     * Runs on the UI thread after Update, including any photo upload. On success the chosen
     * password is written to preferences again.
     */
    private void postUpdate() {
        if (loader != null)
            loader.dismiss();

        if (accountUpdated) {
            accountUpdated = false;
            Logger.toast(AccountActivity.this, getString(R.string.account_updated), Logger.CODE_NORMAL);
            editor.putString("password", password);
            editor.commit();
        } else {
            Logger.toast(AccountActivity.this, getString(R.string.account_updated_fail), Logger.CODE_ERROR);
        }

        if (imageUpdated) {
        }
    }

    /**
     * Posts the new account as JSON to CreateUser, with 30-second connect and read timeouts. The
     * password goes through Password.encrypt, and any photo is sent inline as base64 JPEG. On a
     * reply with a CreateUserResult and no ErrorMessage, the server's names, id and top-list flag
     * are stored with the login email and password, and accountCreated is set.
     */
    private class Register extends AsyncTask<URL, Integer, Long> {

        protected Long doInBackground(URL... urls) {

            String url = "http://apps.service.example/Release/Android/2.2/Services/UserService.svc/CreateUser";

            // Preset so that a failure without a server message still has text to show.
            errorMessage = getString(R.string.register_fail_timeout);

            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
            HttpResponse response = null;
            JSONObject json = new JSONObject();

            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/json; charset=utf-8");
                json.put("firstName", firstname);
                json.put("lastName", lastname);
                json.put("emailAddress", emailaddress);
                json.put("password", Password.encrypt(password));
                json.put("chipId", chipid);
                json.put("showOnTopList", showOnTopList);

                // Without a picked photo, base64image is sent as an empty string.
                if (selectedImage != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, imgQuality, baos);
                    byte[] b = baos.toByteArray();
                    json.put("base64image", Base64.encodeBytes(b));
                } else
                    json.put("base64image", "");

                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(se);

                response = client.execute(post);
            } catch (Exception e) {
                Logger.log(e.toString());
                errorMessage = getString(R.string.register_fail_timeout);
            }

            if (response != null) {
                try {
                    InputStream in = response.getEntity().getContent();
                    String result = RestClient.convertStreamToString(in);

                    Logger.log(result);

                    // A reply without CreateUserResult is logged raw and leaves errorMessage at
                    // the timeout text.
                    if (result != null) {
                        JSONObject jsondata = new JSONObject(result);
                        if (jsondata != null) {
                            if (!jsondata.isNull("CreateUserResult")) {
                                JSONObject jsonres = jsondata.getJSONObject("CreateUserResult");
                                Logger.log(jsonres.toString(1));
                                if (jsonres.isNull("ErrorMessage")) {
                                    editor.putString("username", emailaddress);
                                    editor.putString("password", password);
                                    editor.putString("FirstName", jsonres.getString("FirstName"));
                                    editor.putString("LastName", jsonres.getString("LastName"));
                                    editor.putString("ID", jsonres.getString("Id"));
                                    editor.putBoolean("showOnTopList", jsonres.getBoolean("ShowOnTopList"));
                                    editor.commit();
                                    accountCreated = true;
                                } else {
                                    accountCreated = false;
                                    errorMessage = jsonres.getString("ErrorMessage");
                                }
                            } else {
                                Logger.log(result);
                                accountCreated = false;
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.log(e.toString());
                } catch (IOException e) {
                    Logger.log(e.toString());
                } catch (JSONException e) {
                    Logger.log(e.toString());
                }
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            postRegister();
        }

        protected void onPreExecute() {
        }
    }

    /**
     * Posts the edited account to UpdateUser with the same timeouts as Register. Unlike Register,
     * it stores the form's own values on success rather than values returned by the server.
     */
    private class Update extends AsyncTask<URL, Integer, Long> {

        protected Long doInBackground(URL... urls) {

            String updateUrl = "http://apps.service.example/Release/Android/2.2/Services/UserService.svc/UpdateUser";

            // postUpdate shows fixed success and failure texts and does not read this field.
            errorMessage = "";

            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
            HttpResponse response = null;

            try {
                JSONObject json = new JSONObject();
                // The account is identified by the ID that Register stored.
                json.put("id", settings.getString("ID", ""));
                json.put("firstName", firstname);
                json.put("lastName", lastname);
                json.put("emailAddress", emailaddress);
                json.put("chipId", chipid);
                json.put("showOnTopList", showOnTopList);

                // Passwords are sent only after the user confirmed a change in the dialog. Empty
                // strings tell the server to keep the current password.
                if (currentPassword != null) {
                    json.put("newPassword", Password.encrypt(password));
                    json.put("oldPassword", Password.encrypt(currentPassword));
                } else {
                    json.put("newPassword", "");
                    json.put("oldPassword", "");
                }

                HttpPost post = new HttpPost(updateUrl);
                post.setHeader("Content-Type", "application/json; charset=utf-8");
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(se);
                response = client.execute(post);
                Logger.log("UpdateUser\n" + json.toString(1));
            } catch (Exception e) {
                Logger.log(e.toString());
                errorMessage = getString(R.string.update_fail_timeout);
            }

            if (response != null) {
                try {
                    InputStream in = response.getEntity().getContent();
                    String result = RestClient.convertStreamToString(in);
                    Logger.log(result);
                    if (result != null) {
                        JSONObject jsondata = new JSONObject(result);
                        Logger.log("UpdateUserResult\n" + jsondata.toString(1));
                        if (jsondata != null) {
                            if (!jsondata.isNull("UpdateUserResult")) {
                                JSONObject jsonres = jsondata.getJSONObject("UpdateUserResult");
                                if (jsonres.isNull("ErrorMessage")) {
                                    editor.putString("username", emailaddress);
                                    editor.putString("FirstName", firstname);
                                    editor.putString("LastName", lastname);
                                    editor.putString("password", password);
                                    editor.putString("ChipId", chipid);
                                    editor.putBoolean("showOnTopList", showOnTopList);
                                    editor.commit();

                                    accountUpdated = true;
                                    // RESULT_OK lets the calling screen know the account data
                                    // changed.
                                    setResult(RESULT_OK, null);
                                } else {
                                    accountUpdated = false;
                                    errorMessage = jsonres.getString("ErrorMessage");
                                }
                            } else {
                                accountUpdated = false;
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.log(e.toString());
                } catch (IOException e) {
                    Logger.log(e.toString());
                } catch (JSONException e) {
                    Logger.log(e.toString());
                }
            }

            // The photo upload runs on this same background thread after the data update, whatever
            // that update returned. postUpdate therefore runs only after both are done.
            if (selectedImage != null) {
                uploadImage();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            postUpdate();
        }

        protected void onPreExecute() {
        }
    }

    /**
     * Spinner dialog that the user cannot cancel. It stays until postRegister or postUpdate
     * dismisses it.
     */
    private void showLoader(String message) {
        loader = new ProgressDialog(context);
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setTitle(message);
        loader.setMessage(context.getResources().getString(R.string.please_wait));
        loader.setCancelable(false);
        loader.show();
    }

    /**
     * Checks the form and reports problems as toasts. It returns true only if the required fields
     * are filled and the two password fields are equal.
     */
    private boolean verify(int mode) {
        boolean verified = true;
        String fields = getString(R.string.fields);
        String errortype = "";

        if (edFirstName.getText().toString().equals("")) {
            verified = false;
            errortype += getString(R.string.first_name);
        }

        if (edLastName.getText().toString().equals("")) {
            verified = false;
            // Missing field names are joined with commas. For example, an empty first name and an
            // empty email give first_name + ", " + email in the toast.
            if (errortype.length() > 0) errortype += ", ";
            errortype += getString(R.string.last_name);
        }

        if (edEmailAddress.getText().toString().equals("")) {
            verified = false;
            if (errortype.length() > 0) errortype += ", ";
            errortype += getString(R.string.email);
        }

        if (mode == VERIFY_CREATE) {
            if (edPassword.getText().toString().equals("")) {
                verified = false;
                if (errortype.length() > 0) errortype += ", ";
                errortype += getString(R.string.password);
            }

            if (edPassword2.getText().toString().equals("")) {
                verified = false;
                if (errortype.length() > 0) errortype += ", ";
                errortype += getString(R.string.password_verify);
            }
        }

        // This check runs in both modes. Two empty fields count as equal, so editing without a new
        // password passes.
        if (!edPassword.getText().toString().equals(edPassword2.getText().toString())) {
            verified = false;
            Logger.toast(this, getString(R.string.password_not_matching), Logger.CODE_WARNING);
        }

        // Values are copied only when the check passes. Names, email and ski pass are trimmed; the
        // password is not.
        if (verified) {
            firstname = edFirstName.getText().toString().trim();
            lastname = edLastName.getText().toString().trim();
            emailaddress = edEmailAddress.getText().toString().trim();
            chipid = edSkipass.getText().toString().trim();
            showOnTopList = cbShowOnTopList.isChecked();
            // An empty password field falls back to the stored password, so later preference
            // writes still carry one.
            if (!edPassword.getText().toString().equals(""))
                password = edPassword.getText().toString();
            else
                password = settings.getString("password", "");
        } else {
            // When only the passwords differ, errortype is empty and only the mismatch toast
            // appears.
            if (!errortype.equals("")) {
                Logger.toast(this, fields + " " + errortype + " " + getString(R.string.must_be_entered), Logger.CODE_WARNING);
            }
        }

        return verified;
    }

    /**
     * Asks the Graph API for /me and keeps the name, wrapped in bold HTML, and the id. Any failure
     * is logged and leaves both fields unchanged.
     */
    private class FacebookData extends AsyncTask<URL, Integer, Long> {
        protected Long doInBackground(URL... urls) {
            try {
                String result = facebook.request("/me");
                Logger.log(result);
                try {
                    JSONObject jfb = new JSONObject(result);
                    facebookName = Html.fromHtml("<b>" + jfb.getString("name") + "</b>");
                    facebookId = jfb.getString("id");
                } catch (JSONException e) {
                    Logger.log(e.toString());
                }
            } catch (MalformedURLException e) {
                Logger.log(e.toString());
            } catch (IOException e) {
                Logger.log(e.toString());
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            postFacebookData();
        }

        protected void onPreExecute() {
        }
    }

    /**
     * Order matters here. The stored fb_userid is checked before it is overwritten, so
     * FacebookConnect links the account on the server only when no id was stored. The picture load
     * and the new fb_userid both use the facebookId that FacebookData set.
     */
    private void postFacebookData() {
        TextView t = (TextView) findViewById(R.id.fbtext);

        if (settings.getString("fb_userid", "").equals("")) {
            new FacebookConnect().execute();
        }

        new LoadFacebookImage().execute();
        editor.putString("fb_userid", facebookId);
        editor.commit();
        t.setText(facebookName);
    }

    /**
     * Sends the account ID, Facebook id and token to AddUserFacebook. fbConnectionSuccess is set
     * as soon as a response arrives, before the reply is parsed, and the reply is only logged.
     */
    private class FacebookConnect extends AsyncTask<URL, Integer, Long> {
        protected Long doInBackground(URL... urls) {

            String url = "http://apps.service.example/Release/Android/2.2/Services/UserService.svc/AddUserFacebook";

            errorMessage = "";

            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
            JSONObject json = new JSONObject();

            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/json; charset=utf-8");
                json.put("id", settings.getString("ID", ""));
                json.put("facebookId", facebookId);
                json.put("facebookToken", facebookToken);
                Logger.log("AddUserFacebook\n" + facebookId);
                StringEntity se = new StringEntity(json.toString());
                post.setEntity(se);
                HttpResponse response = client.execute(post);
                fbConnectionSuccess = true;
                Logger.log("AddUserFacebookResult\n" + new JSONObject(RestClient.convertStreamToString(response.getEntity().getContent())).toString(1));
            } catch (Exception e) {
                Logger.log(e.toString());
                errorMessage = getString(R.string.fbconnect_fail_timeout);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            postFacebookConnect();
        }

        protected void onPreExecute() {
            fbConnectionSuccess = false;
        }
    }

    /**
     * Only logs; no view changes on either outcome.
     */
    private void postFacebookConnect() {
        if (fbConnectionSuccess) {
            Logger.log("Facebook connection success");
        }
    }

    /**
     * Asks RemoveUserFacebook to unlink the stored account ID. The reply is only logged.
     */
    private class FacebookDisconnect extends AsyncTask<URL, Integer, Long> {
        protected Long doInBackground(URL... urls) {

            String url = "http://apps.service.example/Release/Android/2.2/Services/UserService.svc/RemoveUserFacebook";

            errorMessage = "";

            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
            JSONObject json = new JSONObject();

            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/json; charset=utf-8");

                json.put("id", settings.getString("ID", ""));
                Logger.log("RemoveUserFacebook\n" + json.toString(1));

                StringEntity se = new StringEntity(json.toString());
                post.setEntity(se);
                HttpResponse response = client.execute(post);

                Logger.log("RemoveUserFacebook\n" + new JSONObject(RestClient.convertStreamToString(response.getEntity().getContent())).toString(1));
            } catch (Exception e) {
                Logger.log(e.toString());
                errorMessage = getString(R.string.fbconnect_fail_timeout);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            postFacebookDisconnect();
        }

        protected void onPreExecute() {
        }
    }

    /**
     * Runs after the server call whatever its outcome. It clears the saved token, expiry and
     * Facebook user id, and shows the connect button again.
     */
    private void postFacebookDisconnect() {
        editor.remove("fb_accesstoken");
        editor.remove("fb_accessexpires");
        editor.remove("fb_userid");
        editor.commit();

        facebookToken = null;
        facebookId = null;

        setFacebook.setVisibility(View.VISIBLE);
        fbConnected.setVisibility(View.GONE);
    }

    /**
     * Called from Update's background thread. Sends the photo as base64 JPEG at imgQuality, with
     * the account ID, to SaveCustomerImage. A non-null SaveCustomerImageResult has a fixed path
     * prefix removed and is stored as ImageGuid, the id that LoadUserImage puts into the photo
     * URL.
     */
    private void uploadImage() {
        Logger.log("IMAGE UPLOAD");

        String imageUrl = "http://apps.service.example/Release/Android/2.2/Services/UserService.svc/SaveCustomerImage";

        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 30000);

        HttpResponse response = null;

        try {
            HttpPost post = new HttpPost(imageUrl);
            post.setHeader("Content-Type", "application/json; charset=utf-8");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            selectedImage.compress(Bitmap.CompressFormat.JPEG, imgQuality, baos);
            byte[] b = baos.toByteArray();

            JSONObject json = new JSONObject();
            json.put("id", settings.getString("ID", ""));
            json.put("base64image", Base64.encodeBytes(b));
            StringEntity se = new StringEntity(json.toString());
            post.setEntity(se);

            response = client.execute(post);
        } catch (Exception e) {
            Logger.log(e.toString());
        }

        if (response != null) {
            try {
                InputStream in = response.getEntity().getContent();
                String result = RestClient.convertStreamToString(in);

                if (result != null) {
                    JSONObject jsondata = new JSONObject(result);
                    Logger.log(jsondata.toString(1));
                    if (jsondata != null) {
                        if (!jsondata.isNull("SaveCustomerImageResult")) {
                            imageUpdated = true;
                            editor.putString("ImageGuid", jsondata.getString("SaveCustomerImageResult").replace("E:\\System\\apps.service.example\\", ""));
                            editor.commit();
                            setResult(RESULT_OK, null);
                        } else {
                            imageUpdated = false;
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the media store images URI for external storage when it is mounted, and the internal
     * one otherwise.
     */
    private Uri getUri() {
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
