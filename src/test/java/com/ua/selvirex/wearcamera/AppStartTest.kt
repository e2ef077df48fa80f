/*
 * Checks under Robolectric that the running Application is App and that its component returns the
 * same Gson instance on two calls.
 */
package com.ua.selvirex.wearcamera

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartBuildsTheComponent() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertSame(App.appComponent.gson(), App.appComponent.gson())
    }
}
