/*
 * Draws one of six character expressions from a shared sprite sheet as a tinted, animated
 * hologram. The sheet is decoded once into a static field shared by all instances; if loading
 * fails, it stays null and `draw` does nothing. `draw` picks a cell, applies a colour matrix and
 * bobbing, then uses a layer with `SRC_ATOP` so that scan lines land only on the art's pixels.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

final class InkHologram
{
        private static Bitmap sheet;
        private final Paint artPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        private final Paint light=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        private final Rect source=new Rect();
        private final RectF target=new RectF();
        private final PorterDuffXfermode maskMode=new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        private final ColorMatrixColorFilter projection;

        InkHologram(Context context)
        {
                // Load errors are swallowed, and a later constructor call retries while `sheet` is
                // still null.
                if(sheet==null)try(InputStream input=context.getAssets().open("art/ink-expressions.webp"))
                {sheet=BitmapFactory.decodeStream(input);}catch(Exception ignored){}
                // Each output colour channel is the same weighted sum of red, green and blue,
                // scaled by 0.3, 0.9 and 1 across the three rows. This turns the art monochrome in
                // a single fixed hue.
                projection=new ColorMatrixColorFilter(new float[]{
                                .0638f,.2146f,.0216f,0,0,
                                .1913f,.6437f,.0650f,0,0,
                                .2126f,.7152f,.0722f,0,0,
                                0,0,0,1,0});
        }

        void draw(Canvas canvas,float left,float top,float size,int expression,long timeMillis,boolean motionReduced,int tint)
        {
                if(sheet==null)return;
                // The sheet is a grid of 3 columns by 2 rows; the expression is clamped to 0..5.
                // Example: expression 4 selects column 1, row 1.
                int cellWidth=sheet.getWidth()/3,cellHeight=sheet.getHeight()/2;
                int index=Math.max(0,Math.min(5,expression));
                source.set(index%3*cellWidth,index/3*cellHeight,
                                (index%3+1)*cellWidth,(index/3+1)*cellHeight);
                // Bobbing amplitude is 0.8% of the size; reduced motion freezes it.
                float swing=motionReduced?0:(float)Math.sin(timeMillis/1800.0)*size*.008f;
                target.set(left,top+swing,left+size,top+size+swing);

                light.setColor(tint);
                light.setAlpha(40);
                light.setStyle(Paint.Style.STROKE);
                light.setStrokeWidth(Math.max(1,size*.005f));
                // A faint tinted ellipse near the base is drawn before the layer, so the mask
                // modes below leave it alone.
                canvas.drawOval(left+size*.20f,top+size*.88f,left+size*.80f,top+size*.97f,light);
                light.setStyle(Paint.Style.FILL);

                artPaint.setColorFilter(projection);
                // Alpha flickers between 213 and 227 over time, or stays fixed at 224 with reduced
                // motion.
                artPaint.setAlpha(motionReduced?224:220+(int)(Math.sin(timeMillis/1300.0)*7));
                // The offscreen layer makes `SRC_ATOP` paint only where the bitmap already has
                // pixels.
                int save=canvas.saveLayer(target,null);
                canvas.drawBitmap(sheet,source,target,artPaint);
                artPaint.setColorFilter(null);

                light.setXfermode(maskMode);
                light.setColor(0xff05182b);
                light.setAlpha(38);
                // Scan lines are spaced by at least 3px, or 2.5% of the size. Their offset scrolls
                // one spacing every 2400 ms.
                float spacing=Math.max(3,size*.025f);float scan=motionReduced?0:(timeMillis%2400)/2400f*spacing;
                for(float y=top+scan;y<top+size;y+=spacing)
                        canvas.drawRect(left,y,left+size,y+Math.max(1,size*.005f),light);
                if(!motionReduced)
                {
                        // A brighter band moves from top to bottom every 5200 ms.
                        float sweep=top+(timeMillis%5200)/5200f*size;
                        light.setAlpha(24);
                        canvas.drawRect(left,sweep,left+size,sweep+size*.022f,light);
                }
                // Both paints are shared between calls, so the mode, layer and alpha are restored
                // here.
                light.setXfermode(null);
                canvas.restoreToCount(save);
                artPaint.setAlpha(255);
        }
}
