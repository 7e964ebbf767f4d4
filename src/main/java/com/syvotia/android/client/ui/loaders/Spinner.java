/*
 * Draws a looping loader: a blob shape that morphs through five keyframes and back, inside a frame
 * that morphs between two outlines, both color-cycled, with the whole view turning a quarter turn
 * once per loop. The constructor builds static path and color tables once for all instances.
 * onLayout scales those paths to this view's width, and dispatchDraw picks one table index per
 * draw. Choreographer drives the redraws: attaching posts a frame callback, each callback reposts
 * itself and invalidates, and detaching removes it, so drawing continues only while the view is in
 * a window.
 */
package com.syvotia.android.client.ui.loaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.widget.FrameLayout;

import com.syvotia.android.client.svg.SvgPath;

public class Spinner extends FrameLayout implements Choreographer.FrameCallback {

    /**
     * The steps of one loop: mBlob, mFrame and both color tables have this many, because one frame
     * index reads every path table and both color tables.
     */
    static final int mAnimationLength = 128;
    /**
     * Keyframe-interpolated blob paths, one per animation step, in the coordinates SvgPath
     * produces; the first constructor fills them and every instance shares them.
     */
    static Path[] mBlob;
    static Path[] mFrame;
    /**
     * SVG path strings parsed by SvgPath in the constructor; the five blob strings are keyframes,
     * and frameA and frameB are the two outlines the frame morphs between.
     */
    static String pathBlob1 = "M1380.28,1378.34C1399.7,1358.62 1436.28,1322.05 1521.28,1315.58C1547.58,1313.58 1578.73,1316.09 1620.43,1332.51C1643.04,1341.41 1667.07,1358.58 1688.22,1379.49C1695.59,1386.78 1711.84,1402.23 1732.9,1441.55C1744.54,1463.29 1752.32,1490.14 1753.26,1538.46C1754.76,1616.44 1706.36,1674.49 1682.4,1698.95C1658.27,1723.59 1599.75,1755.3 1541.43,1756.31C1501.01,1757 1469.87,1748.65 1452.03,1741.56C1432.7,1733.88 1393.07,1711.18 1379.46,1694.54C1361.88,1673.05 1342.94,1653.95 1332.81,1631.77C1320.08,1603.92 1312.29,1577.2 1312.58,1546.94C1313.63,1438.25 1360.15,1398.77 1380.28,1378.34Z";
    static String pathBlob2 = "M1272.77,1277.33C1292.19,1257.6 1378.78,1164.54 1530.13,1234.05C1554.1,1245.06 1601.4,1285.28 1623.81,1324.09C1637.69,1348.15 1647.5,1376.66 1668.76,1397.46C1696.11,1424.21 1728.26,1424.91 1772.07,1461.26C1796.56,1481.58 1819.72,1498.92 1843.86,1549.45C1906.9,1681.41 1812.56,1779.49 1788.61,1803.95C1764.48,1828.6 1684.28,1894.78 1549.49,1845.51C1511.52,1831.63 1469.83,1789.76 1446.64,1755.91C1437.33,1742.32 1419.24,1699.12 1405.62,1682.48C1388.05,1660.99 1348.32,1647.17 1328.18,1634.34C1302.36,1617.88 1257.69,1586.28 1233.48,1541.01C1155.12,1394.56 1252.64,1297.76 1272.77,1277.33Z";
    static String pathBlob3 = "M1178.18,1176.39C1197.6,1156.67 1282.46,1067.85 1433.81,1137.36C1457.78,1148.37 1531.73,1209.34 1549.03,1291.46C1561.77,1351.97 1543.77,1445.62 1582.24,1483.25C1635.4,1535.26 1751.88,1487.72 1844.77,1540.78C1880.09,1560.95 1910.83,1586.36 1937.3,1642.33C1999.82,1774.54 1917.13,1872.18 1893.18,1896.64C1869.05,1921.28 1775.9,1996.12 1643.43,1940.92C1575.05,1912.42 1546.27,1858.87 1526.75,1816.45C1501.08,1760.69 1525.57,1634.34 1485.46,1592.55C1447.82,1553.33 1364.97,1569.59 1277.22,1554.18C1217.81,1543.75 1157.7,1487.86 1133.48,1442.6C1055.13,1296.14 1158.05,1196.83 1178.18,1176.39Z";
    static String pathBlob4 = "M1074.03,1083.37C1093.45,1063.64 1184.8,970.241 1336.15,1039.75C1360.12,1050.76 1434.22,1108.41 1451.52,1190.53C1463.26,1246.3 1445.8,1395.2 1570.4,1517.1C1688.96,1633.08 1849.61,1586.81 1932.83,1634.34C1968.15,1654.52 2008.2,1679.52 2034.67,1735.48C2097.19,1867.69 2014.24,1969.47 1990.29,1993.93C1966.16,2018.58 1871.81,2092.23 1739.34,2037.03C1670.96,2008.53 1643.43,1957.22 1623.91,1914.8C1604.39,1872.38 1613.42,1677.03 1514.72,1574.19C1404.38,1459.23 1229.66,1466.38 1184.42,1458.44C1125.01,1448.01 1063.05,1391.66 1038.84,1346.4C960.484,1199.94 1053.91,1103.8 1074.03,1083.37Z";
    static String pathBlob5 = "M1039.68,1043.84C1059.11,1024.11 1148.86,933.148 1300.22,1002.66C1324.18,1013.67 1396.2,1069.46 1413.49,1151.58C1425.23,1207.34 1410.88,1363.57 1570.4,1519.62C1729.92,1675.67 1892.95,1624.79 1976.57,1672.56C2011.89,1692.74 2045.96,1718.14 2072.43,1774.1C2134.95,1906.31 2051.13,2004.57 2027.17,2029.04C2003.04,2053.68 1911.58,2130.41 1779.11,2075.21C1710.73,2046.71 1685.4,2007.52 1665.88,1965.1C1632.13,1891.76 1665.86,1724.12 1516.2,1573.26C1357.98,1413.78 1221.79,1433.36 1145.01,1419.88C1085.6,1409.45 1024.39,1354.35 1000.17,1309.08C921.822,1162.63 1019.56,1064.27 1039.68,1043.84Z";
    static String frameA = "M1535.98,304.642C2576.58,312.604 2750.74,704.043 2767.16,1536C2787.51,2567.13 2336.47,2762.81 1535.97,2766.99C490.939,2772.45 303.28,2332.43 305.05,1536.01C306.886,709.376 506.764,296.767 1535.98,304.642ZM1536.17,447.513C720.025,447.639 448.528,656.954 448.528,1535.95C448.528,2414.94 722.351,2622.89 1536.06,2622.89C2300.72,2622.89 2623.34,2450.5 2623.34,1535.61C2623.34,659.503 2352.31,447.388 1536.17,447.513Z";
    static String frameB = "M1537.63,470.455C2438.98,477.33 2589.83,815.317 2604.06,1533.67C2621.68,2424 2231,2592.96 1537.62,2596.57C632.434,2601.28 469.887,2221.35 471.419,1533.68C473.01,819.922 646.141,463.656 1537.63,470.455ZM1537.8,593.817C830.864,593.926 595.698,774.658 595.698,1533.63C595.698,2292.59 832.878,2472.14 1537.7,2472.14C2200.04,2472.14 2479.48,2323.29 2479.48,1533.34C2479.48,776.86 2244.73,593.709 1537.8,593.817Z";
    /**
     * One Paint shared by all instances; dispatchDraw sets its color before each drawPath, so no
     * color carries over between draws.
     */
    static Paint mPaint = new Paint();
    /**
     * Packed color per animation step, indexed with the same frame index as the paths.
     */
    static int[] mFrameColors;
    static int[] mBlobColors;
    /**
     * Endpoint colors split into channels so the constructor can blend them; they are only read
     * while building the tables.
     */
    static Color mBlob1Color;
    static Color mBlob2Color;
    static Color mFrame1Color;
    static Color mFrame2Color;
    public int mSolidColor; // 0 uses the animated blob and frame colors
    /**
     * Counts dispatchDraw calls; this count, not the frame time, sets the animation position, so
     * the speed follows the redraw rate.
     */
    int mFrameCount = 0;
    /**
     * mRotateAngle is the view rotation in degrees, always 0, 90, 180 or 270; mLastframe holds the
     * previous frame index for doRotate.
     */
    int mRotateAngle, mLastframe;
    /**
     * Per-instance copies of the static paths scaled to this view's size; they stay null until
     * onLayout fills them, and dispatchDraw reads them.
     */
    Path[] mBlob_transformed = new Path[mAnimationLength];
    Path[] mFrame_transformed = new Path[mAnimationLength];

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the first Spinner created builds the static tables; later instances reuse them and
        // get their own scaled paths in onLayout.
        if (mBlob != null)
            return;

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mBlob = new Path[mAnimationLength];
        mFrame = new Path[mAnimationLength];

        SvgPath s5 = new SvgPath(pathBlob5, 0.00032552084F);
        SvgPath s4 = new SvgPath(pathBlob4, 0.00032552084F);
        SvgPath s3 = new SvgPath(pathBlob3, 0.00032552084F);
        SvgPath s2 = new SvgPath(pathBlob2, 0.00032552084F);
        SvgPath s1 = new SvgPath(pathBlob1, 0.00032552084F);
        // Eight keyframes ordered 5,4,3,2,1,2,3,4 so the shape runs out and back; the wrap to
        // index 0 in the loop below closes the cycle on s5.
        SvgPath[] frames_blob = new SvgPath[]{s5, s4, s3, s2, s1, s2, s3, s4};

        SvgPath sframeA = new SvgPath(frameA, 0.00032552084F);
        SvgPath sframeB = new SvgPath(frameB, 0.00032552084F);

        // Interpolate between consecutive blob keyframes, wrapping back to the first one
        for (int n = 0; n < mBlob.length; n++) {
            // Each keyframe span covers 128/8 = 16 steps; n = 20 gives t = 1.25, blending s4 into
            // s3 at 0.25, and n = 127 gives t = 7.9375, blending s4 back into s5 at 0.9375.
            float t_interpolation = (float) (n * frames_blob.length) / (float) mBlob.length;
            int path_blob0 = (int) (t_interpolation);
            int path_blob1 = (path_blob0 + 1) % frames_blob.length;
            t_interpolation = t_interpolation - path_blob0;
            mBlob[n] = SvgPath.interpolatePath(frames_blob[path_blob0], frames_blob[path_blob1], t_interpolation);
        }

        for (int n = 0; n < mFrame.length; n++) {
            // The first half morphs A toward B with t = n/64, the second half B back toward A with
            // t = (n % 64)/64; n = 64 gives exactly B, and n = 127 is 63/64 of the way back, so
            // step 0 (pure A) follows smoothly.
            if (n < mFrame.length / 2) { // 128/2=64
                float frame_t = ((float) n) / (mFrame.length / 2f);
                mFrame[n] = SvgPath.interpolatePath(sframeA, sframeB, frame_t);
            } else {
                float frame_t = ((float) (n % (mFrame.length / 2))) / (mFrame.length / 2f);
                mFrame[n] = SvgPath.interpolatePath(sframeB, sframeA, frame_t);
            }
        }

        mBlob1Color = new Color(0xffcccccc);
        mBlob2Color = new Color(0xff878c95);
        mFrame1Color = new Color(0xff878c95);
        mFrame2Color = new Color(0x33a5a7ad);
        mFrameColors = new int[mAnimationLength];
        mBlobColors = new int[mAnimationLength];

        // Same half-and-half scheme as the frame paths: the blob color goes from mBlob1Color to
        // mBlob2Color and back, and the frame color from mFrame2Color to mFrame1Color and back,
        // each reaching the far color at m = 64.
        for (int m = 0; m < mAnimationLength; m++) {
            int blobColor, frameColor;

            if (m < mAnimationLength / 2)
                blobColor = mBlob1Color.interpolate(mBlob2Color, (m % (mAnimationLength / 2f)) / (mAnimationLength / 2f));
            else
                blobColor = mBlob2Color.interpolate(mBlob1Color, (m % (mAnimationLength / 2f)) / (mAnimationLength / 2f));

            if (m < mAnimationLength / 2)
                frameColor = mFrame2Color.interpolate(mFrame1Color, (m % (mAnimationLength / 2f)) / (mAnimationLength / 2f));
            else
                frameColor = mFrame1Color.interpolate(mFrame2Color, (m % (mAnimationLength / 2f)) / (mAnimationLength / 2f));

            mFrameColors[m] = frameColor;
            mBlobColors[m] = blobColor;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the redraw loop; doFrame keeps it going until onDetachedFromWindow removes the
        // callback.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Reposting on each callback keeps the loop running frame after frame; invalidate then
        // makes the view redraw, which advances mFrameCount in dispatchDraw.
        Choreographer.getInstance().postFrameCallback(this);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Scales by the width on both axes and shifts by half the width; the height is never used,
        // so a non-square view still sizes the shape from its width.
        Matrix matrix = new Matrix();
        matrix.setScale(getWidth(), getWidth());
        matrix.postTranslate(0.5f * getWidth(), 0.5f * getWidth());
        for (int n = 0; n < mBlob.length; n++) {
            // New Path objects are allocated on every layout pass, replacing the previous ones.
            mBlob_transformed[n] = new Path();
            mBlob[n].transform(matrix, mBlob_transformed[n]);
        }
        for (int n = 0; n < mFrame.length; n++) {
            mFrame_transformed[n] = new Path();
            mFrame[n].transform(matrix, mFrame_transformed[n]);
        }
    }

    /**
     * Maps a linear step to an eased step with sin(t*pi/2)^2, which is slow at both ends and fast
     * in the middle; frame_t below n_frames keeps t below 1, so the result stays in 0 to n_frames
     * - 1. With 128 frames, 32 gives 18, 64 gives 64 and 127 gives 127.
     */
    int easeFrame(int frame_t, int n_frames) {
        float t = (float) frame_t / (float) n_frames;
        float frame_eased = (float) Math.sin(t * Math.PI / 2);
        frame_eased = frame_eased * frame_eased;
        return (int) (n_frames * frame_eased);
    }

    /**
     * Returns true only on the draw where the frame index moves from below 64 to 64 or above,
     * which happens once per loop; mLastframe is updated on every call, so the next crossing is
     * measured from the latest frame.
     */
    boolean doRotate(int frame) {
        if (mLastframe < 64 && frame >= 64)
            mLastframe = frame;
        else {
            mLastframe = frame;
            return false;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Four steps per draw, so one 128-step loop takes 32 draws; the easing then picks which of
        // the 128 table entries to show.
        int timing = mFrameCount << 2;
        int frame = easeFrame(timing % mBlob.length, mBlob.length); // rate is controlled by mAnimationLength and timing multiplier

        if (doRotate(frame))
            mRotateAngle = (mRotateAngle + 90) % 360;

        // A nonzero mSolidColor fills both the blob and the frame with that one color; with 0, the
        // per-step tables override it.
        mPaint.setColor(mSolidColor);
        setRotation(mRotateAngle);

        if (mSolidColor == 0) { mPaint.setColor(mBlobColors[frame]); }
        // The blob is drawn first, so the frame is painted over it.
        canvas.drawPath(mBlob_transformed[frame], mPaint);

        if (mSolidColor == 0) { mPaint.setColor(mFrameColors[frame]); }
        canvas.drawPath(mFrame_transformed[frame], mPaint);

        mFrameCount++;
    }

    /**
     * A color int split into four 8-bit channels, from the lowest byte in mC1 up to the top byte
     * in mC4.
     */
    static class Color {
        int mC1, mC2, mC3, mC4;

        Color(int c) {
            mC1 = (c >>> 0) & 0xff;
            mC2 = (c >>> 8) & 0xff;
            mC3 = (c >>> 16) & 0xff;
            mC4 = (c >>> 24) & 0xff;
        }

        /**
         * Blends each channel linearly from this color (t = 0) to c1 (t = 1), truncating toward
         * zero; for t in 0..1 each channel stays within 0..255, so repacking never spills into the
         * next byte. A channel of 0xcc (204) blended toward 0x87 (135) at t = 0.5 gives 169.
         */
        public int interpolate(Color c1, float t) {
            return (((int) (mC1 * (1 - t) + c1.mC1 * (t))) << 0 |
                    ((int) (mC2 * (1 - t) + c1.mC2 * (t))) << 8 |
                    ((int) (mC3 * (1 - t) + c1.mC3 * (t))) << 16 |
                    ((int) (mC4 * (1 - t) + c1.mC4 * (t))) << 24);
        }
    }
}
