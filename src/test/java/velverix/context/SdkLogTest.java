package velverix.context;

import static org.junit.Assert.assertTrue;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.logging.ExternalStorage;
import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;

/** The SDK's own log file, which the started service writes. */
public class SdkLogTest extends SdkTestCase {
    @Test
    public void theStartedServiceWritesTheLogFile() throws Exception {
        Prefs.putBoolean("deviceFirstRegister", true, app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.startContext(activity, new SdkConfig());
        runStartedApiService();

        File base = ExternalStorage.isExternalStorageMounted() ? Environment.getExternalStorageDirectory() : app.getFilesDir();
        File log = new File(base, "nimbus_log_fld/nimbussdk_" + app.getPackageName() + ".txt");
        assertTrue(log.getPath(), log.isFile());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Nimbus Service invoked"));
    }
}
