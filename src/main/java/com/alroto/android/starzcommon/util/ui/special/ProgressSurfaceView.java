/*
 * Draws the ProgressModel square animation from a background thread onto a transparent SurfaceView
 * placed above the window. surfaceCreated starts the thread, surfaceChanged lays out the model for
 * the new size, and surfaceDestroyed stops the thread. The thread and surfaceChanged share the
 * model and lock on it. Each frame clears the canvas and, once a size is stored, draws the fixed
 * runs written at layout plus two moving runs half a cycle apart.
 */
package com.alroto.android.starzcommon.util.ui.special;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ProgressSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    /*.............................
    ............ Classes ...........
    .............................*/

    public interface ProgressState
    {
    }

    /**
     * Repeats lock, clear, draw and post until running goes false, a canvas cannot be locked, or
     * posting fails.
     */
    public class ProgressDrawingThread extends Thread
    {
        public ProgressDrawingThread(SurfaceHolder holder)
        {
            super("ProgressDrawingThread");
            // Set the lowest priority to ensure our thread doesn't compete with other threads
            setPriority(MIN_PRIORITY);
            this.holder = holder;
            running = true;
        }

        public int frameDelay = 16;

        @Override
        public void run()
        {
            long sleep;
            long now;
            long then = SystemClock.uptimeMillis();
            Canvas canvas;
            ProgressModel model;

            while (running) {
                // Get an appropriate surface to draw on.
                canvas = holder.lockCanvas();
                // lockCanvas gives null when no surface is available, which ends the thread.
                if (null == canvas) break;

                try {
                    // Set the canvas to transparent
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                    // draw the appropriate segments from the model
                    synchronized (ProgressSurfaceView.this.model) {
                        // Holding the model lock stops surfaceChanged from changing the layout or
                        // the points between the size check and drawLines.
                        model = (ProgressModel) ProgressSurfaceView.this.model;
                        if (model.size > 0) {
                            long elapsed = SystemClock.uptimeMillis() - model.startTime;
                            // Moving runs start at index 24, after the fixed runs that
                            // surfaceChanged wrote into slots 0 to 23. drawLines reads from 0, so
                            // it draws those too, and lastPoint stays within the 48-float array.
                            int lastPoint = model.fillPoints(elapsed, 24);
                            // extend the line a little longer for motion
                            lastPoint = model.fillPoints(elapsed + 1500, lastPoint);
                            // lastPoint counts floats, and each line uses four of them.
                            canvas.drawLines(model.points, 0, lastPoint, model.paint);
                        }
                    }
                } finally {
                    try {
                        // Make sure to always unlock.
                        holder.unlockCanvasAndPost(canvas);
                    } catch (IllegalArgumentException | IllegalStateException ignored) {
                        // the surface is gone; stop drawing
                        running = false;
                        break;
                    }
                }

                // Wait a bit so we don't burn through CPU.
                //
                now = SystemClock.uptimeMillis();
                // then is the previous pass's mark, so the sleep pads out to frameDelay * 2 from
                // it; with a delay of 16, 5 ms elapsed sleeps 27 ms, and 32 ms or more means no
                // sleep.
                sleep = (frameDelay * 2 - (now - then));
                if (0 < sleep) try {
                    // An interrupt from surfaceDestroyed cuts the sleep short, and the loop then
                    // finds running false.
                    sleep(sleep);
                } catch (InterruptedException ignored) {
                }
                then = now;
            }
        }

        public SurfaceHolder holder;
        /**
         * Volatile because surfaceDestroyed writes it from another thread while the loop reads it
         * on every pass.
         */
        public volatile boolean running = false;

    }

    /*.............................
    ............ Instances .........
    .............................*/

    public final ProgressState model;
    public ProgressDrawingThread drawingThread;

    public ProgressSurfaceView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet, 0);

        // we don't want to capture any focus
        setFocusable(false);
        setFocusableInTouchMode(false);

        // Together with the transparent format, the surface sits above the window and cleared
        // pixels show what lies beneath.
        setZOrderOnTop(true);

        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);

        // The paint alpha starts from the view's alpha at construction.
        model = new ProgressModel(context, attributeSet);
        ((ProgressModel) model).paint.setAlpha((int) (getAlpha() * 255));
    }

    @Override
    public void setAlpha(float alpha)
    {
        super.setAlpha(alpha);

        // change our painter to alpha the paint color
        //
        int alphaValue = (int) (alpha * 255);
        // model is final but is assigned only after the super constructor, so a setAlpha reached
        // during that constructor sees null. Alpha 0 to 1 maps to 0 to 255; 0.5 gives 127.
        if (null != model) ((ProgressModel) model).paint.setAlpha(alphaValue);
    }

    /*.............................
    ....... SurfaceHolder.Callback ..
    .............................*/

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // now that we have a surface we can start drawing.
        drawingThread = new ProgressDrawingThread(surfaceHolder);
        // A new thread per surface; it draws nothing until surfaceChanged has stored a size.
        drawingThread.start();
    }

    @Override
    public void surfaceChanged(
            SurfaceHolder holder,
            int format,
            int width,
            int height)
    {
        ProgressModel model = (ProgressModel) this.model;
        int paddingTop = getPaddingTop();
        // Size is the width minus the top padding, and height is not used. A repeat call with the
        // same size returns at once, keeping the start time and the points.
        int size = width - paddingTop;
        if (size == model.size) return;
        synchronized (model) {

        // Back-dates the start by 2812 ms so the moving run begins at the phase of the first fixed
        // run.
        model.startTime = SystemClock.uptimeMillis() - 2812;

        // A twentieth of size serves as the stroke width; a width of 200 with no padding gives
        // offset 10 and inset 5.
        final int offset = size / 20;
        final int inset = (paddingTop + offset) / 2;
        model.offset = inset;
        model.paint.setStrokeWidth(offset);
        model.layoutSegments(size, inset);

        // fixed points drawn ahead of the animated ones
        model.fillPoints(2812, 0);
        // Fixed runs at 2812 ms and 1500 ms later fill slots 0 to 23 on the outer square; with
        // sides of 189 the first starts 708 px along the perimeter.
        model.fillPoints(4312, 12);
        // Lays out again with inset width / 4 + 1, so the moving runs drawn later use a smaller
        // inner square; width 200 gives inset 51 and sides of 97.
        model.layoutSegments(size, width / 4 + 1);
        // Stored last and under the lock, so the thread only ever draws a finished layout.
        model.size = size;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        ProgressDrawingThread drawing = drawingThread;
        drawing.running = false;
        // The interrupt wakes the thread from its sleep so it exits without waiting out the frame
        // delay; this method does not wait for it to end.
        drawing.interrupt();
        this.drawingThread = null;
    }

}
