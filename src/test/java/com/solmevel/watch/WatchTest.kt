package com.solmevel.watch

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    private fun Activity.labels() = texts(window.decorView).map { it.text.toString() }

    private fun Activity.tap(label: String) = texts(window.decorView).first { it.text.toString() == label }.performClick()

    @Test
    fun drinksCountUpOnTheWatchScreen() {
        val screen = Robolectric.buildActivity(SolmeVelActivity::class.java).setup().get()
        assertTrue("0 / 8" in screen.labels())
        screen.tap("+1"); screen.tap("+1")
        assertTrue("2 / 8" in screen.labels())
    }

    @Test
    fun gutFeelingShowsItsAdvice() {
        val screen = Robolectric.buildActivity(SolmeVelActivity::class.java).setup().get()
        assertFalse(screen.labels().any { it.startsWith("Rest today") })
        screen.tap("Unwell")
        assertEquals("unwell", Today.feel(screen))
        assertTrue("Rest today. Severe pain or bleeding: 999" in screen.labels())
    }
}
