package app.session.video;

import android.app.Activity;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gesture detector per recorded activity (attachTo/detachFrom, called by VideoSessionRecorder
 * attach/detach; touches come from ActivityWindowCallback). While recording is on, a tap, double
 * tap, long press or fling is recorded as the matching VideoSessionRecorder event with its points.
 */
public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final Map<Activity, GestureDetector> detectors = new WeakHashMap<>();
    private final Activity activity;

    private TouchGestureListener(Activity activity) {
        this.activity = activity;
    }

    public static void attachTo(Activity activity) {
        detectors.put(activity, new GestureDetector(activity, new TouchGestureListener(activity)));
    }

    public static void detachFrom(Activity activity) {
        detectors.remove(activity);
    }

    static void onTouchEvent(Activity activity, MotionEvent event) {
        GestureDetector detector = detectors.get(activity);
        if (detector != null) {
            detector.onTouchEvent(event);
        }
    }

    private void record(VideoSessionRecorder.EventType type, MotionEvent start, MotionEvent end) {
        if (!VideoSessionRecorder.videoRecordingEnabled || start == null) {
            return;
        }
        new VideoSessionRecorder().recordEvent(activity.getWindow().getDecorView().getRootView(), type, null,
                new Point((int) start.getRawX(), (int) start.getRawY()),
                end != null ? new Point((int) end.getRawX(), (int) end.getRawY()) : null,
                activity, activity.getApplicationContext());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        record(VideoSessionRecorder.EventType.Touch_Event, e, null);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        record(VideoSessionRecorder.EventType.Double_Event, e, null);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        record(VideoSessionRecorder.EventType.LongPress_Event, e, null);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getRawX() - e1.getRawX();
        float dy = e2.getRawY() - e1.getRawY();
        VideoSessionRecorder.EventType type;
        if (Math.abs(dx) > Math.abs(dy)) {
            type = dx > 0 ? VideoSessionRecorder.EventType.Scroll_Right_Event : VideoSessionRecorder.EventType.Scroll_Left_Event;
        } else {
            type = dy > 0 ? VideoSessionRecorder.EventType.Scroll_Down_Event : VideoSessionRecorder.EventType.Scroll_Up_Event;
        }
        record(type, e1, e2);
        return false;
    }
}
