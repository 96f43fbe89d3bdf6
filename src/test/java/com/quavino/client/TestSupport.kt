package com.quavino.client

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, while the app's IO threads work, until [done] holds; fails after 15 s. */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        // Idling the looper runs the main-thread work that the IO threads posted. Without it,
        // done() would never see their results.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(20)
    }
}
