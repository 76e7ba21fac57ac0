/*
 * Records an activity's screen through ContextSdk under Robolectric. openScreen stores the
 * recording flag and quality in Prefs, then builds a white layout holding a red view and an
 * EditText and resumes the activity. Recorded events are read back as a JSON array from the
 * sessionEventsValue preference. Each event names its frame file in "pt", inside a folder named
 * for the session. A frame is sampled at a view's centre to tell whether that view was blacked
 * out. Each test ends by pausing the activity.
 */
package app.session.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;

/** An app's screens recorded through ContextSdk while the server has turned recording on. */
public class ScreenCaptureTest extends SdkTestCase {
    private ActivityController<Activity> controller;
    private Activity activity;
    private View root;
    private View secret;
    private EditText field;

    @After
    public void tearDown() {
        // Pausing puts the activity back as its own window callback, as the last test checks.
        controller.pause();
    }

    /** Opens a screen with a red panel and a text field; its resume attaches the recorder. */
    private void openScreen(boolean recordingOn, String quality) {
        // as the combined sync stores the server's settings
        Prefs.putBoolean("videoSessionRecordState", recordingOn, app);
        // Quality sets the frame scale: with "" the tests expect frames a quarter of the screen
        // size, and with "none" full size.
        Prefs.putString("videoSessionRecordQuality", quality, app);
        // Only create runs here, so the content view exists before start and resume attach the
        // recorder. The flags above must be stored before that resume.
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.WHITE);
        secret = new View(activity);
        secret.setBackgroundColor(Color.RED);
        content.addView(secret, panel(40, 80));
        field = new EditText(activity);
        content.addView(field, panel(160, 200));
        activity.setContentView(content);
        controller.start().resume().visible();
        root = content;
    }

    private static FrameLayout.LayoutParams panel(int left, int top) {
        // Each panel is 100 by 60 and placed by its margins, so the red view and the field do not
        // overlap and their centres sample different pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 60);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    private List<JSONObject> events() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        String stored = Prefs.getString("sessionEventsValue", app);
        // An unset preference reads as "", which is turned into "[]" so that no events give an
        // empty list instead of a parse error.
        JSONArray array = new JSONArray(stored.isEmpty() ? "[]" : stored);
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private File frame(JSONObject event) {
        String session = Prefs.getString("sessionUniqueIDValue", app);
        // With no session id stored, frames go to a fixed folder name instead.
        String dir = session.isEmpty() ? "noSessionFldIdSessionRcrd" : session;
        return new File(VideoSessionRecorder.getCaptureDir(app) + dir, event.optString("pt"));
    }

    /** Whether the frame is black at the middle of the view, the frame being scale times smaller than the screen. */
    private boolean maskedIn(File frame, View view, int scale) throws Exception {
        BufferedImage image = ImageIO.read(frame);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The screen centre is divided by the scale using integer division. For example, a view at
        // screen x 40 that is 100 wide has its centre at 90, which is pixel 22 in a quarter-size
        // frame.
        int rgb = image.getRGB((at[0] + view.getWidth() / 2) / scale, (at[1] + view.getHeight() / 2) / scale);
        // A pixel counts as black only when red, green and blue are all below 60. The unmasked red
        // panel fails on red and reads false.
        return ((rgb >> 16) & 0xff) < 60 && ((rgb >> 8) & 0xff) < 60 && (rgb & 0xff) < 60;
    }

    @Test
    public void touchesSwipesAndScreensAreRecordedWithSensitiveViewsMasked() throws Exception {
        openScreen(true, "");
        // The view is marked before the first tap, so that tap's frame must hide it.
        ContextSdk.markViewAsSensitive(secret);
        ContextSdk.trackTouches(new JSONObject("{\"type\":\"tap\",\"id\":\"buy\",\"name\":\"Buy\",\"px\":40,\"py\":80,\"x\":60,\"y\":100}"), app, root, activity);
        ContextSdk.trackSwipes(new JSONObject("{\"type\":\"left\",\"x1\":200,\"y1\":120,\"x2\":20,\"y2\":124}"), app, root, activity);
        ContextSdk.trackScreens(new JSONObject("{\"loc\":\"Checkout\"}"), app, root, activity);
        // Unmarking before the last tap lets that fourth frame show the red panel, which the final
        // assertion checks.
        ContextSdk.unmarkViewAsSensitive(secret);
        ContextSdk.trackTouches(new JSONObject("{\"type\":\"tap\",\"x\":8,\"y\":8}"), app, root, activity);

        List<JSONObject> events = events();
        // Four events in call order: tap, swipe, screen and tap.
        assertEquals(4, events.size());
        assertEquals("TouchEvent", events.get(0).getString("et"));
        assertEquals("Buy", events.get(0).getString("tx"));
        assertEquals(15, events.get(0).getInt("lx")); // 60 on the screen, frames a quarter of it
        assertEquals(10.0, events.get(0).getDouble("ox"), 0.0);
        assertEquals("ScrollLeftEvent", events.get(1).getString("et"));
        assertEquals(5, events.get(1).getInt("lx1"));
        assertEquals("ScreenCreated", events.get(2).getString("et"));
        assertEquals("Checkout", events.get(2).getString("sc"));
        for (JSONObject event : events) {
            // Every event, the screen event included, must have written a frame file.
            assertTrue(event.toString(), frame(event).isFile());
        }
        assertTrue(maskedIn(frame(events.get(0)), secret, 4));
        // The EditText was never marked, yet its centre must be black as well.
        assertTrue(maskedIn(frame(events.get(0)), field, 4));
        assertFalse(maskedIn(frame(events.get(3)), secret, 4));
    }

    @Test
    public void withRecordingOffNothingIsRecordedAndTheWindowIsLeftAlone() throws Exception {
        openScreen(false, "");
        // With recording off, the resume did not replace the window callback.
        assertSame(activity, activity.getWindow().getCallback());
        ContextSdk.markViewAsSensitive(secret);
        ContextSdk.trackTouches(new JSONObject("{\"type\":\"tap\",\"x\":60,\"y\":100}"), app, root, activity);
        ContextSdk.trackScreens(new JSONObject("{\"loc\":\"Checkout\"}"), app, root, activity);
        assertTrue(events().isEmpty());
        // Not even the capture directory is created.
        assertFalse(new File(VideoSessionRecorder.getCaptureDir(app)).exists());
    }

    @Test
    public void fullQualityFramesKeepScreenCoordinatesAndAreMasked() throws Exception {
        openScreen(true, "none");
        ContextSdk.markViewAsSensitive(secret);
        ContextSdk.trackTouches(new JSONObject("{\"type\":\"tap\",\"x\":60,\"y\":100}"), app, root, activity);

        List<JSONObject> events = events();
        assertEquals(1, events.size());
        // At full quality lx is the screen x of 60, with no scaling.
        assertEquals(60, events.get(0).getInt("lx"));
        assertTrue(maskedIn(frame(events.get(0)), secret, 1));
        assertTrue(maskedIn(frame(events.get(0)), field, 1));
    }

    @Test
    public void aTapOnTheRecordedWindowIsLoggedUntilTheScreenPauses() throws Exception {
        openScreen(true, "");
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point on the decor view go through the installed window
        // callback and become one TouchEvent.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 100, 0));
        assertEquals(1, events().size());
        assertEquals("TouchEvent", events().get(0).getString("et"));

        // Pausing restores the activity as the callback, and resuming installs an
        // ActivityWindowCallback again.
        controller.pause();
        assertSame(activity, activity.getWindow().getCallback());
        controller.resume();
        assertTrue(activity.getWindow().getCallback() instanceof ActivityWindowCallback);
    }
}
