/*
 * Emails the account holder a status report for one device through the Gmail API, on a background
 * thread. run creates a task that copies the device's name and coordinates. doInBackground then
 * builds a MIME message from the authenticated user to the account name stored in preferences,
 * encodes it, and sends it with the Gmail service held by CommonAsyncTask, which also handles
 * progress counting and failure logging.
 */
package com.htc.accessory.fetch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Message;
import com.htc.accessory.fetch.Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Send email via Gmail API
 */
public class AsyncLoadTasks extends CommonAsyncTask {

    private static final String TAG = "AsyncLoadTasks";

    /**
     * Request code for authorization.
     */
    protected static final int ACTIVITY_AUTH_REQUEST_CODE = 11;

    private Device device;
    private String name = "HTC Fetch";
    private String disconnected = "";
    private String date = "";
    private double lat = 0.0;
    private double lon = 0.0;

    /**
     * Preference key of the account name.
     */
    static final String PREF_ACCOUNT_NAME = "accountName";

    /**
     * Settings
     */
    private SharedPreferences settings;

    private Context context;

    /**
     * Exception from the latest run's build or send step. Both are reset before building, and a
     * failure in one step leaves the other null.
     */
    Exception buildError, sendError;

    /**
     * Name and coordinates are fixed here, when the task is created; connection state and connect
     * date are read later in doInBackground.
     */
    AsyncLoadTasks(TaskCallback caller, SharedPreferences set, Device device, Context cxt) {
        super(caller);
        this.settings = set;
        this.context = cxt;
        this.device = device;
        this.name = device.getName();
        this.lat = device.getLatitude();
        this.lon = device.getLongitude();
    }

    // Background task to call Gmail API.
    @Override
    protected void doInBackground() throws IOException {
        String user = "me";
        String to = settings.getString(PREF_ACCOUNT_NAME, null);
        String subject = name;
        if (device.getConnectionState() == Device.STATE_DISCONNECTED) {
            disconnected = "disconnected";
        }
        date = device.getConnectDate();
        // For name Tag, a disconnected device, date D and coordinates 1.5, 2.0, the body is "Tag
        // disconnected D" plus a maps query ending in +1.5,2.0. For any other state the empty
        // disconnected leaves two spaces before the date.
        String bodyText = name + " " + disconnected + " " + date + " " + "https://maps.google.com/maps?q=+" + lat + "," + lon;
        MimeMessage mimeMessage = createMimeMessage(to, user, subject, bodyText);

        Message message = null;
        sendError = null;
        buildError = null;
        // Errors from building or sending are kept in buildError and sendError and thrown on as
        // IOException, so the base class logs them and reports failure; a message that cannot be
        // built is not sent.
        try {
            message = createMessageWithEmail(mimeMessage);
        } catch (Exception e) {
            buildError = e;
            throw new IOException(e);
        }
        try {
            // A recoverable auth failure is logged and the consent screen is launched with code 11
            // rather than rethrown, so the base class counts this run as a success.
            message = service.users().messages().send(user, message).execute();
        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.toString());
            taskCallback.startActivityForResult(e.getIntent(), ACTIVITY_AUTH_REQUEST_CODE);
        } catch (Exception e) {
            sendError = e;
            throw new IOException(e);
        }
    }

    /**
     * Serializes the whole MIME message into memory and stores it, URL-safe Base64 encoded, in the
     * raw field, the form the Gmail send call takes.
     */
    public static Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        String encoded = Base64.encodeBase64URLSafeString(buffer.toByteArray());
        Message message = new Message();
        message.setRaw(encoded);
        return message;
    }

    /**
     * On any MessagingException this returns null, and createMessageWithEmail then throws on it,
     * which doInBackground records as buildError. The body goes out as text/html.
     */
    private MimeMessage createMimeMessage(String to, String from, String subject, String bodyText) {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage mimeMessage = null;
        try {
            mimeMessage = new MimeMessage(session);
            InternetAddress f = new InternetAddress(from);
            mimeMessage.setFrom(f);
            mimeMessage.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
            mimeMessage.setSubject(subject);
            mimeMessage.setContent(bodyText, "text/html");
        } catch (MessagingException e) {
            Log.e(TAG, e.toString());
            mimeMessage = null;
        }
        return mimeMessage;
    }

    public static void run(TaskCallback caller, SharedPreferences set, Device device, Context cxt) {
        new AsyncLoadTasks(caller, set, device, cxt).execute();
    }
}
