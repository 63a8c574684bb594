/*
 * Shows a settings dialog whose checkboxes load their first state from a private SharedPreferences
 * file and write each change straight back, sending an analytics event for every toggle. The boot
 * checkbox also enables or disables the BootReceiver component, and the email checkbox opens a
 * Google account chooser through the host Activity. The host Activity must pass the chooser's
 * result to onActivityResult. That method saves the account name, builds a Gmail client for it and
 * starts AsyncLoadTasks, with this dialog as the TaskCallback that counts running tasks. Two
 * clickable spans open the support and privacy URLs and close the dialog.
 */
package com.htc.accessory.fetch;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.htc.accessory.fetch.utils.AsyncLoadTasks;
import com.htc.accessory.fetch.utils.BootReceiver;
import com.htc.accessory.fetch.utils.EasyTracker;
import com.htc.accessory.fetch.utils.TaskCallback;

import java.util.Arrays;
import java.util.List;

public class SettingsDialog extends Dialog implements TaskCallback  {


    static final int REQUEST_AUTHORIZATION = 1;
    /**
     * Request code for the account chooser. onActivityResult acts only on this value, so the host
     * must pass the same code back.
     */
    static final int REQUEST_ACCOUNT_PICKER = 2;
    /**
     * Key under which the chosen account name is stored in the PREFERENCE_FILE_NAME file.
     */
    static final String PREF_ACCOUNT_NAME = "accountName";

    /**
     * Name of the private preferences file. The constructor, the checkbox listeners and
     * onActivityResult all use it, and the PREFERENCE_KEY constants below are keys inside it.
     */
    public static final String PREFERENCE_FILE_NAME = "HTCFETCHPREFS";
    public static final String PREFERENCE_KEY_DEBUGMODE = "DEBUGMODE";
    public static final String PREFERENCE_KEY_STARTONBOOT = "STARTONBOOT";
    public static final String PREFERENCE_KEY_FIRSTRUN_LIST = "FIRSTRUNLIST";
    public static final String PREFERENCE_KEY_SHOWOVERLAYS = "SHOWOVERLAYS";
    public static final String PREFERENCE_KEY_PLAYSERVICES = "PLAY";
    public static final String PREFERENCE_KEY_SENDEMAIL = "SENDEMAIL";

   /**
    * Splitting on ';' turns the string into a list. With no ';' present, the list holds exactly
    * one OAuth scope, the Gmail compose scope, which the credential requests.
    */
   private final List<String> SCOPE = Arrays.asList("https://www.googleapis.com/auth/gmail.compose".split(";"));

    /**
     * Transport and JSON factory shared by every Gmail client that setGmailService builds.
     */
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Created only when the email box is checked. setGmailService uses it, so an account result
     * must follow that check on the same dialog instance.
     */
    private GoogleAccountCredential credential;


    private SharedPreferences preferences;

    private boolean alwaysShowOverlays;
    private boolean startOnReboot;

    /**
     * Raised by addNumAsyncTasks and lowered by subtractNumAsyncTasks. Nothing here clamps it, so
     * it goes below zero if subtract is called more often than add.
     */
    int numAsyncTasks;

    private Activity activity;


    public Context mContext;

    protected View view;

    protected TextView supportlink, privacylink, version;

    public SettingsDialog(Activity aContext, int Theme, BluetoothLeService mBluetoothLeService) {

        super(aContext, Theme);
        activity = aContext;

        mContext = activity;

        // requestWindowFeature must run before setContentView or the platform throws, and the left
        // icon set below depends on this feature.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);


        setContentView(R.layout.settings);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
        getWindow().setTitleColor(Color.WHITE);
        view = findViewById(R.id.settings);
        supportlink = (TextView) findViewById(R.id.link);
        privacylink = (TextView) findViewById(R.id.privacylink);
        version = (TextView) findViewById(R.id.version1);

        String versionName = "";
        PackageInfo pInfo;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;


        } catch (NameNotFoundException e) {
            // version suffix stays empty
        }
        // Appends a space and the version name to the label text from the layout. If the package
        // lookup failed, only the space is added.
        version.setText(version.getText() + " " + versionName);

        CheckBox checkboxalwaysshow = (CheckBox) findViewById(R.id.checkbocalwaysshow);
        CheckBox checkboxrestartonboot = (CheckBox) findViewById(R.id.checkboxrestartonboot);
        CheckBox checkboxemail = (CheckBox) findViewById(R.id.checkboxemail);
        CheckBox checkboxplay = (CheckBox) findViewById(R.id.checkboxdisableplay);
        View checkboxspace = findViewById(R.id.checkboxspace);
        View checkboxspace1 = findViewById(R.id.checkboxspace1);
        View checkboxspacetop = findViewById(R.id.checkboxspacetop);


        // Each link is a SpannableString with one ClickableSpan covering its full length.
        // LinkMovementMethod is what routes taps on the TextView to the span's onClick.
        SpannableString spanstrsupport = new SpannableString(mContext.getResources().getString(R.string.htcfetchsupport));
        ClickableSpan clickableSpansupport = new ClickableSpanExtended(mContext.getResources().getString(R.string.htcfetchsupport));
        spanstrsupport.setSpan(clickableSpansupport, 0, spanstrsupport.length(), 0);
        supportlink.setText(spanstrsupport);
        supportlink.setMovementMethod(new LinkMovementMethod());

        SpannableString spanstrprivacy = new SpannableString(mContext.getResources().getString(R.string.htcfetchprivacyy));
        ClickableSpan clickableSpanprivacy = new ClickableSpanExtended2(mContext.getResources().getString(R.string.htcfetchprivacyy));
        spanstrprivacy.setSpan(clickableSpanprivacy, 0, spanstrprivacy.length(), 0);
        privacylink.setText(spanstrprivacy);
        privacylink.setMovementMethod(new LinkMovementMethod());


        // Animation resource 0 turns off the window's enter and exit animations.
        getWindow().setWindowAnimations(0);

        // The same file and mode are used in onActivityResult.
        preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults when a key is missing: overlays off, start on boot on, Play services off, email
        // off. The default of true only ticks the box; the BootReceiver state changes only when
        // the box is toggled.
        alwaysShowOverlays = preferences.getBoolean(PREFERENCE_KEY_SHOWOVERLAYS, false);
        startOnReboot = preferences.getBoolean(PREFERENCE_KEY_STARTONBOOT, true);
        boolean isGPS = preferences.getBoolean(PREFERENCE_KEY_PLAYSERVICES, false);
        boolean isEmail = preferences.getBoolean(PREFERENCE_KEY_SENDEMAIL, false);

        // setChecked runs before any listener is attached below, so loading the stored values
        // neither writes preferences nor sends events.
        checkboxalwaysshow.setChecked(alwaysShowOverlays);
        // Looks up the framework's holo light checkbox drawable by name at runtime and applies it
        // to all four boxes. getIdentifier returns 0 when no resource of that name exists.
        int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        checkboxalwaysshow.setButtonDrawable(resId);

        checkboxrestartonboot.setChecked(startOnReboot);
        checkboxrestartonboot.setButtonDrawable(resId);

        checkboxemail.setChecked(isEmail);
        checkboxemail.setButtonDrawable(resId);

        checkboxplay.setChecked(isGPS);
        checkboxplay.setButtonDrawable(resId);
        isGPS = preferences.getBoolean(PREFERENCE_KEY_PLAYSERVICES, false);

        // The email box appears only when three things hold: the static debug flag is on, the host
        // is a DeviceControlActivity, and the stored Play services flag is true. In that case the
        // three spacer views are removed. Otherwise the spacers show and the email box is hidden.
        if((BluetoothLeService.debugMode)&&(activity instanceof  DeviceControlActivity)&&(isGPS))
        {
            checkboxspacetop.setVisibility(View.GONE);
            checkboxspace1.setVisibility(View.GONE);
            checkboxspace.setVisibility(View.GONE);
            checkboxemail.setVisibility(View.VISIBLE);
        }
        else
        {
            checkboxspacetop.setVisibility(View.VISIBLE);
            checkboxspace1.setVisibility(View.VISIBLE);
            checkboxspace.setVisibility(View.VISIBLE);
            checkboxemail.setVisibility(View.GONE);
        }

        // Saves the flag synchronously with commit and logs it. A later constructor run reads this
        // flag to decide whether the email box is shown.
        checkboxplay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREFERENCE_KEY_PLAYSERVICES, isChecked);
                editor.commit();
                EasyTracker easyTracker = EasyTracker.getInstance(mContext);
                easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("settings_playservices").setLabel("" + isChecked).build());

            }
        });

        // When checked, saves the flag, builds an OAuth2 credential for SCOPE and asks the host
        // Activity to show the account chooser; the chosen account arrives later in
        // onActivityResult. Unchecking only clears the flags and leaves any stored account name in
        // place.
        checkboxemail.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREFERENCE_KEY_SENDEMAIL, isChecked);
                editor.commit();
                EasyTracker easyTracker = EasyTracker.getInstance(mContext);
                easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("settings_sendemail").setLabel("" + isChecked).build());
                if (isChecked) {

                    credential = GoogleAccountCredential.usingOAuth2(activity, SCOPE);
                    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                }
                // The static flag is set at once, before any account has been chosen or any Gmail
                // client exists.
                BluetoothLeService.sendEmail = isChecked;
            }
        });

        // Only saves the overlay flag and logs the change. The alwaysShowOverlays field keeps its
        // value from construction.
        checkboxalwaysshow.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREFERENCE_KEY_SHOWOVERLAYS, isChecked);
                editor.commit();
                EasyTracker easyTracker = EasyTracker.getInstance(mContext);
                easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("settings_alwaysshowhelp").setLabel("" + isChecked).build());
            }
        });

        checkboxrestartonboot.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The receiver component is switched first and the flag is saved afterwards, so
                // both reflect the same choice once the handler returns.
                startOnReboot = isChecked;
                setStartOnReboot(startOnReboot);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREFERENCE_KEY_STARTONBOOT, startOnReboot);
                editor.commit();
                EasyTracker easyTracker = EasyTracker.getInstance(mContext);
                easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("settings_launchonboot").setLabel("" + isChecked).build());
            }
        });
    }

    /**
     * Closes the dialog when a touch lands outside the decor view's hit rectangle. The event is
     * still passed on to normal dispatch, so touches inside reach their views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Enables or disables BootReceiver in the package manager, which decides whether the component
     * gets broadcasts. DONT_KILL_APP keeps the running process alive after the change. Returns its
     * argument unchanged.
     */
    private boolean setStartOnReboot(boolean onoff) {

        if (onoff) {
            ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
            PackageManager pm = mContext.getPackageManager();

            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
            PackageManager pm = mContext.getPackageManager();

            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        return onoff;
    }

    public void setFocus() {
        view.requestFocus();
    }


    private Gmail service;

    /**
     * Needs the credential created by the email listener. Binds that credential to accountName,
     * builds a Gmail client with the shared transport and JSON factory, and stores it through
     * setService so getService returns it.
     */
    private void setGmailService(String accountName) {
        credential.setSelectedAccountName(accountName);
        Gmail.Builder builder = new Gmail.Builder(httpTransport, jsonFactory, credential);
        builder.setApplicationName("HTCFetch/1.4");
        service = builder.build();
        setService(service);
    }


    /**
     * A Dialog has no activity-result mechanism of its own, so the request goes to the host
     * Activity. That Activity must call this dialog's onActivityResult to finish the flow.
     */
    public void startActivityForResult(Intent intent, int request) {
        activity.startActivityForResult(intent, request);

    }


    /**
     * Acts only on a successful chooser result that carries an account name. A cancelled chooser,
     * missing extras or a null name leave the preferences and the service unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // Opens the same private file by name, so the saved account name is also
                        // visible through the preferences field.
                        SharedPreferences settings =
                                activity.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.commit();
                        setGmailService(accountName);
                        // Builds a Device in the connecting state with an empty connect date. It
                        // is passed with the preferences to AsyncLoadTasks, which gets this dialog
                        // as its callback.
                        Device device = new Device("0123456789", "HTC Fetch Email Setup Test");
                        device.setConnectDate("");
                        device.setConnectionState(Device.STATE_CONNECTING);
                        AsyncLoadTasks.run(this, settings, device, activity);
                    }
                }
                break;

        }
    }

    public Gmail getService() {
        return service;
    }

    public void setService(Gmail service) {
        this.service = service;
    }

    /**
     * TaskCallback counter hooks. AsyncLoadTasks receives this dialog, so it can raise and lower
     * the count of running tasks here.
     */
    @Override
    public void addNumAsyncTasks() {
        numAsyncTasks++;
    }

    @Override
    public void subtractNumAsyncTasks() {
        numAsyncTasks--;
    }

    @Override
    public int getNumAsyncTasks() {
        return numAsyncTasks;
    }

    /**
     * Progress hooks required by TaskCallback. Both are empty, so no progress is shown while tasks
     * run.
     */
    @Override
    public void startTaskProgress() {


    }

    @Override
    public void stopTaskProgress() {

    }


    /**
     * Span for the support link. Its URL comes from a string resource. A click opens the URL with
     * ACTION_VIEW, closes the dialog and logs the click. mContext is the host Activity, so
     * startActivity needs no new-task flag.
     */
    class ClickableSpanExtended extends ClickableSpan {
        String clicked;
        String url;


        public ClickableSpanExtended(String str) {
            super();
            clicked = str;
            url = mContext.getResources().getString(R.string.htcfetchsupporturl);
        }

        @Override
        public void onClick(View widget) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
            dismiss();
            EasyTracker easyTracker = EasyTracker.getInstance(mContext);
            easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("settings_link").setLabel("htcfetchsupport").build());

        }

        /**
         * Replaces the default link look: the text is drawn in holo light blue and underlined.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
            ds.setUnderlineText(true);
        }
    }


    /**
     * Works like ClickableSpanExtended but opens the privacy URL and logs the privacy label.
     */
    class ClickableSpanExtended2 extends ClickableSpan {
        String clicked;
        String url;


        public ClickableSpanExtended2(String str) {
            super();
            clicked = str;
            url = mContext.getResources().getString(R.string.htcfetchprivacyurl);
        }

        @Override
        public void onClick(View widget) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
            dismiss();
            EasyTracker easyTracker = EasyTracker.getInstance(mContext);
            easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("settings_link").setLabel("htcfetchprivacy").build());

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
            ds.setUnderlineText(true);
        }
    }
}
