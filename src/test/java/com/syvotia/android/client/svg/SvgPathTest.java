/*
 * Checks SvgPath's parsing and interpolatePath with native graphics. Two paths with the same
 * commands but different separators are blended at 0.5, and the bounds of the result must match
 * the blended raw points, scaled and then shifted. The second test checks that Z closes a figure
 * before a following M, and that a final curve with no Z is still drawn.
 */
package com.syvotia.android.client.svg;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgPathTest {

    /** The loading spinner's morph: absolute M/C/Z paths blended point by point, scaled, shifted by -0.5. */
    @Test
    public void interpolatesParsedPathsPointByPoint() {
        // Commas with no spaces here and spaces in b; both must parse to the same M, C, Z
        // sequence.
        SvgPath a = new SvgPath("M10,20C30,40 50,60 70,80Z", 2f);
        SvgPath b = new SvgPath("M30 40 C 50 60 70 80 90 100 Z", 1f);

        RectF bounds = new RectF();
        Path half = SvgPath.interpolatePath(a, b, 0.5f);
        half.computeBounds(bounds, true);

        // Raw coordinates are blended first and then scaled by 2 and shifted, e.g. left = 2 × (10
        // + 30) / 2 − 0.5 = 39.5; the right side uses the curve ends, 2 × (70 + 90) / 2 − 0.5 =
        // 159.5.
        assertEquals(2 * 20 - 0.5f, bounds.left, 0.001f);
        assertEquals(2 * 30 - 0.5f, bounds.top, 0.001f);
        assertEquals(2 * 80 - 0.5f, bounds.right, 0.001f);
        assertEquals(2 * 90 - 0.5f, bounds.bottom, 0.001f);
        assertTrue("Z at the end closes the figure", new PathMeasure(half, false).isClosed());
    }

    /** A Z before the next command closes its figure; a path that ends in a number keeps its last command. */
    @Test
    public void closesBeforeTheNextCommandAndKeepsTheLastNumber() {
        // Two cubic figures; only the first ends in Z.
        SvgPath p = new SvgPath("M0,0C0,10 10,10 10,0ZM20,0C20,10 30,10 30,0", 1f);
        // Blending a path with itself at 0 keeps the parsed path's figures, so its contours can be
        // inspected.
        PathMeasure figures = new PathMeasure(SvgPath.interpolatePath(p, p, 0f), false);
        assertTrue("Z before M closes the first figure", figures.isClosed());
        assertTrue("the last curve is drawn", figures.nextContour());
        assertFalse(figures.isClosed());
    }
}
