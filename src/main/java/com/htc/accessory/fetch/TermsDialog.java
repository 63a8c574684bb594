/*
 * Shows the terms of service from a raw HTML resource in a WebView and gates the host
 * DeviceScanActivity on the user's choice. Accept sets accepted, dismisses, logs the decision and
 * calls the activity's init and then resume. Decline dismisses, logs and finishes the activity.
 * onStop also finishes the activity while accepted is false, so closing the dialog any other way
 * ends the activity as well.
 */
package com.htc.accessory.fetch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.htc.accessory.fetch.utils.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TermsDialog extends Dialog {

    private Button buttonAccept;
    private Button buttonDecline;

    boolean accepted = false;

    public DeviceScanActivity mainActivity;


    public TermsDialog(Context aContext,int Theme) {
        super(aContext, Theme);

        // The cast throws ClassCastException unless the context is a DeviceScanActivity.
        mainActivity = ((DeviceScanActivity) aContext);


        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.terms);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
        getWindow().setTitleColor(Color.WHITE);
        getWindow().setTitle(mainActivity.getResources().getText(R.string.terms_of_service));
        WebView webview = (WebView) findViewById(R.id.webview);


          // The HTML is loaded as in-memory data with no base URL, so relative links in it have no
          // page path to resolve against.
          webview.loadDataWithBaseURL(null,readTextFromResource(R.raw.terms_of_service),"text/html", "utf-8",null);

        buttonDecline = (Button) findViewById(R.id.decline);
        buttonAccept = (Button) findViewById(R.id.accept);

        buttonDecline.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
                track(false);
                mainActivity.finish();

            }

        });

        buttonAccept.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // accepted is set before dismiss because dismissing runs onStop, which would
                // otherwise finish the activity.
                accepted = true;
                dismiss();
                track(true);
                mainActivity.init();
                mainActivity.resume();
            }

        });



    }

    private String skipHead(String Html)
    {
        String newstring = "";
        if(Html!=null) {
            int pos1 = Html.indexOf("<head>");
            if (pos1>0) {
                int pos2 = Html.indexOf("</head>", pos1);
                if (pos2>0) {
                    newstring = Html.substring(0, pos1) + Html.substring(pos2+7, Html.length());
                }
            }
        }
        return newstring;

    }

    public void onStop()
    {   if(!accepted)
        mainActivity.finish();

    }

    private void track(boolean decision)
    {
        EasyTracker easyTracker = EasyTracker.getInstance(mainActivity);
        easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("terms_dialog").setLabel("" + decision).build());
    }

    /**
     * Copies the raw resource into memory one byte at a time and decodes it with the platform
     * default charset. If an IOException occurs, whatever was read so far is returned.
     */
    private String readTextFromResource(int resourceID)
    {
        InputStream raw = mainActivity.getResources().openRawResource(resourceID);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int i;
        try
        {
            i = raw.read();
            while (i != -1)
            {
                stream.write(i);
                i = raw.read();
            }
            raw.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return stream.toString();
    }


}
