package velverix.context.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that plays GIF bytes (the full-view campaign's "cmpimg3") in a loop with
 * android.graphics.Movie, stretched to the view's size.
 */
public class AnimatedGifImageView extends ImageView {

    public enum DisplayMode {
        STREACH_TO_FIT
    }

    private Movie movie;
    private DisplayMode displayMode = DisplayMode.STREACH_TO_FIT;
    private long movieStart = 0;

    public AnimatedGifImageView(Context context) {
        super(context);
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimatedGif(byte[] gif, DisplayMode mode) {
        displayMode = mode;
        movie = Movie.decodeByteArray(gif, 0, gif.length);
        movieStart = 0;
        // Movie draws only on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        canvas.save();
        if (displayMode == DisplayMode.STREACH_TO_FIT) {
            canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        }
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (duration > 0) {
            invalidate();
        }
    }
}
