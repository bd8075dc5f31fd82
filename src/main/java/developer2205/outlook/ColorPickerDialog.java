/*
 * Lets the user pick a color from a ring drawn around a center circle, and reports the pick
 * through a callback. The dialog wraps the caller's listener so that reporting a color also
 * dismisses the dialog. The inner view keeps the current color in centerPaint. Touches outside the
 * center set it from the touch angle. A press that starts and ends inside the center reports it.
 * All sizes are fixed pixels: a 300x300 view, a ring of radius 126 and a center radius of 60.
 */
package developer2205.outlook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

class ColorPickerDialog extends Dialog {

    /**
     * A callback interface that the creator of the dialog can implement in
     * order to receive updates when the user picked a color.
     */
    interface ColorListener {
        void onColorSelected(int color);
    }
    private final ColorPickerDialog.ColorListener listener;
    private final String title;
    private final int initialColor;

    ColorPickerDialog(Context context, String title, ColorPickerDialog.ColorListener listener, int initialColor) {
        super(context);

        this.title = title;
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wrapper forwards the color and then dismisses, so a selection always closes the
        // picker.
        ColorListener colorListener = new ColorListener() {
            @Override
            public void onColorSelected(int color) {
                listener.onColorSelected(color);
                ColorPickerDialog.this.dismiss();
            }
        };
        setContentView(new ColorWheelView(getContext(), colorListener, initialColor));
        setTitle(title);
    }

    // This class draws a color wheel
    private static class ColorWheelView extends View {
        private final ColorPickerDialog.ColorListener listener;
        private final Paint wheelPaint, centerPaint;
        private final RectF arcBounds = new RectF();
        private final int[] gradientColors;
        private boolean centerPressed;
        private boolean centerActive;

        ColorWheelView(Context context, ColorPickerDialog.ColorListener listener, int initialColor) {
            super(context);
            this.listener = listener;
            // The same array feeds both the drawn gradient and colorAt, so the color picked at an
            // angle matches what the ring shows there. That includes the white, gray and black
            // after the second red.
            gradientColors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.WHITE, 0xFF7F7F7F, Color.BLACK};
            // The gradient is centered at 0,0 because onDraw translates the canvas to the view
            // center before drawing.
            final Shader shader = new SweepGradient(0, 0, gradientColors, null);
            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(shader);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setStrokeWidth(48);
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initialColor);
            centerPaint.setStrokeWidth(5);
        }

        /**
         * Rounds the interpolated channel, e.g. a=0, b=255, pos=0.5 gives 0 + round(127.5) = 128.
         */
        private int lerp(int a, int b, float pos) {
            return a + Math.round(pos * (b - a));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 150 - 48/2 = 126, so the 48 px stroke covers radii 102 to 150 and touches the edge
            // of the 300 px view.
            float r = 150 - wheelPaint.getStrokeWidth() * 0.5f;
            canvas.translate(150, 150);
            arcBounds.set(-r, -r, r, r);
            canvas.drawOval(arcBounds, wheelPaint);
            canvas.drawCircle(0, 0, 60, centerPaint);
            // While the center is held, an outline ring is drawn: full alpha while the finger is
            // still inside, half alpha (0x80) once it has moved out. setAlpha changes the stored
            // color, so the color is saved first and restored afterwards, together with FILL
            // style.
            if (centerPressed) {
                int c = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                if (centerActive)
                    centerPaint.setAlpha(0xFF);
                else
                    centerPaint.setAlpha(0x80);
                canvas.drawCircle(0, 0, 60 + centerPaint.getStrokeWidth(), centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs; the drawing math assumes exactly 300x300 px.
            setMeasuredDimension(300, 300);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - 150;
            float y = event.getY() - 150;
            boolean inCenter = Math.sqrt(x * x + y * y) <= 60;
            switch (event.getAction()) {
                // A press outside the center has no break and falls into ACTION_MOVE, so the first
                // touch on the ring already picks a color.
                case MotionEvent.ACTION_DOWN:
                    centerPressed = inCenter;
                    if (inCenter) {
                        centerActive = true;
                        invalidate();
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    if (centerPressed) {
                        if (centerActive != inCenter) {
                            centerActive = inCenter;
                            invalidate();
                        }
                    } else {
                        // atan2 returns -π..π; dividing by 2π gives -0.5..0.5, and negatives are
                        // shifted up by 1 into 0..1. For example, a touch straight below the
                        // center gives atan2(1,0)/2π = 0.25. Any touch outside the center circle
                        // counts, even beyond the ring.
                        float angle = (float) Math.atan2(y, x) / 6.283185F;
                        if (angle < 0)
                            angle++;
                        centerPaint.setColor(colorAt(gradientColors, angle));
                        invalidate();
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A color is reported only when the press both started and ended inside the
                    // center.
                    if (centerPressed) {
                        if (inCenter)
                            listener.onColorSelected(centerPaint.getColor());
                        centerPressed = false;
                        invalidate();
                    }
                    break;
            }
            return true;
        }

        /**
         * Maps pos in 0..1 onto the array and blends neighbours per channel. With 10 colors, pos
         * 0.5 gives 4.5, so i=4 (GREEN) blended halfway to YELLOW, which is argb(255, 128, 255,
         * 0).
         */
        private int colorAt(int[] colors, float pos) {
            if (pos <= 0)
                return colors[0];
            // Clamping at 1 also keeps i+1 inside the array.
            if (pos >= 1)
                return colors[colors.length - 1];
            pos = pos * (colors.length - 1);
            int i = (int) pos;
            pos -= i;
            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = lerp(Color.alpha(c0), Color.alpha(c1), pos);
            int r = lerp(Color.red(c0), Color.red(c1), pos);
            int g = lerp(Color.green(c0), Color.green(c1), pos);
            int b = lerp(Color.blue(c0), Color.blue(c1), pos);
            return Color.argb(a, r, g, b);
        }
    }
}
