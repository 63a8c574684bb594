/*
 * Help dialog that shows the help2 layout and applies the bundled htc.ttf font to two text views.
 * It turns off window animations and is dismissed by the first touch on the root view.
 */
package com.htc.accessory.fetch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class HelpOverlay2 extends Dialog {
    public HelpOverlay2(Context aContext, int theme) {
        super(aContext, theme);
        mContext = aContext;
        setContentView(R.layout.help2);
        view=findViewById(R.id.help2);
        Typeface tf = Typeface.createFromAsset(aContext.getAssets(), "htc.ttf");
        TextView text1 = (TextView)findViewById(R.id.helptext2a);
    	TextView text2 = (TextView)findViewById(R.id.helptext2b);
    	// Each text view is null-checked, so a layout without one of these ids still opens without
    	// the font applied.
    	if (text1 != null) text1.setTypeface(tf);
    	if (text2 != null) text2.setTypeface(tf);
    	
        	
        
        this.getWindow().setWindowAnimations(0);
        // The listener returns true, which consumes the touch, and it dismisses the dialog on
        // whatever event arrives first.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HelpOverlay2.this.dismiss();

                return true;
            }
        });
        
    }
    protected Context mContext;
    protected View view;
    public void setFocus(){
    	view.requestFocus();
    }
    
}
