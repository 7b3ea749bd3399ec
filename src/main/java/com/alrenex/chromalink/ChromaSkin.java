/*
 * Builds the app's shared colour palette and custom drawables: cut-corner panels and buttons, plus
 * a slider grip. `panel` returns a bare `Surface`. `button` wraps a `Surface` in a
 * `RippleDrawable` whose mask has the same shape, and `thumb` returns a density-sized `Grip`. Both
 * drawables rebuild their `Path` objects in `onBoundsChange` and read them in `draw`, so bounds
 * must be set before drawing. Pressed, selected and enabled states recolour the shapes through
 * `mix`, which blends two ARGB colours channel by channel.
 */
package com.alrenex.chromalink;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

final class ChromaSkin
{
        static final int BOARD=0xff173941;
        static final int PETROL=0xff102b32;
        static final int INK=0xff07191e;
        static final int BONE=0xfff2eedb;
        static final int MINT=0xff8cf0d4;
        static final int MUTED=0xff9fb4b2;
        static final int CORAL=0xffff896e;
        static final int LIME=0xffd8f46c;

        private ChromaSkin()
        {
        }

        /**
         * The cut is used as raw pixels, unlike `button`, which scales by density; a negative cut
         * is clamped to 0 by `Surface`.
         */
        static Drawable panel(int fill,int stroke,float cut)
        {
                return new Surface(fill,stroke,cut);
        }

        static Drawable button(Context context,int fill,int stroke)
        {
                // The 10dp cut becomes pixels here, e.g. density 2 gives a 20px cut.
                float density=context.getResources().getDisplayMetrics().density;
                float cut=10*density;
                Surface content=new Surface(fill,stroke,cut);
                // An opaque mask with the content's shape keeps the ripple inside the cut outline
                // instead of the full rectangle.
                Surface mask=new Surface(0xffffffff,0,cut);
                return new RippleDrawable(ColorStateList.valueOf(0x24f2eedb),content,mask);
        }

        static Drawable thumb(Context context)
        {
                return new Grip(context.getResources().getDisplayMetrics().density);
        }

        /**
         * Clamps the amount to 0..1, then linearly interpolates alpha, red, green and blue
         * separately, truncating each toward zero. Example: `mix(0xff000000,0xffffffff,.5f)` gives
         * 127 per colour channel, i.e. `0xff7f7f7f`. Using `>>>` for alpha keeps it in 0..255 even
         * though the int is negative.
         */
        static int mix(int first,int second,float amount)
        {
                float factor=Math.max(0,Math.min(1,amount));
                int alpha=first>>>24,red=first>>16&255,green=first>>8&255,blue=first&255;
                int otherAlpha=second>>>24,otherRed=second>>16&255,otherGreen=second>>8&255,otherBlue=second&255;
                return (int)(alpha+(otherAlpha-alpha)*factor)<<24|
                                (int)(red+(otherRed-red)*factor)<<16|
                                (int)(green+(otherGreen-green)*factor)<<8|
                                (int)(blue+(otherBlue-blue)*factor);
        }

        /**
         * Fills a cut-corner `face` path, decorates it inside a clip, then strokes a `rim` path
         * inset by one pixel.
         */
        private static final class Surface extends Drawable
        {
                private final int fill,stroke;
                private final float cut;
                private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Path face=new Path(),rim=new Path();
                /**
                 * Alpha set through `setAlpha`, combined with each colour's own alpha in `draw`.
                 */
                private int opacity=255;
                /**
                 * The state flags start as enabled and unpressed until the first `onStateChange`.
                 */
                private boolean pressed,selected,enabled=true;

                Surface(int fill,int stroke,float cut)
                {
                        this.fill=fill;
                        this.stroke=stroke;
                        this.cut=Math.max(0,cut);
                }

                @Override
                protected void onBoundsChange(Rect bounds)
                {
                        // Caps the corner at 28% of the shorter side, so small views keep a sane
                        // shape. Example: cut 20 on a 100x40 bounds gives min(20, 11.2) = 11.2.
                        float size=Math.min(cut,Math.min(bounds.width(),bounds.height())*.28f);
                        shape(face,bounds.left,bounds.top,bounds.right,bounds.bottom,size);
                        // The rim is inset one pixel with a one-pixel smaller corner so its edges
                        // run parallel to the face.
                        shape(rim,bounds.left+1,bounds.top+1,bounds.right-1,bounds.bottom-1,Math.max(0,size-1));
                }

                // Rectangle with the top-right and bottom-left corners cut off.
                private void shape(Path path,float left,float top,float right,float bottom,float corner)
                {
                        // Paths are reused across bounds changes, so the old outline must be
                        // cleared first; points go clockwise from the top-left.
                        path.reset();
                        path.moveTo(left,top);
                        path.lineTo(right-corner,top);
                        path.lineTo(right,top+corner);
                        path.lineTo(right,bottom);
                        path.lineTo(left+corner,bottom);
                        path.lineTo(left,bottom-corner);
                        path.close();
                }

                @Override
                public void draw(Canvas canvas)
                {
                        Rect bounds=getBounds();
                        // Skipped on empty bounds because the paths would be degenerate.
                        if(bounds.isEmpty())
                                return;
                        // A disabled surface draws at 46% of its opacity, e.g. 255 becomes 117.
                        int alpha=(int)(opacity*(enabled?1:.46f));
                        // A zero stroke means no accent was given, so one is derived by lightening
                        // the fill 20% toward `BONE`.
                        int accent=stroke==0?mix(fill,BONE,.2f):stroke;
                        // Pressed takes priority over selected when both are set.
                        int base=pressed?mix(fill,BONE,.09f):selected?mix(fill,accent,.11f):fill;
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(base);
                        // `setColor` carries the colour's own alpha, so it is scaled by the
                        // effective alpha rather than overwritten.
                        p.setAlpha((base>>>24)*alpha/255);
                        canvas.drawPath(face,p);
                        canvas.save();
                        // The clip keeps the tray, highlight and ticks from spilling past the cut
                        // corners.
                        canvas.clipPath(face);
                        p.setColor(mix(base,0xff000000,.40f));
                        p.setAlpha(alpha);
                        // Tray height is 5.5% of the height, clamped to 1..4px; e.g. height 48
                        // gives 2.64.
                        float tray=Math.min(4,Math.max(1,bounds.height()*.055f));
                        // The dark bottom tray disappears while pressed, so the surface looks
                        // pushed in.
                        if(!pressed)
                                canvas.drawRect(bounds.left,bounds.bottom-tray,bounds.right,bounds.bottom,p);
                        p.setColor(accent);
                        p.setAlpha((int)(alpha*(selected?.30f:.12f)));
                        // The top highlight stops short of the top-right cut by a corner estimate
                        // based on height.
                        canvas.drawRect(bounds.left,bounds.top,bounds.right-Math.min(cut,bounds.height()*.28f),
                                        bounds.top+Math.max(1,tray*.45f),p);
                        // Tick length is 13% of the height, clamped to 5..12px; e.g. height 48
                        // gives 6.24.
                        float reference=Math.min(12,Math.max(5,bounds.height()*.13f));
                        p.setAlpha((int)(alpha*(selected?.80f:.45f)));
                        // One horizontal tick near the top-left and one vertical tick near the
                        // bottom-right, both brighter when selected.
                        canvas.drawRect(bounds.left+5,bounds.top+5,bounds.left+5+reference,bounds.top+6,p);
                        canvas.drawRect(bounds.right-6,bounds.bottom-5-reference,bounds.right-5,bounds.bottom-5,p);
                        // The clip is removed before stroking so the rim is drawn unclipped.
                        canvas.restore();
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(selected?2:1);
                        p.setColor(accent);
                        p.setAlpha((int)(alpha*(selected?1:.65f)));
                        canvas.drawPath(rim,p);
                        // The shared paint is reset to fill at full alpha after drawing.
                        p.setStyle(Paint.Style.FILL);
                        p.setAlpha(255);
                }

                @Override
                public boolean isStateful()
                {
                        return true;
                }

                @Override
                protected boolean onStateChange(int[] states)
                {
                        // A state set without `state_enabled` counts as disabled.
                        boolean nextPressed=false,nextSelected=false,nextEnabled=false;
                        for(int state:states)
                        {
                                if(state==android.R.attr.state_pressed)
                                        nextPressed=true;
                                else if(state==android.R.attr.state_selected)
                                        nextSelected=true;
                                else if(state==android.R.attr.state_enabled)
                                        nextEnabled=true;
                        }
                        // Returns false when nothing changed, which avoids a redundant invalidate.
                        if(nextPressed==pressed&&nextSelected==selected&&nextEnabled==enabled)
                                return false;
                        pressed=nextPressed;
                        selected=nextSelected;
                        enabled=nextEnabled;
                        invalidateSelf();
                        return true;
                }

                @Override
                public void setAlpha(int alpha)
                {
                        opacity=Math.max(0,Math.min(255,alpha));
                        invalidateSelf();
                }

                @Override
                public int getAlpha()
                {
                        return opacity;
                }

                @Override
                public void setColorFilter(ColorFilter filter)
                {
                        p.setColorFilter(filter);
                        invalidateSelf();
                }

                @Override
                public int getOpacity()
                {
                        // Translucent because the cut corners leave transparent pixels and alpha
                        // can vary.
                        return PixelFormat.TRANSLUCENT;
                }

                @Override
                public void getOutline(Outline outline)
                {
                        // Supplies the cut outline for elevation shadows; it is skipped before the
                        // first bounds, when `face` is still empty. The six-point shape is convex,
                        // as `setConvexPath` expects.
                        if(!face.isEmpty())
                                outline.setConvexPath(face);
                }
        }

        /**
         * Draws a slider grip as a filled cut-corner tab with a dropped shadow, an outline and
         * three grip lines.
         */
        private static final class Grip extends Drawable
        {
                private final int width,height;
                private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Path shape=new Path();
                private int opacity=255;
                private boolean pressed;

                Grip(float density)
                {
                        // Sizes the grip at 22x28dp and sets bounds at once, so it can be drawn
                        // without an outside `setBounds`; e.g. density 3 gives 66x84px.
                        width=Math.round(22*density);
                        height=Math.round(28*density);
                        setBounds(0,0,width,height);
                }

                @Override
                protected void onBoundsChange(Rect bounds)
                {
                        // Insets 16% on each side. The bottom sits 2px up, leaving room for the
                        // shadow drawn 2px lower.
                        float left=bounds.left+bounds.width()*.16f,right=bounds.right-bounds.width()*.16f;
                        float top=bounds.top+1,bottom=bounds.bottom-2;
                        // Unlike `Surface`, the cut corners here are top-left and bottom-right,
                        // sized at 17% of the width.
                        float corner=bounds.width()*.17f;
                        shape.reset();
                        shape.moveTo(left+corner,top);
                        shape.lineTo(right,top);
                        shape.lineTo(right,bottom-corner);
                        shape.lineTo(right-corner,bottom);
                        shape.lineTo(left,bottom);
                        shape.lineTo(left,top+corner);
                        shape.close();
                }

                @Override
                public void draw(Canvas canvas)
                {
                        Rect bounds=getBounds();
                        float centerX=bounds.exactCenterX(),centerY=bounds.exactCenterY();
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(INK);
                        p.setAlpha(opacity);
                        canvas.save();
                        // The shadow is the same shape in `INK`, shifted 2px down and drawn before
                        // the face.
                        canvas.translate(0,2);
                        canvas.drawPath(shape,p);
                        canvas.restore();
                        p.setColor(pressed?LIME:BONE);
                        p.setAlpha(opacity);
                        canvas.drawPath(shape,p);
                        p.setStyle(Paint.Style.STROKE);
                        // Outline width is 4.5% of the width, with a minimum of 1px.
                        p.setStrokeWidth(Math.max(1,bounds.width()*.045f));
                        p.setColor(MINT);
                        p.setAlpha(opacity);
                        canvas.drawPath(shape,p);
                        p.setColor(INK);
                        p.setAlpha((int)(opacity*.70f));
                        // Three horizontal lines at the centre and at plus and minus 13% of the
                        // height, each spanning 24% of the width.
                        float gap=bounds.height()*.13f;
                        for(int i=-1;i<=1;i++)
                                canvas.drawLine(centerX-bounds.width()*.12f,centerY+i*gap,
                                                centerX+bounds.width()*.12f,centerY+i*gap,p);
                        p.setStyle(Paint.Style.FILL);
                        p.setAlpha(255);
                }

                @Override
                public boolean isStateful()
                {
                        return true;
                }

                @Override
                protected boolean onStateChange(int[] states)
                {
                        // Only the pressed state matters to the grip; other states never cause a
                        // redraw.
                        boolean next=false;
                        for(int state:states)
                                if(state==android.R.attr.state_pressed)
                                        next=true;
                        if(next==pressed)
                                return false;
                        pressed=next;
                        invalidateSelf();
                        return true;
                }

                @Override
                public int getIntrinsicWidth()
                {
                        return width;
                }

                @Override
                public int getIntrinsicHeight()
                {
                        return height;
                }

                @Override
                public void setAlpha(int alpha)
                {
                        opacity=Math.max(0,Math.min(255,alpha));
                        invalidateSelf();
                }

                @Override
                public void setColorFilter(ColorFilter filter)
                {
                        p.setColorFilter(filter);
                        invalidateSelf();
                }

                @Override
                public int getOpacity()
                {
                        return PixelFormat.TRANSLUCENT;
                }
        }
}
