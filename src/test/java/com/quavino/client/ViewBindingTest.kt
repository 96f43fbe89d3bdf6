/*
 * Inflates both layouts through their generated bindings under the app theme. It checks that each
 * binding field is the very view its id finds.
 */
package com.quavino.client

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.quavino.client.databinding.ActivityLoginBinding
import com.quavino.client.databinding.ActivityMainBinding
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewBindingTest {

    @Test
    fun bothLayoutsInflateAndBindEveryView() {
        // The theme wrapper lets theme attributes in the layouts resolve outside an activity.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_QuaviNo))
        val login = ActivityLoginBinding.inflate(inflater)
        assertSame(login.btnSignIn, login.root.findViewById(R.id.btnSignIn))
        val main = ActivityMainBinding.inflate(inflater)
        assertSame(main.btnConnect, main.root.findViewById(R.id.btnConnect))
    }
}
