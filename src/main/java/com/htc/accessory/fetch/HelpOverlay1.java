/*
 * Help dialog that shows the help1 layout and applies the bundled htc.ttf font to three of its
 * text views. It turns off window animations and closes on the first touch anywhere on the root
 * view.
 */
package com.htc.accessory.fetch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class HelpOverlay1 extends Dialog {
    public HelpOverlay1(Context aContext, int theme) {
        super(aContext, theme);
        mContext = aContext;
        setContentView(R.layout.help1);
        view=findViewById(R.id.help1);
        Typeface tf = Typeface.createFromAsset(aContext.getAssets(), "htc.ttf");
        TextView text2 = (TextView)findViewById(R.id.helptext1b);
    	TextView text3 = (TextView)findViewById(R.id.helptext1c);
    	TextView text4 = (TextView)findViewById(R.id.helptext1d);
    	text2.setTypeface(tf);
    	text3.setTypeface(tf);
    	text4.setTypeface(tf);
        
        this.getWindow().setWindowAnimations(0);
        // Returning true consumes the touch, and the dialog is dismissed on the first event
        // received, normally the press itself.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HelpOverlay1.this.dismiss();

                return true;
            }
        });
        
    }
    /**
     * Both fields are assigned in the constructor, so setFocus() works on any constructed dialog.
     */
    protected Context mContext;
    protected View view;
    public void setFocus(){
    	view.requestFocus();
    }
    
}
