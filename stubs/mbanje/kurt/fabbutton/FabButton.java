/*
 * Stand-in for the progress FAB library (not served by any registry here): a round button in its
 * colour with its icon, its progress drawn as a ring around it. The layout gives the colour
 * (android:color) and the icon (android:src); it has only the members the app calls.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FabButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private Drawable icon;
    private Drawable endIcon;
    private float progress = 0;
    private boolean indeterminate = false;
    private boolean progressShown = false;
    private boolean hideProgressOnComplete = false;
    private boolean completed = false;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // sorted as obtainStyledAttributes wants them
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.color});
        icon = a.getDrawable(0);
        endIcon = icon;
        color = a.getColor(1, Color.GRAY);
        a.recycle();
        setClickable(true);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void showProgress(boolean show) {
        progressShown = show;
        invalidate();
    }

    public void hideProgressOnComplete(boolean hide) {
        hideProgressOnComplete = hide;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /** The icon shown while working, and the one shown once completed. */
    public void setIcon(int iconRes, int endIconRes) {
        icon = getContext().getResources().getDrawable(iconRes, null);
        endIcon = getContext().getResources().getDrawable(endIconRes, null);
        invalidate();
    }

    /** Back to the working icon. */
    public void resetIcon() {
        completed = false;
        invalidate();
    }

    public void onProgressCompleted() {
        completed = true;
        progress = 100;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius * 0.78f, paint);

        Drawable shown = completed ? endIcon : icon;
        if (shown != null) {
            int half = (int) (radius * 0.45f);
            shown.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            shown.draw(canvas);
        }

        if (progressShown && !(completed && hideProgressOnComplete)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.1f);
            float ring = radius * 0.92f;
            canvas.drawArc(new RectF(cx - ring, cy - ring, cx + ring, cy + ring), -90,
                    indeterminate ? 90 : 360 * progress / 100f, false, paint);
        }
    }
}
