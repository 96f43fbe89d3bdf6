/*
 * Signs a user in against a gateway server entered in the form. The click handler validates the
 * fields, locks the button and launches a coroutine that posts the credentials as JSON to the
 * gateway's /api/login off the main thread. A success with a token passes the session to
 * SessionManager and replaces the task with MainActivity. Any other outcome restores the button
 * and shows an error text.
 */
package com.quavino.client

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quavino.client.data.SessionManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var etGateway: EditText
    private lateinit var cbRemember: CheckBox
    private lateinit var btnSignIn: Button
    private lateinit var tvLoginError: TextView

    private lateinit var sessionManager: SessionManager
    /**
     * Connect and read each give up after 6 seconds; the resulting exception is turned into a
     * failure result by performLoginRequest.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sessionManager = SessionManager(this)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etGateway = findViewById(R.id.etGateway)
        cbRemember = findViewById(R.id.cbRemember)
        btnSignIn = findViewById(R.id.btnSignIn)
        tvLoginError = findViewById(R.id.tvLoginError)

        // Load stored gateway
        etGateway.setText(sessionManager.getGateway())

        btnSignIn.setOnClickListener {
            handleLogin()
        }
    }

    private fun handleLogin() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()
        val gateway = etGateway.text.toString().trim().trimEnd('/')

        // The password is not trimmed, so surrounding spaces are sent as typed, but an all-space
        // password is rejected here.
        if (username.isEmpty() || password.isBlank()) {
            showError("Please enter username and password.")
            return
        }

        // Disabling the button blocks a second request while one is pending; only the failure
        // branch re-enables it, since success finishes the activity.
        btnSignIn.isEnabled = false
        btnSignIn.text = getString(R.string.authenticating)
        tvLoginError.visibility = View.GONE

        // The coroutine runs on the main dispatcher and is cancelled with the activity, so the
        // view updates after the request only run while the activity exists.
        lifecycleScope.launch {
            val result = performLoginRequest(gateway, username, password)
            // The null check narrows token to String for saveSession.
            if (result.success && result.token != null) {
                // Save the session, on disk only if the "Remember me" checkbox is ticked
                sessionManager.saveSession(username, result.token, gateway, cbRemember.isChecked)

                // Navigate to the main activity
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                // Clearing the task means Back from MainActivity does not return to this screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            } else {
                btnSignIn.isEnabled = true
                btnSignIn.text = getString(R.string.btn_sign_in)
                showError(result.error ?: "Invalid username or password.")
            }
        }
    }

    private suspend fun performLoginRequest(gateway: String, user: String, pass: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val bodyJson = JSONObject()
            bodyJson.put("username", user)
            bodyJson.put("password", pass)

            val mediaType = "application/json".toMediaType()
            val body = bodyJson.toString().toRequestBody(mediaType)

            val request = Request.Builder()
                .url("$gateway/api/login")
                .post(body)
                .build()

            // use closes the response. An empty or non-JSON body makes JSONObject throw, which
            // lands in the catch below.
            httpClient.newCall(request).execute().use { response ->
                val respStr = response.body?.string() ?: ""
                val respJson = JSONObject(respStr)

                // Both an HTTP 2xx status and "success": true are required; a 200 with success
                // false takes the error branch.
                if (response.isSuccessful && respJson.optBoolean("success", false)) {
                    val token = respJson.optString("token")
                    LoginResult(true, token, null)
                } else {
                    val err = respJson.optString("error", "Authentication failed")
                    LoginResult(false, null, err)
                }
            }
        } catch (e: Exception) {
            // Covers network failures, an invalid gateway URL rejected by Request.Builder, and
            // unparsable responses.
            LoginResult(false, null, "Cannot connect to gateway server: ${e.localizedMessage}")
        }
    }

    private fun showError(msg: String) {
        tvLoginError.text = msg
        tvLoginError.visibility = View.VISIBLE
    }

    /**
     * token is set only on success and error only on failure.
     */
    data class LoginResult(val success: Boolean, val token: String?, val error: String?)
}
