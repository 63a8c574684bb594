/*
 * Turns characteristic values from a connected accessory into phone-side actions: a button press
 * either broadcasts a camera-button intent or starts the find-phone alarm, and heart-rate and
 * software-revision values are decoded into strings. The alarm plays the default alarm ringtone at
 * full alarm volume, posts a main-thread dialog and a notification whose action is caught by a
 * runtime-registered receiver, and schedules its own end after 30 seconds. dismiss is the shared
 * teardown that closes the dialog, stops the ringtone, restores the saved volume and cancels the
 * notification. setContext must run before playSound, since only it fills in audioManager and
 * ringtone.
 */
package com.htc.accessory.fetch;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.WindowManager;

import com.htc.accessory.fetch.constants.BleCharacteristics;
import com.htc.accessory.fetch.utils.CustomAlertDialogBuilder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Context, audio manager, ringtone, alert and the auto-dismiss task are static, so all instances
 * share one alarm and one dialog. The latest constructor or setContext call sets the context.
 */
public class BleProfiles {
    private static Context mContext;
    private static AudioManager audioManager;
    private static Ringtone ringtone;
    /**
     * processReadCharacteristic compares against FIND_CENTRAL and SOFTWARE_REVISION_STRING from
     * this list, and getdescriptor against ALERT_LEVEL.
     */
    public static final UUID UUID_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SIMPLE_KEYS = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FIND_CENTRAL = UUID.fromString("1daa5375-02d3-4b47-b6b7-53408ff159e5");
    public static final UUID UUID_ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TX_POWER_LEVEL = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    
    private static final int MSG_SHOW_ALERT = 1;
    /**
     * -1 means no volume is saved; playSound stores the alarm stream volume here before raising
     * it, and dismiss restores it and resets this to -1.
     */
    private static int initVolume = -1;
    private String displayName;
    /**
     * Written by showAlert's main-thread handler; dismiss and playSound close it and set it back
     * to null.
     */
    public static AlertDialog alert = null;
    /**
     * Per instance, unlike the static alert: set when this instance's handler shows a dialog and
     * cleared by dismiss.
     */
    private boolean isShowing;
    /**
     * Runs the 30-second auto-dismiss; because task is static, the next playSound from any
     * instance cancels a pending one.
     */
    private Timer timer;
    private static TimerTask task;
    /**
     * Set when broadcastReceiver is registered; each unregister path checks and clears it first.
     */
    boolean registeredNotification = false;
    /**
     * The find-phone notification and dismiss's cancel share this id; sendNotification posts under
     * id 1 instead.
     */
    private int notificationId = 11;
    
    /**
     * Builds the audio manager and ringtone only while ringtone is null, so a call after dismiss
     * has cleared the ringtone rebuilds it, and other calls only replace the context.
     */
    public static void setContext(Context context){
        mContext = context;

        if (ringtone == null) {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            
            if (ringtone != null) {
                // Plays through the alarm stream, the one whose volume playSound raises.
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
            }
        }
    }
    
    public BleProfiles(Context context)
    {
        mContext = context;
        timer = new Timer();
    }
    
    public String processReadCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
       
        // Stays empty for the find-central branch and for any characteristic not matched below.
        String result = "";

        if (device != null) {
            // Kept for the alert and notification text; a null device leaves the previous name in
            // place.
            displayName = device.getName();
        }
        
        if(BleProfiles.UUID_FIND_CENTRAL.equals(characteristic.getUuid())) {
            byte v = characteristic.getValue()[0];
            // Only the first byte is read; when BleCharacteristics.checkBit reports bit 1 set, the
            // press becomes a shutter or a find-phone alert.
            boolean button1 = BleCharacteristics.checkBit(v, 1);

            if (button1) {
               
                // Camera-remote mode takes priority; otherwise the alarm fires only when the
                // device has find-phone enabled.
                if (!device.isCameraRemote(mContext)) {

                    if (device.isFindPhone()) {
                    
                        sendFindPhoneAlert();
                    }
                } else {
                    
                    takePhoto(mContext);
                }
            }
        
        } else if (BleCharacteristics.CHAR_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Bit 0 of the flags byte says whether the heart rate is 8 or 16 bits wide.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            // Example: flags 0x01 with bytes 0x2C 0x01 reads little-endian 16 bits from offset 1,
            // giving 300; flags 0x00 with byte 0x48 gives 72.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            
            result = "" + characteristic.getIntValue(format, 1);
        } else if (BleProfiles.UUID_SOFTWARE_REVISION_STRING.equals(characteristic.getUuid())) {
            // Decoded with the platform default charset.
            result = new String(characteristic.getValue());
        }

        return result;
    }

    
    
    private void takePhoto(Context context) {
        
        // Sent as an ordinary broadcast to whatever receivers listen for the camera-button action.
        String takePhotoIntentName = "android.intent.action.CAMERA_BUTTON";
        Intent intent = new Intent(takePhotoIntentName);
        context.sendBroadcast(intent);
   } 

    public void sendFindPhoneAlert() {
    
        // playSound returns false when no new ringtone started, and in that case it has already
        // torn down the current alarm, so a press while ringing acts as a stop.
        if (playSound()) {
            // purge only drops cancelled tasks from the queue; playSound has already cancelled the
            // previous task.
            timer.purge();
            task = new TimerTask() {
                public void run() {
                    
                    dismiss();
                    if (registeredNotification) {
                        registeredNotification = false;
                        try {
                            mContext.unregisterReceiver(broadcastReceiver);
                        } catch (Exception e) {
                            Log.e("HTCFetch: BleProfiles", e.getMessage());
                        }
                    }
                }
            };       
                                
            // Runs on the timer thread after 30 seconds, ending the alarm and unregistering the
            // receiver if it is still registered.
            timer.schedule(task, 30000);
    
            showAlert(mContext.getResources().getString(R.string.device) + ": " + displayName, true, false);
            showFindPhoneNotification(mContext.getResources().getString(R.string.device) + ": " + displayName);
        } 
    }
 
    /**
     * Handles the FINDME_ACTION broadcast sent both by tapping the find-phone notification and by
     * its OK action.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
            if (registeredNotification) {
                registeredNotification = false;
                mContext.unregisterReceiver(broadcastReceiver);
            }
        }
    };

    
    public void showFindPhoneNotification(String msg) {
    
        NotificationCompat.Builder builder;
        registeredNotification = true;
        // Clears every notification of this app, sendNotification's included, before posting a new
        // one.
        NotificationManagerCompat.from(mContext).cancelAll();

        Intent intent = new Intent("FINDME_ACTION");
        intent.putExtra("EXTRA_EVENT_ID", notificationId);

        IntentFilter filter = new IntentFilter();
        filter.addAction("FINDME_ACTION");
        // Registered on each call and unregistered only through the flag-checked paths.
        mContext.registerReceiver(broadcastReceiver, filter);
    
        // Request code 0 with no flags returns any existing matching pending broadcast instead of
        // creating a new one.
        PendingIntent pintent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
       
        builder = new NotificationCompat.Builder(mContext).setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(msg).setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(0, mContext.getResources().getString(R.string.OK), pintent).setContentIntent(pintent);
               
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(notificationId, builder.build());
    }
    
    public boolean playSound() {
        boolean playing = false;
        
        // Cancelling first stops a previous 30-second task from ending the alarm about to start.
        if (task != null) {
            task.cancel();
        }
        
        // With audio routed to a Bluetooth SCO or A2DP device, the phone also vibrates for 2
        // seconds.
        if ((audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn())) {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(2000);
        }
        
        if (ringtone != null && !ringtone.isPlaying()) {
            
            // Saved only when a new ringtone starts, so a repeat press cannot overwrite it with
            // the already raised volume.
            initVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 
                                         audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                                         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            ringtone.play();
   
            playing = true;
            // Any earlier dialog is closed and cleared so showAlert builds a fresh one.
            if (alert != null) {
                if (alert.isShowing()) {
                    alert.dismiss();
                }
                alert = null;
            }
        } else { 
            // Reached when the ringtone is missing or already playing; either way the alarm is
            // torn down and false is returned.
            dismiss();
            if (registeredNotification) {
                registeredNotification = false;
                mContext.unregisterReceiver(broadcastReceiver);
            }
        }
    
        return playing;
    }
     
    public void dismiss() {
        
        if (alert != null) {
            if (alert.isShowing()) {
                alert.dismiss();
            }
            alert  = null;
        }
        isShowing = false;

        if (ringtone != null && ringtone.isPlaying()) {                                   
            ringtone.stop();
            // With ringtone null, later playSound calls take the teardown branch until setContext
            // builds a new ringtone.
            ringtone = null;
            
            if (initVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                initVolume = -1;
            }
        }
        
        NotificationManager nMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the find-phone id is cancelled; the id-1 notification from sendNotification stays.
        nMgr.cancel(notificationId);
        
    }
    
    public void showAlert(final String message, final boolean dismissable, final boolean buzz) {
        // A new main-looper handler per call, so the dialog is built and shown on the UI thread
        // whichever thread calls showAlert; the text travels in the message bundle.
        Handler h = new Handler(Looper.getMainLooper()) {
        
            @Override
            public void handleMessage(Message msg) {
           
                switch (msg.what) {
            
                case MSG_SHOW_ALERT: 
                
                    // dismiss runs here unless the ringtone is playing and isShowing is false;
                    // when it runs it also stops a playing ringtone and cancels the find-phone
                    // notification.
                    if (ringtone == null || !ringtone.isPlaying() || isShowing()) {
                        dismiss();
                    }
                
                    CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(mContext);
                  
                    // Setting Dialog Title
                    alertDialog.setTitle(mContext.getResources().getString(R.string.app_name));
                    
                    // Setting Dialog Icon
                    alertDialog.setIcon(R.drawable.ic_launcher);
                    
                    alertDialog.setTitleColor("#ffffff");
        
                    // Setting Dialog Message
                    alertDialog.setMessage(msg.getData().getString("MSG"));
                    
                    // Setting OK Button
                    if (dismissable) {
                                     
                        // buzz vibrates for 0.6 seconds and only applies to dismissable dialogs.
                        if (buzz) {
                            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(600);
                        }
                        
                        alertDialog.setPositiveButton(mContext.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                // dismiss has already cleared isShowing, whichever path calls it.
                                isShowing = false;
                            }   
                        });
                    
                    }    
        
                    // Showing Alert Message
                    alert = alertDialog.create();
                   
                    // A system-alert window type lets the dialog show from a non-activity context
                    // over other apps; the platform requires the system-alert-window permission
                    // for it.
                    alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    // Dismissable dialogs without buzz, as the find-phone alarm uses, also wake
                    // the screen and appear over the lock screen.
                    if (dismissable && !buzz) {
                        alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                                   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                   WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                                   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                    isShowing = true;
        
                    break;
                
                default: 
                    super.handleMessage(msg);
                    break;
                }
            }
        };
    
        // The context passed as obj is not read by the handler.
        Message msg = Message.obtain(h, MSG_SHOW_ALERT, mContext);
        Bundle bundle = new Bundle();
        bundle.putString("MSG", message);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Returns a fixed UUID for the alert-level characteristic and the client characteristic
     * configuration descriptor for every other one.
     */
    public static UUID getdescriptor(BluetoothGattCharacteristic c)
    {
        UUID des = null;
        if(UUID_ALERT_LEVEL.equals(c.getUuid())) {
            des = UUID.fromString("00002a44-0000-1000-8000-00805f9b34fb");
        }
        else {
            des =  BleCharacteristics.CHAR_CLIENT_CHARACTERISTIC_CONFIG;
        }
        return des;
    }
    
    public boolean isShowing() {
        
        return isShowing;
    }

    /**
     * Posts a general notification under id 1 that opens DeviceScanActivity, with its own
     * vibration and default notification sound; cancelAll also removes the find-phone notification
     * but leaves its receiver registered.
     */
    public void sendNotification(String notMsg) {
    
        String not_Title = mContext.getResources().getString(R.string.app_name);
        int notificationID = 1;
    
        // No initial delay, then one second of vibration.
        long[] pattern = { 0, 1000 };

        NotificationManagerCompat.from(mContext).cancelAll();    
            
        Intent intent = new Intent(mContext, DeviceScanActivity.class); 
        intent.putExtra("EXTRA_EVENT_ID", notificationID);
       
        PendingIntent pintent = PendingIntent.getActivity(mContext, 0, intent, 0);
        
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setContentTitle(not_Title)
          .setContentText(notMsg)   
          .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
          .setSmallIcon(R.drawable.ic_notification)
          .setPriority(Notification.PRIORITY_MAX)
          .setVibrate(pattern)
          .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION)
          .setContentIntent(pintent);
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(notificationID, notificationBuilder.build());    
    }
  
    /**
     * length is in milliseconds. The dialog is dismissed after it even if OK was never pressed.
     * Each call starts its own Timer, which ends once its task has run.
     */
    public void showAlert(final String msg, final boolean dismissable, final boolean buzz, int length) {
        // The later dismiss also stops a ringing alarm and cancels the find-phone notification,
        // not just this dialog.
        showAlert(msg, dismissable, buzz);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                dismiss();
                timer.cancel();
            }
        };
        timer.schedule(task, length);
        
    }

    
}
