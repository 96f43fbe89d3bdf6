/*
 * Shows the dashboard for a signed-in user. It connects and disconnects the VPN by sending action
 * intents to the foreground service, then mirrors the service's state from broadcasts while
 * resumed, and re-reads the service's running flag on resume to cover broadcasts missed while
 * paused. Only onVpnConnected and onVpnDisconnected apply a final state: they set isConnected and
 * restyle the shield and button. Two lifecycle-scope coroutines run alongside them: a one-second
 * duration timer while connected and a five-second gateway poll while resumed. A default
 * uncaught-exception handler records the last crash in shared preferences, and the next logged-in
 * creation shows that crash and clears it.
 */
package com.quavino.client

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.quavino.client.data.GatewayStatusClient
import com.quavino.client.data.SessionManager
import com.quavino.client.vpn.QuaviNoService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dashboard.
 *
 * • Connect / disconnect via the foreground VPN service.
 * • Real-time duration timer, live gateway online/offline indicator.
 * • Error reporting from the crash interceptor and service layer.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The handler in place before any dashboard. Each creation's recorder chains onto it, so a
         * recreation replaces the recorder instead of wrapping the last one.
         */
        private val previousCrashHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    }

    private lateinit var sessionManager: SessionManager
    /**
     * A single client serves both the public-IP refresh and the gateway poll for the life of the
     * activity.
     */
    private val statusClient = GatewayStatusClient()

    // UI References
    private lateinit var tvUsername: TextView
    private lateinit var btnLogout: TextView
    private lateinit var layoutHostChip: LinearLayout
    private lateinit var ivStatusDot: ImageView
    private lateinit var tvHostStatus: TextView
    private lateinit var heroCard: LinearLayout
    private lateinit var shieldDisc: FrameLayout
    private lateinit var ivShieldIcon: ImageView
    private lateinit var tvProtectionTitle: TextView
    private lateinit var tvProtectionSubtitle: TextView
    private lateinit var tvConnectError: TextView
    private lateinit var btnConnect: Button
    private lateinit var tvTelemetryGateway: TextView
    private lateinit var tvDetectedIp: TextView

    // State
    private var isConnected: Boolean = false
    /**
     * At most one timer runs, because startDurationTimer cancels any earlier job before launching
     * a new one.
     */
    private var timerJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Wall-clock millis set by every onVpnConnected call, so a repeated connected broadcast or a
     * resume correction restarts the shown duration at 00:00.
     */
    private var connectionStartTime: Long = 0

    /**
     * Registered as a field initializer because an activity must register result launchers before
     * it is started. Any result other than RESULT_OK, including backing out of the consent screen,
     * puts the button back to Quick Connect and shows the error.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startVpnServiceInternal()
        } else {
            setButtonState(false)
            showError("VPN permission was denied.")
        }
    }

    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without the extra counts as disconnected. Its error message is shown
            // only on the disconnected path.
            val connected = intent?.getBooleanExtra("is_connected", false) ?: false
            val error = intent?.getStringExtra("error_message")
            isConnected = connected
            if (connected) {
                onVpnConnected()
            } else {
                onVpnDisconnected()
                if (!error.isNullOrBlank()) showError(error)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Record uncaught exceptions so the next launch can report them
        // Only the application context is held, so the handler keeps no activity alive.
        val appContext = applicationContext
        // The handler ends by passing the exception to the handler captured before any dashboard,
        // so the platform's usual crash handling still runs after the record is written.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val prefs = appContext.getSharedPreferences("vpn_crash_prefs", Context.MODE_PRIVATE)
                // commit() writes synchronously, which matters because the process is about to
                // die. For example, a NullPointerException without a message is stored as
                // "NullPointerException: null". The empty catch keeps a failed write from blocking
                // the chained handler.
                prefs.edit().putString("last_crash", "${throwable.javaClass.simpleName}: ${throwable.message}").commit()
            } catch (e: Exception) { }
            previousCrashHandler?.uncaughtException(thread, throwable)
        }

        sessionManager = SessionManager(this)
        // Finishing inside onCreate skips the rest of the lifecycle, so no views are bound and no
        // receiver or poll starts for a logged-out user. A recorded crash waits for the next
        // logged-in creation.
        if (!sessionManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        initViews()
        setupListeners()

        // Report a crash recorded on a previous run
        val lastCrash = getSharedPreferences("vpn_crash_prefs", Context.MODE_PRIVATE)
            .getString("last_crash", null)
        // The record is cleared once shown, so each crash is reported on one launch only.
        if (!lastCrash.isNullOrBlank()) {
            showError("System recovered: $lastCrash")
            getSharedPreferences("vpn_crash_prefs", Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    private fun initViews() {
        tvUsername            = findViewById(R.id.tvUsername)
        btnLogout             = findViewById(R.id.btnLogout)
        layoutHostChip        = findViewById(R.id.layoutHostChip)
        ivStatusDot           = findViewById(R.id.ivStatusDot)
        tvHostStatus          = findViewById(R.id.tvHostStatus)
        heroCard              = findViewById(R.id.heroCard)
        shieldDisc            = findViewById(R.id.shieldDisc)
        ivShieldIcon          = findViewById(R.id.ivShieldIcon)
        tvProtectionTitle     = findViewById(R.id.tvProtectionTitle)
        tvProtectionSubtitle  = findViewById(R.id.tvProtectionSubtitle)
        tvConnectError        = findViewById(R.id.tvConnectError)
        btnConnect            = findViewById(R.id.btnConnect)
        tvTelemetryGateway    = findViewById(R.id.tvTelemetryGateway)
        tvDetectedIp          = findViewById(R.id.tvDetectedIp)

        // Falls back to "USER" when no username is stored.
        tvUsername.text = (sessionManager.getUsername() ?: "USER").uppercase()
        tvTelemetryGateway.text = sessionManager.getGateway()
            .replace("https://", "").replace("http://", "").trimEnd('/')

        // No broadcast has arrived yet, so the first state comes from the service's own flag.
        if (QuaviNoService.isServiceRunning()) onVpnConnected() else onVpnDisconnected()
    }

    private fun setupListeners() {
        btnConnect.setOnClickListener {
            if (!isConnected) initiateVpnConnection() else disconnectVpn()
        }
        btnLogout.setOnClickListener {
            // The disconnect intent is only sent here. The session is cleared and the activity
            // finishes without waiting for the service to confirm.
            if (isConnected) disconnectVpn()
            sessionManager.clearSession()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun initiateVpnConnection() {
        tvConnectError.visibility = View.GONE
        // Disabling the button blocks repeat taps until onVpnConnected, onVpnDisconnected or
        // setButtonState(false) re-enables it.
        setButtonState(true)
        // prepare returns null when VPN consent is already held, so the system dialog is skipped.
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermissionLauncher.launch(intent)
        else startVpnServiceInternal()
    }

    private fun startVpnServiceInternal() {
        try {
            val intent = Intent(this, QuaviNoService::class.java)
                .apply { action = "com.quavino.client.CONNECT" }
            // If startForegroundService throws for any reason, plain startService is tried.
            // Success changes nothing on screen; the UI waits for the service's state broadcast.
            try { startForegroundService(intent) } catch (e: Throwable) { startService(intent) }
        } catch (e: Throwable) {
            setButtonState(false)
            // Reached only when the fallback startService also throws.
            showError("Could not start VPN service: ${e.message}")
        }
    }

    private fun disconnectVpn() {
        val intent = Intent(this, QuaviNoService::class.java)
            .apply { action = "com.quavino.client.DISCONNECT" }
        // The UI is not changed here either; it flips when the disconnected broadcast arrives or
        // on the next resume check.
        startService(intent)
    }

    private fun onVpnConnected() {
        isConnected = true
        connectionStartTime = System.currentTimeMillis()

        shieldDisc.setBackgroundResource(R.drawable.bg_shield_disc_connected)
        ivShieldIcon.setImageResource(R.drawable.ic_check)
        tvProtectionTitle.text = getString(R.string.status_protected)
        tvProtectionTitle.setTextColor(ContextCompat.getColor(this, R.color.ws_green))

        btnConnect.text = getString(R.string.btn_disconnect)
        btnConnect.setBackgroundResource(R.drawable.bg_pill_button_connected)
        btnConnect.setTextColor(ContextCompat.getColor(this, R.color.ws_red))
        // Re-enables the button that setButtonState(true) disabled during the connect attempt.
        btnConnect.isEnabled = true

        startDurationTimer()
        refreshIp()
    }

    private fun onVpnDisconnected() {
        isConnected = false
        // Cancelling first stops a later tick from overwriting the idle subtitle set below.
        stopDurationTimer()

        shieldDisc.setBackgroundResource(R.drawable.bg_shield_disc_disconnected)
        ivShieldIcon.setImageResource(R.drawable.ic_lock)
        tvProtectionTitle.text = getString(R.string.status_unprotected)
        tvProtectionTitle.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
        tvProtectionSubtitle.text = getString(R.string.ready_to_connect)
        tvProtectionSubtitle.setTextColor(ContextCompat.getColor(this, R.color.text_muted))

        btnConnect.text = getString(R.string.btn_quick_connect)
        btnConnect.setBackgroundResource(R.drawable.bg_pill_button_white)
        btnConnect.setTextColor(ContextCompat.getColor(this, R.color.btn_text_dark))
        btnConnect.isEnabled = true

        // Both state handlers refresh the IP, so the shown address follows the tunnel being up or
        // down.
        refreshIp()
    }

    /**
     * The connecting look, or back to Quick Connect when a connect attempt ends before the service
     * starts. The full idle look comes from onVpnDisconnected.
     */
    private fun setButtonState(isConnecting: Boolean) {
        // Only text and enabled state change here. The colours and background left by the last
        // full state stay as they are.
        btnConnect.isEnabled = !isConnecting
        btnConnect.text = getString(if (isConnecting) R.string.btn_connecting else R.string.btn_quick_connect)
    }

    private fun startDurationTimer() {
        stopDurationTimer()
        timerJob = lifecycleScope.launch {
            while (isActive) {
                // Minutes are not capped. For example, 3725 seconds since connecting shows
                // "62:05", and 125 seconds shows "02:05".
                val elapsed = (System.currentTimeMillis() - connectionStartTime) / 1000
                val m = (elapsed / 60).toString().padStart(2, '0')
                val s = (elapsed % 60).toString().padStart(2, '0')
                tvProtectionSubtitle.text = "${getString(R.string.connected_relay)} · $m:$s"
                tvProtectionSubtitle.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.ws_green_text))
                // The loop exits when stopDurationTimer cancels the job or when the lifecycle
                // scope is destroyed.
                delay(1000)
            }
        }
    }

    private fun stopDurationTimer() { timerJob?.cancel(); timerJob = null }

    private fun refreshIp() {
        // Earlier fetches are not cancelled, so overlapping calls set the text in the order they
        // complete.
        lifecycleScope.launch { tvDetectedIp.text = statusClient.fetchPublicIp() }
    }

    private fun startPollingStatus() {
        // Cancelling first keeps a single poll loop across repeated resumes. onPause cancels it
        // again.
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                val res = statusClient.checkStatus(sessionManager.getGateway())
                // The chip turns offline only when the gateway reports offline and the VPN is
                // down. While connected it always reads online.
                if (!res.online && !isConnected) {
                    layoutHostChip.setBackgroundResource(R.drawable.bg_status_offline)
                    tvHostStatus.text = getString(R.string.status_gateway_offline)
                    tvHostStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.ws_red))
                } else {
                    layoutHostChip.setBackgroundResource(R.drawable.bg_status_online)
                    tvHostStatus.text = getString(R.string.status_gateway_online)
                    tvHostStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.ws_green_text))
                }
                delay(5000)
            }
        }
    }

    private fun showError(msg: String) {
        tvConnectError.text = msg
        tvConnectError.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.quavino.client.VPN_STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // On API 33 and later the receiver is registered as not exported, so other apps'
            // broadcasts are not delivered to it.
            registerReceiver(vpnStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(vpnStateReceiver, filter)
        // A state change broadcast while paused was missed, so it is read from the service.
        if (QuaviNoService.isServiceRunning() != isConnected) {
            // For example, if the screen was left connected and the service stopped while paused,
            // isConnected is true and the running flag is false, so the disconnected look is
            // applied.
            if (isConnected) onVpnDisconnected() else onVpnConnected()
        }
        startPollingStatus()
        refreshIp()
    }

    override fun onPause() {
        super.onPause()
        // Guards against unregister throwing when the receiver is not registered.
        try { unregisterReceiver(vpnStateReceiver) } catch (e: Exception) {}
        // Only the poll stops on pause. The duration timer keeps running until it is cancelled or
        // the activity is destroyed.
        pollJob?.cancel()
    }

    override fun onDestroy() {
        stopDurationTimer()
        super.onDestroy()
    }
}
