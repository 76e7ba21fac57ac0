package app.session.video;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches the focus of the recorded activity's views (register/unregister, called by
 * VideoSessionRecorder attach/detach). While recording is on, a text field gaining or losing focus
 * is recorded as Text_Focused_Gain_Event / Text_Focused_Lost_Event with that field.
 */
public class ViewWatcher implements ViewTreeObserver.OnGlobalFocusChangeListener {
    private static final Map<Activity, ViewWatcher> watchers = new WeakHashMap<>();
    private final Activity activity;

    private ViewWatcher(Activity activity) {
        this.activity = activity;
    }

    public static void register(Activity activity) {
        unregister(activity);
        ViewWatcher watcher = new ViewWatcher(activity);
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(watcher);
        watchers.put(activity, watcher);
    }

    public static void unregister(Activity activity) {
        ViewWatcher watcher = watchers.remove(activity);
        if (watcher != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(watcher);
        }
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (!VideoSessionRecorder.videoRecordingEnabled) {
            return;
        }
        View root = activity.getWindow().getDecorView().getRootView();
        if (oldFocus instanceof EditText) {
            new VideoSessionRecorder().recordEvent(root, VideoSessionRecorder.EventType.Text_Focused_Lost_Event, oldFocus, null, null, activity, activity.getApplicationContext());
        }
        if (newFocus instanceof EditText) {
            new VideoSessionRecorder().recordEvent(root, VideoSessionRecorder.EventType.Text_Focused_Gain_Event, newFocus, null, null, activity, activity.getApplicationContext());
        }
    }
}
