/*
 * Holds the geometry and paint for an animated square outline: a run of stroke one and a half
 * sides long travels round the square, making one full lap every 3000 ms. layoutSegments must run
 * first, because it sets the side length and describes the four sides as origin-and-direction
 * pairs. fillPoints then turns an elapsed time into line endpoints in the shared points array,
 * four floats for each side the run touches. It returns the next free index, so several runs can
 * be packed back to back for one drawLines call.
 */
package com.alroto.android.starzcommon.util.ui.special;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import res.Styleable;

public class ProgressModel implements ProgressSurfaceView.ProgressState
{
    /**
     * One side of the square: a starting corner plus a step of -1, 0 or 1 per axis as
     * layoutSegments sets it, so the pixel at distance d along the side is origin + d * dir.
     */
    public static class ProgressSegment
    {
        /*.............................
       ............ Instances .........
       .............................*/
        public final int originX;
        public final int originY;
        public final int dirX;
        public final int dirY;

        public ProgressSegment(int originX, int originY, int dirX, int dirY)
        {
            this.originX = originX;
            this.originY = originY;
            this.dirX = dirX;
            this.dirY = dirY;
        }

    }

    /*.............................
    ............ Instances .........
    .............................*/

    public final Paint paint = new Paint();

    /*.............................
    ..................... Model .....
    .............................*/

    public final float[] points = new float[12 * 2 * 2];

    /**
     * Sides in travel order; a run that passes the end of one side carries on from the start of
     * the next.
     */
    public ProgressSegment[] segments = new ProgressSegment[4];
    public int offset = 1;

    public int size;
    public int segmentLength;
    public int perimeter;
    /**
     * Length of each run in pixels along the perimeter, set to one and a half sides.
     */
    public int pointCount;
    public long startTime;

    public ProgressModel(Context context, AttributeSet attributeSet)
    {
        final Paint paint = this.paint;

        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.STROKE);
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attributeSet,
                Styleable.progressSurfaceView,
                0, 0);
        try {
            // Styled attribute index 3 gives the stroke colour; 0xeeeeee is used when the
            // attribute is absent.
            int usedColor = a.getColor(3, 0xeeeeee);
            paint.setColor(usedColor);
            paint.setShadowLayer(5, 2, -2, 0xFF000000);
        } finally {
            // Recycled in finally so the TypedArray is given back even when reading it throws.
            a.recycle();
        }
    }

    public final void layoutSegments(int size, int offset)
    {
        // Shrinks by 1 and by offset on both sides; e.g. size 200 with offset 5 gives sides of
        // 189, a perimeter of 756 and a run of 283 (189 * 3 / 2, truncated).
        size = size - 1 - offset * 2;
        this.segmentLength = size;
        this.perimeter = segmentLength * 4;
        // With a side length of zero or less the run length is not positive, so fillPoints writes
        // nothing and never divides by the zero length.
        this.pointCount = size * 3 / 2;

        ProgressSegment[] segments = this.segments;
        // Corners go top-left, top-right, bottom-right, bottom-left, each stepping toward the
        // next, so travel keeps one direction round the square.
        segments[0] = new ProgressSegment(offset, offset, 1, 0);
        segments[1] = new ProgressSegment(offset + size, offset, 0, 1);
        segments[2] = new ProgressSegment(offset + size, offset + size, -1, 0);
        segments[3] = new ProgressSegment(offset, offset + size, 0, -1);
    }

    /**
     * A run of one and a half sides can touch at most three sides, so one call writes at most 12
     * floats starting at points[index].
     */
    public final int fillPoints(long elapsed, final int index)
    {
        final float[] points = this.points;
        final int perimeter = this.perimeter;
        int pointCount = this.pointCount;
        final ProgressSegment[] segments = this.segments;
        // Only the position inside the 3000 ms cycle matters; elapsed 5250 acts like 2250, which
        // on a perimeter of 400 gives start 300.
        final int segment = (int) (elapsed % 3000);
        int start = perimeter * segment / 3000;
        int axis = index;

        while (0 < pointCount) {
            final int length = this.segmentLength;
            // Trace with side 100, run 150 and start 300: the first pass is on side 3 from fill 0
            // and covers 100. The next start is 400, which gives index 4, wrapped to side 0, where
            // it covers the remaining 50, so the call returns index + 8.
            int segmentIndex = start / length;
            final int segmentFill = start - segmentIndex * length;
            // past the last side, continue on the first one
            if (segmentIndex >= 4) {
                // start stays below one perimeter plus one run, which is under two perimeters, so
                // one subtraction is enough.
                segmentIndex -= 4;
            }
            // write the x,y for each point shown
            //
            final int axisWidth = Math.min(pointCount, length - segmentFill);
            points[axis++] = segments[segmentIndex].originX + segmentFill * segments[segmentIndex].dirX;
            points[axis++] = segments[segmentIndex].originY + segmentFill * segments[segmentIndex].dirY;
            points[axis++] = segments[segmentIndex].originX +
                    (segmentFill + axisWidth) * segments[segmentIndex].dirX;
            points[axis++] = segments[segmentIndex].originY +
                    (segmentFill + axisWidth) * segments[segmentIndex].dirY;

            pointCount -= axisWidth;
            start += axisWidth;
        }

        // return point position
        return axis;
    }
}
