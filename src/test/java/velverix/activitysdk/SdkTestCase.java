package velverix.activitysdk;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.SdkBackendServer;

/** A test of the SDK in an app whose Application is ContextApplication: each test starts from a fresh SDK with a server of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextApplication.class)
public abstract class SdkTestCase {
    protected SdkBackendServer server;
    protected Application app;

    @Before
    public void startFreshSdk() throws Exception {
        server = SdkTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
