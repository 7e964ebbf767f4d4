/*
 * Provides Robolectric shadows that give RenderScript blur calls a working host version. create
 * and destroy keep a count of live contexts. An allocation made from a bitmap holds that bitmap.
 * The blur shrinks its input's bitmap by the radius, scales it back up and stores the result in
 * the output allocation, and copyTo draws it into the caller's bitmap. Calls must come in the
 * usual order: setInput, then forEach, then copyTo on the output.
 */
package com.syvotia.android.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's stand-in for RenderScript's blur, which Robolectric lacks: an allocation holds a
 * bitmap, and the blur scales it down by the radius and back up. Use with
 * {@code @Config(shadows = {BlurShadows.RS.class, BlurShadows.Alloc.class, BlurShadows.Elem.class, BlurShadows.Blur.class})}.
 */
public final class BlurShadows {

    private BlurShadows() { }

    @Implements(RenderScript.class)
    public static class RS {
        /** Contexts created and not yet destroyed. */
        public static int live;

        @Implementation
        protected static RenderScript create(Context context) {
            live++;
            return Shadow.newInstanceOf(RenderScript.class);
        }

        @Implementation
        protected void destroy() {
            live--;
        }
    }

    @Implements(Element.class)
    public static class Elem {
        @Implementation
        protected static Element U8_4(RenderScript rs) {
            return Shadow.newInstanceOf(Element.class);
        }
    }

    @Implements(Allocation.class)
    public static class Alloc {
        /**
         * The bitmap itself, held by reference; it is set only by createFromBitmap or by a blur's
         * forEach.
         */
        Bitmap mBitmap;

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
            Allocation a = Shadow.newInstanceOf(Allocation.class);
            ((Alloc) Shadow.extract(a)).mBitmap = bitmap;
            return a;
        }

        @Implementation
        protected static Allocation createTyped(RenderScript rs, android.renderscript.Type type) {
            // Creates an allocation with no bitmap, so it must be a forEach output before copyTo
            // is called on it.
            return Shadow.newInstanceOf(Allocation.class);
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            // The held bitmap is scaled to the target's size and drawn at its origin, whatever
            // sizes the two have.
            new Canvas(b).drawBitmap(Bitmap.createScaledBitmap(mBitmap, b.getWidth(), b.getHeight(), true), 0, 0, null);
        }
    }

    @Implements(ScriptIntrinsicBlur.class)
    public static class Blur {
        Allocation mInput;
        /**
         * Used when setRadius is never called.
         */
        float mRadius = 5;

        @Implementation
        protected static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
            return Shadow.newInstanceOf(ScriptIntrinsicBlur.class);
        }

        @Implementation
        protected void setRadius(float radius) {
            mRadius = radius;
        }

        @Implementation
        protected void setInput(Allocation input) {
            mInput = input;
        }

        @Implementation
        protected void forEach(Allocation output) {
            Bitmap in = ((Alloc) Shadow.extract(mInput)).mBitmap;
            // The radius is floored to an int and kept at least 1. A 200×100 input with radius 10
            // shrinks to 20×10 and grows back to 200×100; with radius 0.5 the size never changes.
            int r = Math.max(1, (int) mRadius);
            Bitmap small = Bitmap.createScaledBitmap(in, Math.max(1, in.getWidth() / r), Math.max(1, in.getHeight() / r), true);
            ((Alloc) Shadow.extract(output)).mBitmap = Bitmap.createScaledBitmap(small, in.getWidth(), in.getHeight(), true);
        }
    }
}
