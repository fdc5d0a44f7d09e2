package com.syvivio.kiosk

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun blankUrlShowsWelcomeWithPanelAddress() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contentContainer).visibility)
        assertEquals("http://0.0.0.0:8080/", activity.findViewById<TextView>(R.id.tvIpAddress).text.toString())
        val service = shadowOf(activity).nextStartedService
        assertEquals(WebConfigService::class.java.name, service.component!!.className)
    }
}
