/*
 * Tests the dashboard against a GatewayStub and an IpEchoStub. The cases are: redirect to sign-in
 * without a session; the user, gateway, status chip and detected IP; the fallbacks when both
 * servers are down; a recorded crash shown exactly once; and log out. dashboard() stores a session
 * the first time it is called and builds a fully set-up MainActivity.
 */
package com.quavino.client

import android.view.View
import android.widget.TextView
import com.quavino.client.data.GatewayStatusClient
import com.quavino.client.data.SessionManager
import com.quavino.client.stubs.GatewayStub
import com.quavino.client.stubs.IpEchoStub
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val gateway = GatewayStub(mapOf("alice" to "secret"))
    private val echo = IpEchoStub()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // GatewayStatusClient reads this property when an instance is built, so it is set before
        // any dashboard exists and cleared in tearDown.
        System.setProperty("quavino.ipEchoUrl", echo.url)
    }

    @After
    fun tearDown() {
        System.clearProperty("quavino.ipEchoUrl")
        gateway.shutdown()
        echo.stop()
    }

    private fun dashboard(): MainActivity {
        if (!SessionManager(app).isLoggedIn()) SessionManager(app).saveSession("alice", gateway.signIn("alice", "secret")!!, gateway.url)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun withoutSessionGoesToSignIn() {
        // Only created, not set up, so finishing and starting LoginActivity must already happen by
        // this point.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun showsUserGatewayOnlineChipAndDetectedIp() {
        val activity = dashboard()
        assertEquals("ALICE", activity.text(R.id.tvUsername))
        assertEquals(gateway.url.removePrefix("http://"), activity.text(R.id.tvTelemetryGateway))
        assertEquals(activity.getString(R.string.btn_quick_connect), activity.text(R.id.btnConnect))
        waitUntil {
            activity.text(R.id.tvHostStatus) == activity.getString(R.string.status_gateway_online) &&
                activity.text(R.id.tvDetectedIp) == "127.0.0.1"
        }
    }

    @Test
    fun unreachableGatewayAndEchoShowOfflineChipAndFallbackIp() {
        // With both servers down, each call fails to connect. GatewayStatusClient's catch blocks
        // then give an offline StatusResult and IP_UNAVAILABLE.
        gateway.shutdown()
        echo.stop()
        val activity = dashboard()
        waitUntil {
            activity.text(R.id.tvHostStatus) == activity.getString(R.string.status_gateway_offline) &&
                activity.text(R.id.tvDetectedIp) == GatewayStatusClient.IP_UNAVAILABLE
        }
    }

    @Test
    fun recordedCrashIsShownOnceThenCleared() {
        // Restored in finally, since the handler invoked below is whatever is installed once a
        // dashboard is built.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            dashboard()
            // Called directly instead of throwing, so the test thread survives. The next dashboard
            // shows the exception's simple class name and message.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            val next = dashboard()
            assertEquals("System recovered: IllegalStateException: boom", next.text(R.id.tvConnectError))
            assertEquals(View.VISIBLE, next.findViewById<View>(R.id.tvConnectError).visibility)
            // A third dashboard hides the error, because the record is cleared once shown.
            assertEquals(View.GONE, dashboard().findViewById<View>(R.id.tvConnectError).visibility)

            // A dashboard taken through its whole lifecycle must become collectable. GC runs on
            // each pass until the weak reference clears.
            val closed = WeakReference(Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy().get())
            dashboard()
            waitUntil { System.gc(); closed.get() == null }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun logOutClearsSessionAndOpensSignIn() {
        val activity = dashboard()
        activity.findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(SessionManager(app).isLoggedIn())
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
