/*
 * Drives LoginActivity through its form against a GatewayStub holding the single account
 * alice/secret. It checks the stored session, the next activity and the error text for a good
 * sign-in, an unremembered one, an unreachable gateway, a wrong password and a blank field.
 * Sign-in works off the main thread, so tests wait with waitUntil on the activity finishing or the
 * button coming back.
 */
package com.quavino.client

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.quavino.client.data.SessionManager
import com.quavino.client.stubs.GatewayStub
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own server and activity.
     */
    private val gateway = GatewayStub(mapOf("alice" to "secret"))
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val button = activity.findViewById<Button>(R.id.btnSignIn)
    private val error = activity.findViewById<TextView>(R.id.tvLoginError)

    @After
    fun tearDown() {
        gateway.shutdown()
        SessionManager(activity).clearSession()
    }

    private fun signIn(username: String, password: String, gatewayUrl: String = gateway.url) {
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<EditText>(R.id.etGateway).setText(gatewayUrl)
        button.performClick()
    }

    @Test
    fun signInStoresSessionAndOpensDashboard() {
        signIn("alice", "secret")
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val session = SessionManager(activity)
        assertTrue(session.isLoggedIn())
        assertEquals("alice", session.getUsername())
        assertEquals(gateway.url, session.getGateway())
    }

    @Test
    fun signInWithoutRememberKeepsSessionOffDisk() {
        activity.findViewById<CheckBox>(R.id.cbRemember).isChecked = false
        signIn("alice", "secret")
        waitUntil { activity.isFinishing }
        val session = SessionManager(activity)
        assertTrue(session.isLoggedIn())
        assertEquals(gateway.url, session.getGateway())
        // The session still works in memory, yet no token is found in the app's preferences file.
        assertNull(activity.getSharedPreferences("privacy_vpn_session", 0).getString("token", null))
    }

    @Test
    fun failedSignInShowsWhyAndReenablesButton() {
        // A gateway that never answers keeps the request pending, then drops it.
        ServerSocket(0).use { silent ->
            signIn("alice", "secret", "http://127.0.0.1:${silent.localPort}")
            // Checked inside use, while the silent socket still holds the request, so the button
            // is seen disabled while the request is in flight.
            assertFalse(button.isEnabled)
        }
        waitUntil { button.isEnabled }
        assertTrue(error.text.startsWith("Cannot connect to gateway server: "))
        assertFalse(activity.isFinishing)
        assertFalse(SessionManager(activity).isLoggedIn())

        // This time the default gateway URL is used, and the GatewayStub answers 401 with the text
        // asserted below.
        signIn("alice", "wrong")
        waitUntil { button.isEnabled }
        assertEquals("Wrong username or password.", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
    }

    @Test
    fun emptyPasswordAsksForBothFieldsWithoutRequest() {
        // Spaces count as empty, and the check comes before any request, so no wait is needed.
        signIn("alice", "  ")
        assertEquals("Please enter username and password.", error.text.toString())
        assertTrue(button.isEnabled)
        assertEquals(activity.getString(R.string.btn_sign_in), button.text.toString())
    }
}
