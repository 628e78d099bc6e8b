/*
 * Checks what the engine is told after initConfig in three cases: the key is refused, the key is
 * empty, and no server is listening. Each case runs the request inline and drains the main looper,
 * then compares the shared engine log, which setUp empties.
 */
package com.netease.ai.authentictool;

import static com.netease.Engine.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.Engine;
import com.netease.standin.LicenceServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/** The SDK key check against the licence-server stand-in, which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticToolTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Engine.clearLog();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void initConfig(String appKey) {
        AuthenticTool.getInstance().initConfig(app, appKey, "secret");
        // Runs the callbacks still queued on the main looper before the test reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRefusedKeyReachesTheEngineAsFailed() throws Exception {
        try (LicenceServerStandIn server = new LicenceServerStandIn()) {
            initConfig("app-key");
            assertEquals(1, server.requests());
        }
        // The refusal's own code, read from the response body.
        assertTrue(ShadowLog.getLogsForTag("Authentic Result").get(0).msg.endsWith(":100003"));
        // The engine gets 100002 even though the body carried 100003, so the server's own code
        // reaches only the log.
        assertEquals(Arrays.asList("onAuthenFailed 100002"), log());
    }

    @Test
    public void anEmptyKeySendsNoRequest() throws Exception {
        try (LicenceServerStandIn server = new LicenceServerStandIn()) {
            initConfig("");
            // An empty key fails before any request is sent, with the same engine code as a
            // refusal.
            assertEquals(0, server.requests());
        }
        assertEquals(Arrays.asList("onAuthenFailed 100002"), log());
    }

    @Test
    public void anUnreachableServerFailsTwice() throws Exception {
        initConfig("app-key");
        assertEquals(Arrays.asList("onAuthenFailed 100001", "onAuthenFailed 100002"), log());
    }
}
