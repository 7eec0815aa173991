/*
 * Draws a red guide line over the scanner preview and, once a bar code location is reported, a
 * green segment marking where the bar code lies. Callers report a location in one of two ways: as
 * normalized left and right edges along the horizontal laser line, or as an arbitrary line given
 * by normalized end points. Each setter stores the geometry in fields and posts a redraw, and
 * onDraw reads those fields back. mBarcodeOmnidirLineStartX also acts as the mode switch, where -1
 * selects the horizontal rectangles. The hosting context must be an Activity that already holds
 * the fragment tagged "scanner", because onDraw and the setters query it without a null check.
 */
package foodie.barcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import fi.foodie.Foodie.R;

/**
 * Overlay view that draws the user guidance elements of the scanner UI:
 * the laser line and the line marking a detected bar code.
 */
public class ScannerOverlay extends View {

    private static final String TAG                        = ScannerOverlay.class.getSimpleName();

    /**
     * Line thickness in pixels at the 160 dpi baseline, scaled by display density; at density 3.0
     * it becomes 21 px.
     */
    private static final float  LASER_LINE_WIDTH_160_DPI   = 7.0f;
    /**
     * Multiplied by scaledDensity, so it follows the user's font scale; at scaledDensity 1.5 it
     * gives 30 px.
     */
    private static final float  TEXT_FONT_SIZE             = 20;

    private Activity            activity;

    /**
     * Queried on every draw and in the setters to learn whether simulated portrait mode is active.
     */
    private ScannerFragment mMainActivity;

    /**
     * Reused by getClipBounds on each draw, so no Rect is allocated per frame.
     */
    private Rect                mCanvasClipRect            = new Rect();

    /**
     * Pixel row of the laser line, set once to half the screen height.
     */
    private int                 mPortraitLaserLinePosition;
    private int                 mLandscapeLaserLinePosition;
    /**
     * Recomputed only on full-canvas redraws; partial redraws reuse the stored value.
     */
    private Rect                mLaserLineRect             = new Rect();

    /**
     * Horizontal bar code segment; a left or right of -1 hides it. Top and bottom are copied from
     * the laser line rect.
     */
    private Rect                mBarcodeLineRect           = new Rect(-1, -1, -1, -1);

    /**
     * -1 selects horizontal mode; any value of 0 or more makes onDraw draw the omnidirectional
     * line instead.
     */
    private int                 mBarcodeOmnidirLineStartX  = -1;
    private int                 mBarcodeOmnidirLineStartY;
    private int                 mBarcodeOmnidirLineEndX;
    private int                 mBarcodeOmnidirLineEndY;
    /**
     * Fractions in [0, 1] along the omnidirectional line where the bar code starts and ends; a
     * negative value hides the green segment.
     */
    private float               mBarcodeOmnidirLineLeft;
    private float               mBarcodeOmnidirLineRight;

    /**
     * Screen size in pixels, read once in initialize and not updated afterwards.
     */
    private Point               mScreenResolution;

    private Paint               mLaserLinePaint;

    private Paint               mBarcodeLinePaint;
    private Paint               mTextBackgroundPaint;

    private SpannableStringBuilder mBarcode;

    private float               mScreenDensity;

    public ScannerOverlay(Context context) {
        super(context);
        initialize(context);
    }

    public ScannerOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ScannerOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Initialize the references to the scanner fragment and configure the
     * paints and styles that are used in drawing the user guidance elements
     * 
     * @param context
     *            Hosting activity
     */
    private void initialize(Context context) {
        mBarcode = new SpannableStringBuilder();

        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException.
        activity = (Activity)context;
        FragmentManager fm = activity.getFragmentManager();
        // The fragment must already be registered under this tag when the view is built, since
        // later calls use it unguarded.
        mMainActivity     = (ScannerFragment) fm.findFragmentByTag("scanner");


        mTextBackgroundPaint = new Paint();
        mTextBackgroundPaint.setStyle(Paint.Style.FILL);
        mTextBackgroundPaint.setColor(activity.getResources().getColor(R.color.foodie_green));

        // 204 of 255 is about 80 percent opacity.
        mTextBackgroundPaint.setAlpha(204);

        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1.0f);
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(204);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(TEXT_FONT_SIZE * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);

        WindowManager manager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = manager.getDefaultDisplay();
        // The deprecated Display getters give the size at construction time; later rotation does
        // not change the stored size.
        mScreenResolution = new Point(display.getWidth(), display.getHeight());
        mScreenDensity = context.getResources().getDisplayMetrics().density;

        // The integer division runs before rounding, so an odd height truncates: 1921 / 2 = 960.
        mPortraitLaserLinePosition = Math.round(mScreenResolution.y / 2);
        // onDraw places the laser line at the same position in both modes.
        mLandscapeLaserLinePosition = mPortraitLaserLinePosition;

        float laserLineWidth = LASER_LINE_WIDTH_160_DPI * mScreenDensity;
        mLaserLinePaint = new Paint();

        mLaserLinePaint.setStyle(Paint.Style.FILL);
        mLaserLinePaint.setColor(Color.RED);
        mLaserLinePaint.setAlpha(255);
        // Stroke width only affects drawLine in omnidirectional mode; in rect mode the thickness
        // comes from the rect height.
        mLaserLinePaint.setStrokeWidth(laserLineWidth);

        mBarcodeLinePaint = new Paint();
        mBarcodeLinePaint.setStyle(Paint.Style.FILL);
        mBarcodeLinePaint.setColor(Color.GREEN);
        mBarcodeLinePaint.setAlpha(255);
        mBarcodeLinePaint.setStrokeWidth(laserLineWidth);

        mBarcode.clear();
    }

    /**
     * Draw the laser line and bar code line to the given canvas.
     * 
     * @param canvas
     */
    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        // Read on every draw, so a mode change takes effect on the next frame.
        boolean simulatedPortraitMode = mMainActivity.isInSimulatedPortraitMode();

        /*
         * Fall back to the canvas width and height if the display size can't be read.
         */
        Matrix originalMatrix = canvas.getMatrix();
        float width, height;
        try {
            // getDisplay needs a newer API level and returns null while the view is detached;
            // either failure is caught, and the canvas size is used instead.
            Display display = getDisplay();
            width = display.getWidth();
            height = display.getHeight();
        } catch (Throwable e) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        }

        Matrix rotationMatrix = canvas.getMatrix();
        float centerH = height/2;
        float centerW = width/2;
        rotationMatrix.setRotate(90, centerH, centerW);

        if (simulatedPortraitMode) {
            float centerX = canvas.getHeight() / 2.0f;
        }

        // When the clip is empty, getClipBounds returns false and nothing is drawn.
        if (canvas.getClipBounds(mCanvasClipRect)) {
            // Partial invalidations from setNormalizedBarcodeLocation give a clip smaller than the
            // canvas, so the stored laser rect is kept. In simulated portrait mode the clip height
            // is compared against the canvas width.
            boolean isCanvasFullscreen = mCanvasClipRect.height() == (simulatedPortraitMode ? canvas.getWidth() : canvas.getHeight());
            // Recompute the laser line whenever the whole canvas is redrawn
            if (isCanvasFullscreen) {
                int laserLineWidth = Math.round(LASER_LINE_WIDTH_160_DPI * mScreenDensity);
                // Spans the middle three quarters of the clip width and centres the thickness on
                // the laser row. For a width of 1080 and thickness 21 this gives left 135, right
                // 945, top pos-10, bottom pos+10.
                mLaserLineRect.set(mCanvasClipRect.width() / 8,
                                   mPortraitLaserLinePosition - laserLineWidth / 2,
                                   mCanvasClipRect.width() * (7) / 8,
                                   mPortraitLaserLinePosition + (laserLineWidth - 1) / 2);
                mBarcodeLineRect.top = mLaserLineRect.top;
                mBarcodeLineRect.bottom = mLaserLineRect.bottom;
            }

            // Any value >= 0 selects the omnidirectional line. The field starts at -1, so this
            // branch is taken only once a line has been set, and until
            // setNormalizedBarcodeLocation(float, float) stores -1.
            if (mBarcodeOmnidirLineStartX >= 0) {
                // The matrix is reset to the one captured at the start of onDraw; save and restore
                // keep that change from leaking into later drawing.
                canvas.save();
                canvas.setMatrix(originalMatrix);
                // Swaps the axes around the centre and scales each axis by the aspect ratio. On
                // 1080x1920 the centre (540, 960) maps to itself, and the point (0, 960) maps to x
                // 540, y (0-540)*(1920/1080)+960 = 0.
                float lineStartX = -(mBarcodeOmnidirLineStartY - height/2.0f) * (width / height) + width/2.0f;
                float lineStartY = (mBarcodeOmnidirLineStartX - width/2.0f) * (height / width) + height/2.0f;

                float lineEndX = -(mBarcodeOmnidirLineEndY - height/2.0f) * (width / height) + width/2.0f;
                float lineEndY = (mBarcodeOmnidirLineEndX - width/2.0f) * (height / width) + height/2.0f;
                canvas.drawLine(
                        lineStartX,
                        lineStartY,
                        lineEndX,
                        lineEndY,
                        mLaserLinePaint);

                // Interpolates along the drawn line; left 0.25 and right 0.75 draw its middle half
                // in green.
                if (mBarcodeOmnidirLineLeft >= 0 && mBarcodeOmnidirLineRight >= 0) {
                    canvas.drawLine(
                        lineStartX + (lineEndX - lineStartX) * mBarcodeOmnidirLineLeft,
                        lineStartY + (lineEndY - lineStartY) * mBarcodeOmnidirLineLeft,
                        lineStartX + (lineEndX - lineStartX) * mBarcodeOmnidirLineRight,
                        lineStartY + (lineEndY - lineStartY) * mBarcodeOmnidirLineRight,
                        mBarcodeLinePaint);
                }
                canvas.restore();
            } else {
                canvas.drawRect(mLaserLineRect, mLaserLinePaint);

                // The -1 sentinel set by setNoBarcodeLocation or the initial rect hides the
                // segment.
                if (mBarcodeLineRect.left >= 0 && mBarcodeLineRect.right >= 0) {
                    canvas.drawRect(mBarcodeLineRect, mBarcodeLinePaint);
                }
            }
        }
    }

    /**
     * Get the normalized [0, 1] position of the laser line in the portrait
     * screen independent of whether the device is in simulated portrait mode
     * or not
     * 
     * @return Laser line's normalized position on the screen
     */
    public float getNormalizedLaserLinePosition() {
        // The scale divisor depends on the mode. When not in simulated portrait mode on a 1920 px
        // tall screen, 960 / 1920 gives 0.5.
        return (mMainActivity.isInSimulatedPortraitMode() ? ((float)mPortraitLaserLinePosition / (float)mScreenResolution.x)
                : ((float)mLandscapeLaserLinePosition / (float)mScreenResolution.y));
    }

    /**
     * Set normalized [0, 1] bar code line location on screen independent of
     * simulated portrait mode
     * 
     * @param barcodeNormalizedLeft
     *            Left edge of the bar code in the normalized range from [0, 1]
     * @param barcodeNormalizedRight
     *            Right edge of the bar code in the normalized range from [0, 1]
     */
    public void setNormalizedBarcodeLocation(float barcodeNormalizedLeft,
                                            float barcodeNormalizedRight) {
        // Switches onDraw back to the horizontal rectangles.
        mBarcodeOmnidirLineStartX = -1;

        // The scale is the screen width in simulated portrait mode and the screen height
        // otherwise. With 1920 px, left 0.25 and right 0.75 become 480 and 1440.
        int w = mMainActivity.isInSimulatedPortraitMode() ? mScreenResolution.x
                : mScreenResolution.y;
        mBarcodeLineRect.left = Math.round(w * barcodeNormalizedLeft);
        mBarcodeLineRect.right = Math.round(w * barcodeNormalizedRight);
        // Only the strip around the laser line is invalidated, with the axes swapped in simulated
        // portrait mode. The resulting clip is not full-screen, so onDraw keeps the stored laser
        // rect.
        if (mMainActivity.isInSimulatedPortraitMode()) {
            postInvalidate(mLaserLineRect.top, 0, mLaserLineRect.bottom,
                           mScreenResolution.y - 1);
        } else {
            postInvalidate(0, mLaserLineRect.top, mScreenResolution.x - 1,
                           mLaserLineRect.bottom);
        }
    }

    public void setNormalizedBarcodeLocation(PointF lineBeginning, PointF lineEnd,
                                            float barcodeNormalizedLeft,
                                            float barcodeNormalizedRight) {
        // A negative x on the start point falls back to the horizontal overload, which also clears
        // the omnidirectional mode.
        if (lineBeginning.x >= 0) {
            int w = mScreenResolution.x;
            int h = mScreenResolution.y;

            // Normalized points are scaled by screen width and height; (0.5, 0.5) on 1080x1920
            // becomes (540, 960).
            mBarcodeOmnidirLineStartX = Math.round(lineBeginning.x * w);
            mBarcodeOmnidirLineStartY = Math.round(lineBeginning.y * h);
            mBarcodeOmnidirLineEndX = Math.round(lineEnd.x * w);
            mBarcodeOmnidirLineEndY = Math.round(lineEnd.y * h);
            mBarcodeOmnidirLineLeft = barcodeNormalizedLeft;
            mBarcodeOmnidirLineRight = barcodeNormalizedRight;

            // The whole view is invalidated, so the next draw is full-screen.
            postInvalidate();
        } else {
            setNormalizedBarcodeLocation(barcodeNormalizedLeft, barcodeNormalizedRight);
        }
    }

    /**
     * Hides both green segments but leaves mBarcodeOmnidirLineStartX as it is, so an
     * omnidirectional red line keeps being drawn.
     */
    public void setNoBarcodeLocation() {
        mBarcodeLineRect.left = -1;
        mBarcodeLineRect.right = -1;
        mBarcodeOmnidirLineLeft = -1;
        mBarcodeOmnidirLineRight = -1;
        postInvalidate();
    }

    public void setBarcode(String barcode) {
        // The builder's own lock guards the replacement. postInvalidate can then request a redraw
        // from any thread.
        synchronized (mBarcode) {
            mBarcode.replace(0, mBarcode.length(), barcode);
        }
        postInvalidate();
    }

}
