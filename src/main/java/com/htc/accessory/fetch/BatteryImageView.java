/*
 * Draws a battery gauge: an outlined body over the left 90% of the width, a filled terminal on the
 * last tenth, and a solid fill whose width is the stored level as a percent of the body. setLevel
 * stores the value and asks for a redraw, which later runs onDraw with it.
 */
package com.htc.accessory.fetch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BatteryImageView extends ImageView
{
    private Paint paintOutline = new Paint();
    
    Paint paint = new Paint();
    
    private int level;

    public BatteryImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BatteryImageView(Context context) {
        super(context);
    }
    
    @Override
    synchronized protected void onDraw(Canvas canvas) {
        
        super.onDraw(canvas);
        paintOutline.setStyle(Paint.Style.STROKE);
        paintOutline.setAntiAlias(true);
        paintOutline.setColor(Color.rgb(0, 200, 0));
        paintOutline.setStrokeWidth(3);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0,200,0));
        paint.setStrokeWidth(0);
        
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        
        canvas.drawRect(0,0,(float)(w*.9),h,paintOutline);
        // The terminal spans 30% to 70% of the height, so it stays vertically centred on the body.
        canvas.drawRect((float)(w*.9),(float)(h*.3),w,(float)(h*.7),paint);

        float width = (float)(w * 0.9);
        // Example: on a 200-pixel canvas the body is 180 wide, so level 50 fills 90 pixels; the
        // float cast keeps level/100 from truncating to 0. Levels outside 0 to 100 are not
        // clamped.
        float levelpct = width * ((float)level/100);
        
        canvas.drawRect(0,0,levelpct,h,paint);
    }

    public void setLevel(int level) {
        this.level = level;
        // postInvalidate rather than invalidate, so the level can be set from a thread other than
        // the UI thread.
        postInvalidate();
        
    }


}
