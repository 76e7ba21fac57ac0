/*
 * Captures a frame of an activity's view tree for each recorded interaction, blacks out text
 * fields, keyboard regions and registered views, and draws touch and scroll markers. Each frame is
 * written as a JPEG under the app's files directory, and a JSON event is appended to a stored
 * list. attach installs a wrapping window callback, a view watcher and a touch listener when the
 * screen is on and the recording preference is set; detach undoes them and empties the mask lists.
 * recordEvent is the per-event path: it reads the quality preference, calls captureBitmap, builds
 * mask rectangles in frame coordinates, paints them, calls saveScreenshot and records the event.
 * exportSession later zips the no-session frames and the current session's frames into one archive
 * and deletes both directories. The mask lists, cached keyboard overlay and last frame size are
 * static and so shared by all instances.
 */
package app.session.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceUtils;
import app.device.PrefsStore;
import velverix.activitysdk.ContextSdk;

public class VideoSessionRecorder {

    /**
     * Set by every attach call, even one that then detaches because the screen is off or recording
     * is disabled.
     */
    public static boolean recordingStarted = false;
    /**
     * Copy of the videoSessionRecordState preference, refreshed on each attach call.
     */
    public static boolean videoRecordingEnabled = false;
    /**
     * Refreshed from a preference on each recordEvent call that has a frame; when true, red touch
     * dots and scroll lines are drawn.
     */
    public static boolean hoverEnabled = false;
    /**
     * Refreshed from a preference on each recordEvent call that has a frame; when true, the
     * keyboard image is drawn over frames while the keyboard is shown.
     */
    public static boolean keyboardEnabled = false;
    /**
     * Subdirectory for frames taken while no session id is stored; exportSession puts its files
     * into the next session's zip.
     */
    private  static String noSessionDir = "noSessionFldIdSessionRcrd";
    // Views painted over in captured frames, and views excluded from that
    private static ArrayList<View> maskedViews = new ArrayList<View>();
    /**
     * A view is in at most one of the two lists, because the add methods move it between them.
     * Both lists are emptied by detach.
     */
    private static ArrayList<View> unmaskedViews = new ArrayList<View>();

    /**
     * Holds the width and height of the last captured frame, which after a reduced-quality capture
     * is the downscaled size. Blank background and crash frames are created at this size.
     */
    public static Point screenSize = null;
    /**
     * Last non-empty list of keyboard rectangles from a touch payload. Keyboard show and hide
     * events use this cached list in place of any items they carry.
     */
    private static JSONArray keyboardOverlay = null;
    /**
     * Scaled once on first use and then reused, so later frames keep the first size even if the
     * scale factor changes.
     */
    private static Bitmap keyboardBitmap = null;
    /**
     * True from a keyboard show event until the next hide event, so the keyboard image is drawn on
     * every frame in between.
     */
    private static boolean keyboardVisible = false;

    /**
     * Points passed with the last keyboard show event; frames drawn while the keyboard stays
     * visible position the image from them.
     */
    private static Point keyboardStart, keyboardEnd;

    public VideoSessionRecorder() {
    }

    /**
     * Enables capture for one activity only when the screen is on and the stored recording flag is
     * true. Otherwise it runs detach, so any hooks left from an earlier attach are removed.
     */
    public static void attach(Activity activity) {
        recordingStarted = true;
        if (!DeviceUtils.isScreenOn(activity.getApplicationContext())) {
            detach(activity);
            return;
        }
        videoRecordingEnabled = PrefsStore.getBoolean("videoSessionRecordState", activity.getApplicationContext());
        if (!videoRecordingEnabled) {
            detach(activity);
            return;
        }
        // The current callback is kept inside the wrapper so window events still reach it.
        Window window = activity.getWindow();
        Window.Callback original = window.getCallback();
        // The flag is raised before the wrapper is installed; detach checks it to know whether a
        // wrapper needs removing.
        ActivityWindowCallback.screenResumePending = true;
        window.setCallback(new ActivityWindowCallback(original, activity));
        // Each hook sits in its own try block, so a failure in one does not stop the other from
        // being installed.
        try {
            ViewWatcher.register(activity);
        } catch (Exception ignored) {
        }
        try {
            TouchGestureListener.attachTo(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reverses attach step by step, each step guarded separately so one failure does not leave the
     * rest installed. It can be called when attach never completed, because the callback is
     * restored only while the flag is set.
     */
    public static void detach(Activity activity) {
        try {
            if (ActivityWindowCallback.screenResumePending) {
                // Puts back the callback held in ActivityWindowCallback.delegate and clears the
                // flag, so a second detach skips this step.
                activity.getWindow().setCallback(ActivityWindowCallback.delegate);
                ActivityWindowCallback.screenResumePending = false;
            }
        } catch (Exception ignored) {
        }
        try {
            ViewWatcher.unregister(activity);
        } catch (Exception ignored) {
        }
        try {
            TouchGestureListener.detachFrom(activity);
        } catch (Exception ignored) {
        }
        try {
            clearViewLists();
        } catch (Exception ignored) {
        }
    }

    /**
     * Empties both mask lists; the size checks only skip lists that are already empty.
     */
    private static void clearViewLists() {
        try {
            if (maskedViews != null && maskedViews.size() > 0)
                maskedViews.clear();
        } catch (Exception ignored) {
        }
        try {
            if (unmaskedViews != null && unmaskedViews.size() > 0)
                unmaskedViews.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Flattens a view tree depth first, adding each child before its own descendants. A layout
     * with children A (a group holding C) and B yields A, C, B. Only the children are returned,
     * not viewGroup itself.
     */
    private List<View> collectChildViews(ViewGroup viewGroup) {
        List<View> childViews = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                childViews.add(child);
                childViews.addAll(collectChildViews((ViewGroup) child));
            } else {
                childViews.add(child);
            }
        }
        return childViews;
    }


    /**
     * sampleSize becomes BitmapFactory inSampleSize and is also the divisor from screen to frame
     * coordinates. jpegQuality is used for the intermediate re-encode. Larger sample sizes pair
     * with lower JPEG quality. None keeps the full-size capture, so its divisor is 1.
     */
    enum ImageQuality {
        /**
         * For Mid, a 1080x1920 capture is re-encoded at JPEG quality 50 and decoded at a quarter
         * per side, giving 270x480, and screen coordinates are divided by 4 to match.
         */
        None(1, 100), Low(2, 75), Mid(4, 50), High(8, 25), Highest(16, 10), Extreme(32, 1);
        private int sampleSize = 0;
        private int jpegQuality = 0;

        ImageQuality(int sampleSize, int jpegQuality) {
            this.sampleSize = sampleSize;
            this.jpegQuality = jpegQuality;
        }

        int getSampleSize() {
            return this.sampleSize;
        }

        int getJpegQuality() {
            return this.jpegQuality;
        }
    }

    /**
     * Returns the drawing cache of rootView as a mutable copy. With no root view, background and
     * crash events get a blank bitmap of screenSize, and other events get null. The copy is then
     * shrunk through a JPEG round trip unless quality is None or the event is a background or
     * crash event.
     */
    private Bitmap captureBitmap(View rootView, EventType viewEventCode, ImageQuality quality, Context context) {
        Bitmap bitmap = null;

        try {
            if (rootView != null) {
                rootView.setDrawingCacheEnabled(true);
                // The drawing cache is copied before the cache is disabled, so the result no
                // longer depends on the cache. The copy is mutable, as masks are drawn on it.
                bitmap = rootView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
                rootView.setDrawingCacheEnabled(false);
            } else if (viewEventCode == EventType.App_Backgrounnd_Event || viewEventCode == EventType.App_Crash_Event) {
                try {
                    // Needs screenSize from an earlier frame. While it is null the exception is
                    // swallowed and the result is null.
                    bitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap lowQualityImage = bitmap;
        try {
            // Blank background and crash frames skip the round trip and stay at their created
            // size.
            if (bitmap != null && quality != ImageQuality.None && !(viewEventCode == EventType.App_Backgrounnd_Event || viewEventCode == EventType.App_Crash_Event)) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality.getJpegQuality(), stream);
                byte[] byteArray = stream.toByteArray();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = quality.getSampleSize();
                // A Canvas cannot be created over an immutable bitmap, and recordEvent draws masks
                // on the decoded frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    options.inMutable = true;

                }
                // decodeByteArray returns null when it cannot decode, and then no frame is saved
                // for this event.
                lowQualityImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
            }
        } catch (Exception ignored) {
        }

        // Disabled again here so the cache is off even if the copy above threw.
        try {
            if (rootView != null)
                rootView.setDrawingCacheEnabled(false);
        } catch (Exception ignored) {
        }
        return lowQualityImage;
    }

    /**
     * The path ends with a separator, so callers append a subdirectory name directly. On failure
     * the path is empty.
     */
    public static String getCaptureDir(Context context) {
        String captureDir = "";
        try {
            captureDir = context.getFilesDir() + File.separator + "screensCaptured" + File.separator;
        } catch (Exception ignored) {}
        return captureDir;
    }

    /**
     * Writes bitmap as a full-quality JPEG named <timeStamp>_<event label>.jpg, such as
     * 1234_TouchEvent.jpg, in the given subdirectory and returns that name. The name is returned
     * even when writing fails. An existing file with the same name is left untouched, because
     * createNewFile returns false for it.
     */
    private String saveScreenshot(Context context, Bitmap bitmap, String subDir, EventType viewEventCode, long timeStamp) {
        String fileName = "";
        fileName = (timeStamp + "_" + viewEventCode.toString() + ".jpg");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        File sessionFile = new File(getCaptureDir(context) + subDir + File.separator + fileName);
        try {
            File captureSubDir =  new File(getCaptureDir(context) + subDir);
            // mkdirs also creates the screensCaptured directory when it is missing.
            if (!captureSubDir.exists() ) {
                captureSubDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (sessionFile.createNewFile()) {
                FileOutputStream output = new FileOutputStream(sessionFile);
                output.write(stream.toByteArray());
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * toString returns each constant's label, which becomes the et value in the event list and
     * part of the frame file name, so changing a label changes stored data.
     */
    public enum EventType {
        NO_Event("NoEvent"),
        Screen_Create_Event("ScreenCreated"),
        Screen_Resume_Event("ScreenResumed"),
        Screen_Pause_Event("ScreenPaused"),
        Touch_Event("TouchEvent"),
        Double_Event("DoubleTapEvent"),
        LongPress_Event("LongPressEvent"),
        Scroll_Up_Event("ScrollUpEvent"),
        Scroll_Down_Event("ScrollDownEvent"),
        Scroll_Left_Event("ScrollLeftEvent"),
        Scroll_Right_Event("ScrollRightEvent"),
        Toast_Event("ToastShownEvent"),
        Alert_Event("AlertShownEvent"),
        Keyboard_Show_Event("KeyboardShowEvent"),
        Keyboard_Hide_Event("KeyboardHideEvent"),
        Text_Focused_Gain_Event("InputFocusedGainEvent"),
        Text_Focused_Lost_Event("InputFocusedLostEvent"),
        Text_Editing_Event("InputEditingEvent"),
        Text_Edited_Event("InputEditedEvent"),
        Key_Back_Event("KeyBackEvent"),
        View_Select_Event("ViewSelectEvent"),
        App_Foregrounnd_Event("AppForegroundEvent"),
        App_Backgrounnd_Event("AppBackgroundEvent"),
        App_Crash_Event("AppCrashEvent");

        private String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public String toString() {
            return this.eventName;
        }
    }

    /**
     * Moves a view into the masked list: it is added once and dropped from the unmasked list, so
     * it is never in both lists. Null is ignored.
     */
    public void addMaskedView(View view) {
        if (view != null) {
            try {
                if (!maskedViews.contains(view))
                    maskedViews.add(view);
            } catch (Exception ignored) {
            }
        }
        if (view != null) {
            try {
                if (unmaskedViews.contains(view))
                    unmaskedViews.remove(view);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Mirror of addMaskedView. An unmasked view only cancels a rectangle that exactly equals one
     * already queued, because recordEvent removes rectangles by Rect equality.
     */
    public void addUnmaskedView(View view) {
        if (view != null) {
            try {
                if (maskedViews.contains(view))
                    maskedViews.remove(view);
            } catch (Exception ignored) {
            }
        }
        if (view != null) {
            try {
                if (!unmaskedViews.contains(view))
                    unmaskedViews.add(view);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds, masks, annotates and saves one frame, then appends a JSON entry for the event. start
     * and end are screen coordinates; every stored or drawn coordinate is divided by the sample
     * size to match the shrunk frame. When there is no frame, screen create, resume and pause
     * events are still recorded under the activity's class name, and other events record nothing.
     */
    public void recordEvent(View rootView, EventType viewEventCode, Object viewObject, Point start, Point end, Activity activity, Context context) {

        String screenShotName = null;
        List<Rect> blurRegions = new ArrayList<>();
        long timeStamp = System.currentTimeMillis();
        ImageQuality quality = ImageQuality.Mid;
        // Marker radius in frame pixels. When the stored quality is missing or unrecognised, it
        // stays at 5 while quality stays at Mid.
        int dotRadius = 5;
        // Maps the stored label to a capture level: none, high, mid, low, poor and blur select
        // sample sizes 1, 2, 4, 8, 16 and 32, with smaller markers for smaller frames.
        String vSessionQuality = PrefsStore.getString("videoSessionRecordQuality", context);
        if (vSessionQuality != null && vSessionQuality.length() > 0) {
            if (vSessionQuality.equalsIgnoreCase("none")) {
                quality = ImageQuality.None;
                dotRadius = 5;
            } else if (vSessionQuality.equalsIgnoreCase("blur")) {
                quality = ImageQuality.Extreme;
                dotRadius = 1;
            } else if (vSessionQuality.equalsIgnoreCase("poor")) {
                quality = ImageQuality.Highest;
                dotRadius = 2;
            } else if (vSessionQuality.equalsIgnoreCase("low")) {
                quality = ImageQuality.High;
                dotRadius = 3;
            } else if (vSessionQuality.equalsIgnoreCase("mid")) {
                quality = ImageQuality.Mid;
                dotRadius = 4;
            } else if (vSessionQuality.equalsIgnoreCase("high")) {
                quality = ImageQuality.Low;
                dotRadius = 5;
            }
        }

        Bitmap bitmapImage = captureBitmap(rootView, viewEventCode, quality, context);
        // Stores the frame's size rather than the device's, so for Mid it is a quarter of the
        // screen per side.
        if (bitmapImage != null)
            screenSize = new Point(bitmapImage.getWidth(), bitmapImage.getHeight());
        // Divisor applied to every coordinate below. Integer division rounds down, so x=1079 with
        // factor 4 lands on 269.
        int scaleFactor = quality.getSampleSize();

        if (rootView != null) {
            try {
                // The cast throws ClassCastException when rootView is not a ViewGroup; the catch
                // then leaves text fields unmasked for this frame.
                List<View> children = collectChildViews((ViewGroup) rootView);
                if (children != null && children.size() > 0) {
                    for (View child : children) {
                        // Every EditText in the tree is covered. For example, one at (100,400)
                        // sized 200x80 becomes Rect(25,100,75,120) at factor 4.
                        if (child instanceof EditText) {
                            int[] location = new int[2];
                            child.getLocationOnScreen(location);
                            blurRegions.add(new Rect(location[0] / scaleFactor, location[1] / scaleFactor, (location[0] + child.getWidth()) / scaleFactor, (location[1]
                                    + child.getHeight())
                                    / scaleFactor));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray keyboardItems = null;
        try {
            // A touch payload that carries keyboard rectangles supplies this frame's keyboard
            // mask.
            if (viewObject instanceof ContextSdk.TouchEventData) {
                ContextSdk.TouchEventData touchData = (ContextSdk.TouchEventData) viewObject;
                if (touchData != null) {
                    if (touchData.items != null && touchData.items.length() > 0)
                        keyboardItems = touchData.items;
                }
            }
            // Show and hide events take the cached rectangles instead, so the keyboard area is
            // masked on those frames too.
            if (viewEventCode == EventType.Keyboard_Show_Event) {
                keyboardItems = keyboardOverlay;
                keyboardVisible = true;
            }
            if (viewEventCode == EventType.Keyboard_Hide_Event) {
                keyboardItems = keyboardOverlay;
                keyboardVisible = false;
            }
            // Any non-empty list replaces the cache, so later show and hide events mask the latest
            // layout.
            if (keyboardItems != null && keyboardItems.length() > 0) {
                keyboardOverlay = keyboardItems;
                for (int i = 0; i < keyboardItems.length(); i++) {
                    JSONObject jObj = keyboardItems.optJSONObject(i);
                    if (jObj != null) {
                        // The int cast applies before the division, so x=103.7 at factor 4 becomes
                        // 103/4=25. A missing key makes optDouble return NaN, which the cast turns
                        // into 0.
                        blurRegions.add(new Rect(
                                (int) jObj.optDouble("x") / scaleFactor,
                                (int) jObj.optDouble("y") / scaleFactor,
                                (int) (jObj.optDouble("x") + jObj.optDouble("w")) / scaleFactor,
                                (int) (jObj.optDouble("y") + jObj.optDouble("h")) / scaleFactor));
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Registered masked views are covered at their current on-screen position, so a view that
        // has moved is masked where it is now.
        if (maskedViews != null && maskedViews.size() > 0) {
            for (View view : maskedViews) {
                try {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    blurRegions.add(new Rect(location[0] / scaleFactor, location[1] / scaleFactor, (location[0] + view.getWidth()) / scaleFactor, (location[1] + view
                            .getHeight())
                            / scaleFactor));
                } catch (Exception ignored) {
                }
            }
        }

        // List.remove drops only the first rectangle equal in all four edges to this one. An
        // EditText registered as unmasked is uncovered, but a view that merely overlaps a masked
        // area is not.
        if (unmaskedViews != null && unmaskedViews.size() > 0) {
            for (View view : unmaskedViews) {
                try {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    blurRegions.remove(new Rect(location[0] / scaleFactor, location[1] / scaleFactor, (location[0] + view.getWidth()) / scaleFactor,
                            (location[1] + view.getHeight()) / scaleFactor));
                } catch (Exception ignored) {
                }
            }
        }

        // Masks are painted opaque black before the markers, so touch dots can still appear on top
        // of a masked field.
        if (bitmapImage != null) {
            try {
                Canvas canvas = new Canvas(bitmapImage);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                for (Rect blurRect : blurRegions)
                    canvas.drawRect(blurRect, paint);

                // Background and crash frames are overwritten entirely with white and a centred
                // label, which hides anything painted beneath.
                if (viewEventCode == EventType.App_Backgrounnd_Event || viewEventCode == EventType.App_Crash_Event) {
                    paint.setColor(Color.WHITE);
                    if (screenSize != null) {
                        canvas.drawRect(new Rect(0, 0, screenSize.x, screenSize.y), paint);
                        paint.setColor(Color.BLACK);
                        Rect textBounds = new Rect();
                        String textValue = "";

                        if (viewEventCode == EventType.App_Backgrounnd_Event)
                            textValue = "App Sent to BackGround";
                        else if (viewEventCode == EventType.App_Crash_Event)
                            textValue = "App Crash";

                        paint.getTextBounds(textValue, 0, textValue.length(), textBounds);
                        // x centres the text's width; y puts the baseline at mid-height, so the
                        // text sits just above the centre line.
                        canvas.drawText(textValue, screenSize.x / 2 - textBounds.width() / 2, screenSize.y / 2, paint);
                    }
                }

                // Cover the keyboard area
                keyboardEnabled = PrefsStore.getBoolean("videoSessionKeyboardShow", activity.getApplicationContext());
                if (keyboardEnabled) {
                    if (viewEventCode == EventType.Keyboard_Show_Event || keyboardVisible) {
                        // getIdentifier returns 0 when the app has no drawable by that name, and
                        // the overlay is then skipped.
                        int keyboardDrawableId = context.getResources().getIdentifier("fenranex_sdk_keyboard", "drawable", context.getPackageName());
                        if (keyboardDrawableId != 0) {
                            if (keyboardBitmap == null) {
                                Bitmap keyBitmap = BitmapFactory.decodeResource(context.getResources(), keyboardDrawableId);
                                keyboardBitmap = Bitmap.createScaledBitmap(keyBitmap, end.x / scaleFactor, start.x / scaleFactor, false);
                            }
                            if (keyboardBitmap != null) {
                                if (viewEventCode == EventType.Keyboard_Show_Event) {
                                    keyboardStart = start;
                                    keyboardEnd = end;
                                }
                                canvas.drawBitmap(keyboardBitmap, 0, (keyboardEnd.y - keyboardStart.x) / scaleFactor, paint);
                            }
                        }
                    }
                }

                // Markers are red: a dot for taps and a line for scrolls.
                paint.setColor(Color.RED);
                hoverEnabled = PrefsStore.getBoolean("videoSessionRecordHover", activity.getApplicationContext());
                if (hoverEnabled) {
                    if (viewEventCode == EventType.Touch_Event || viewEventCode == EventType.Double_Event || viewEventCode == EventType.LongPress_Event) {
                        // -99 marks a coordinate as unknown; the dot is drawn only when both
                        // coordinates are set.
                        int x = -99, y = -99;
                        if (start != null) {
                            x = start.x;
                            y = start.y;
                        } else if (viewObject != null && viewObject instanceof View) {

                            // Without a touch point, the dot goes at the centre of the touched
                            // view. A 200x100 view at (40,60) gives (140,110) before scaling.
                            View touchedView = (View) viewObject;
                            int[] location = new int[2];
                            touchedView.getLocationOnScreen(location);
                            x = location[0] + touchedView.getWidth() / 2;
                            y = location[1] + touchedView.getHeight() / 2;
                        }

                        if (x != -99 && y != -99)
                            canvas.drawCircle(x / scaleFactor, y / scaleFactor, dotRadius, paint);
                    }
                    if (viewEventCode == EventType.Scroll_Up_Event || viewEventCode == EventType.Scroll_Left_Event || viewEventCode == EventType.Scroll_Right_Event || viewEventCode == EventType.Scroll_Down_Event) {
                        int startX = -99, startY = -99;
                        int endX = -99, endY = -99;

                        if (start != null) {
                            startX = start.x;
                            startY = start.y;
                        }
                        if (end != null) {
                            endX = end.x;
                            endY = end.y;
                        }
                        if (startX != -99 && startY != -99 && endX != -99 && endY != -99) {
                            canvas.drawLine(startX / scaleFactor, startY / scaleFactor, endX / scaleFactor, endY / scaleFactor, paint);
                            // The dot marks one end of the line: the start for up and left
                            // scrolls, the end for down and right scrolls.
                            if (viewEventCode == EventType.Scroll_Up_Event || viewEventCode == EventType.Scroll_Left_Event)
                                canvas.drawCircle(startX / scaleFactor, startY / scaleFactor, dotRadius, paint);
                            else
                                canvas.drawCircle(endX / scaleFactor, endY / scaleFactor, dotRadius, paint);

                        }
                    }
                }

            } catch (Exception ignored) {}
        }

        if (bitmapImage != null) {
            // Frames go under the stored session id, or under the shared no-session directory when
            // no id is stored.
            String subDirName = PrefsStore.getString("sessionUniqueIDValue", context);
            if (subDirName == null || subDirName.length() <= 0) {
                subDirName = noSessionDir;
            }
            screenShotName = saveScreenshot(context, bitmapImage, subDirName, viewEventCode, timeStamp);
        }

        // Lifecycle events are recorded even without a frame, using the activity's class name in
        // place of a file name.
        if (viewEventCode == EventType.Screen_Create_Event || viewEventCode == EventType.Screen_Pause_Event || viewEventCode == EventType.Screen_Resume_Event) {
            if (screenShotName == null || screenShotName.length() <= 0) {
                screenShotName = activity.getLocalClassName();
            }
        }


        if (screenShotName != null && screenShotName.length() > 0) {
            JSONArray eventList = null;
            boolean hasData = false;
            try {
                // A null stored list means no event is recorded; an empty string starts a new
                // array.
                String events = PrefsStore.getString("sessionEventsValue", context);
                if (events != null) {
                    if (events != null && events.length() > 0)
                        eventList = new JSONArray(events);
                    else
                        eventList = new JSONArray();
                    if (eventList != null) {
                        JSONObject eventJson = new JSONObject();
                        try {
                            eventJson.put("et", viewEventCode.toString());
                            eventJson.put("ti", timeStamp);
                            // sc is the screen name: the activity's class for a View, or the
                            // payload type for a touch payload.
                            if (viewEventCode == EventType.Screen_Create_Event || viewEventCode == EventType.Screen_Resume_Event || viewEventCode == EventType.Screen_Pause_Event) {
                                if (viewObject instanceof View)
                                    eventJson.put("sc", activity.getLocalClassName());
                                else if (viewObject instanceof ContextSdk.TouchEventData) {
                                    ContextSdk.TouchEventData touchData = (ContextSdk.TouchEventData) viewObject;
                                    eventJson.put("sc", touchData.type);
                                }
                            }

                            if (viewObject != null) {

                                if (viewObject instanceof View) {
                                    View view = (View) viewObject;
                                    eventJson.put("ot", viewObject.getClass());
                                    try {
                                        // getResourceEntryName throws for views without a resource
                                        // id, and id is then left out.
                                        eventJson.put("id", activity.getResources().getResourceEntryName(view.getId()));
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        if (view instanceof Button)
                                            eventJson.put("tx", ((Button) view).getText().toString());
                                        else if (view instanceof SeekBar)
                                            eventJson.put("tx", ((SeekBar) view).getProgress());
                                    } catch (Exception e) {e.printStackTrace();}

                                    int[] location = new int[2];
                                    view.getLocationOnScreen(location);
                                    // View geometry uses integer division, while touch payload
                                    // geometry below uses double division, so those values keep
                                    // fractions.
                                    eventJson.put("ox", location[0] / scaleFactor);
                                    eventJson.put("oy", location[1] / scaleFactor);
                                    eventJson.put("ow", view.getWidth() / scaleFactor);
                                    eventJson.put("oh", view.getHeight() / scaleFactor);
                                } else if (viewObject instanceof ContextSdk.TouchEventData) {
                                    ContextSdk.TouchEventData touchData = (ContextSdk.TouchEventData) viewObject;
                                    eventJson.put("ot", viewObject.getClass());
                                    try {
                                        eventJson.put("id", touchData.id);
                                    } catch (Exception ignored) {
                                    }

                                    eventJson.put("tx", touchData.name);
                                    eventJson.put("ox", touchData.pageX / (double) scaleFactor);
                                    eventJson.put("oy", touchData.pageY / (double) scaleFactor);
                                    eventJson.put("ow", touchData.pageWidth / (double) scaleFactor);
                                    eventJson.put("oh", touchData.pageHeight / (double) scaleFactor);
                                }
                            }

                            // lx/ly and lx1/ly1 are the start and end points in frame coordinates.
                            if (start != null) {
                                eventJson.put("lx", start.x / scaleFactor);
                                eventJson.put("ly", start.y / scaleFactor);
                            }
                            if (end != null) {
                                eventJson.put("lx1", end.x / scaleFactor);
                                eventJson.put("ly1", end.y / scaleFactor);
                            }
                            // pt links the entry to its frame file, or to the activity name for
                            // lifecycle events without a frame.
                            eventJson.put("pt", screenShotName);
                            // hasData becomes true only when every put above succeeded. After a
                            // failure partway through, the partial entry is appended to the
                            // in-memory list but the list is not saved.
                            hasData = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (eventJson.length() > 0) {
                            eventList.put(eventJson);
                        }
                    }
                }
                // save string
                if (eventList != null && eventList.length() > 0) {
                    if (hasData && eventList != null && eventList.length() > 0) {
                        PrefsStore.saveString("sessionEventsValue", eventList.toString(), context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zips the no-session frames and the current session's frames into
     * <captureDir><sessionId>_<vidIn>.zip, then deletes both source directories. Without a stored
     * session id, no zip is made and nothing is deleted. Entries keep only the file name, so the
     * archive is flat.
     */
    public void exportSession(Context context, long vidIn) {
        String outFilePath = null;
        String sourceFile = null;
        String sessionID = PrefsStore.getString("sessionUniqueIDValue", context);
        if (sessionID != null && !sessionID.isEmpty()) {
            sourceFile = new File(getCaptureDir(context) + sessionID).getAbsolutePath();
            outFilePath = sourceFile + "_" + vidIn + ".zip";
        }

        File[] noSessionFiles = null;
        String dirPath = null;
        try {
            File sessionDir = new File(getCaptureDir(context) + noSessionDir);
            dirPath = sessionDir.getAbsolutePath();
            if (sessionDir.exists())
                noSessionFiles = sessionDir.listFiles();
        } catch (Exception ignored) {
        }

        if (sourceFile != null && outFilePath != null) {
            try {

                // The zip sits beside the session directory rather than inside it, so the deletion
                // below leaves it in place.
                FileOutputStream dest = new FileOutputStream(outFilePath);
                ZipOutputStream out = new ZipOutputStream(dest);
                out.setLevel(Deflater.BEST_COMPRESSION);
                out.setMethod(ZipOutputStream.DEFLATED);
                // No-session frames are written first. A file name that also appears in the
                // session directory makes putNextEntry throw ZipException, an IOException, which
                // ends the method before anything is deleted.
                if (noSessionFiles != null && noSessionFiles.length > 0) {
                    for (File srcFile : noSessionFiles) {
                        byte[] data = new byte[1024];
                        int count;
                        FileInputStream fi = new FileInputStream(srcFile);
                        out.putNextEntry(new ZipEntry(srcFile.getName()));
                        // Copies in 1 KB chunks until read returns -1 at end of file.
                        while ((count = fi.read(data)) > 0) {
                            out.write(data, 0, count);
                        }
                        out.closeEntry();
                        fi.close();
                    }
                }

                File dirFile = new File(sourceFile);
                File[] subFiles = dirFile.listFiles();
                if (subFiles != null && subFiles.length > 0) {
                    for (File srcFile : subFiles) {
                        byte[] data = new byte[1024];
                        int count;
                        FileInputStream fi = new FileInputStream(srcFile);
                        out.putNextEntry(new ZipEntry(srcFile.getName()));
                        while ((count = fi.read(data)) > 0) {
                            out.write(data, 0, count);
                        }
                        out.closeEntry();
                        fi.close();
                    }
                }

                // Closing writes the zip's central directory; the archive cannot be read before
                // this.
                out.close();
            } catch (IOException ignored) {
                // After a write failure the frames are kept and neither directory is cleared.
                return;
            }
        }

        DeviceUtils.logInfo("VIDEO FILE PATH : " + sourceFile);

        // The no-session frames are deleted only once a zip holds them; with no session they stay
        // for the next one. File.delete removes only files and empty directories, so this clears
        // one level and then the directory itself.
        if (dirPath != null && sourceFile != null) {
            try {
                File dir = new File(dirPath);
                if (dir.exists() && dir.isDirectory()) {
                    String[] children = dir.list();
                    for (String childName : children) {
                        new File(dir.getPath(), childName).delete();
                    }
                }
                dir.delete();
            } catch (Exception ignored) {
            }
        }

        // Once its frames are zipped, the session directory is cleared one level deep and then
        // removed.
        if (sourceFile != null) {
            try {
                File dir = new File(sourceFile);
                if (dir.exists() && dir.isDirectory()) {
                    String[] children = dir.list();
                    for (String childName : children) {
                        new File(dir.getPath(), childName).delete();
                    }
                }
                dir.delete();
            } catch (Exception ignored) {
            }
        }
    }
}
