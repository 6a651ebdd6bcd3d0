/*
 * Checks the watch app under Robolectric: the main screen's drink counter, its feeling advice and
 * its workout button, the tile's answers to clicks, and Gym mode's saved session and rest
 * countdown. It also checks that Today keys its counts by date. Screens are found and tapped by
 * exact label through Device.texts. Unlike PhoneTest, a tap here does not settle the looper
 * afterwards, so each check reads the views as the click left them.
 */
package com.solmevel.watch

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.testing.TestTileClient
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.solmevel.device.Device
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun Activity.labels() = Device.texts(window.decorView).map { it.text.toString() }

    /**
     * Throws if no text carries the label exactly.
     */
    private fun Activity.tap(label: String) = Device.texts(window.decorView).first { it.text.toString() == label }.performClick()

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

    @Test
    fun tileTapsAddADrinkAndSetTheFeeling() {
        val tile = TestTileClient(SolmeVelTileService()) { it.run() }
        // Each call sends a request as if the clickable id had just been tapped and flattens the
        // returned layout's root into text; the "drink" click alone takes the count from 0 to 1 of
        // 8.
        fun shows(id: String) = Device.words(Device.done(tile.requestTile(Device.tileRequest(id))).tileTimeline!!.timelineEntries[0].layout!!.root!!)
        assertTrue(shows("drink").contains("Drinks 1/8  [+1] (click drink)"))
        assertTrue(shows("good").contains("Train as planned"))
        assertEquals("1", Device.done(tile.requestTileResourcesAsync(RequestBuilders.ResourcesRequest.Builder().build())).version)
    }

    @Test
    fun startFootballOpensTheWorkoutApp() {
        val screen = Robolectric.buildActivity(SolmeVelActivity::class.java).setup().get()
        // With no launcher activity for the fitness app's component, the tap only shows a toast.
        screen.tap("Start football")
        assertEquals("Open Samsung Health › Workouts › Football", ShadowToast.getTextOfLatestToast())
        val fit = ComponentName("com.google.android.apps.fitness", "com.google.android.apps.fitness.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(fit)
        shadowOf(app.packageManager).addIntentFilterForActivity(fit, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Once that component is registered as a launcher activity, the same tap starts it in a
        // new task.
        screen.tap("Start football")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(fit, started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun gymModeSavesTheSession() {
        Robolectric.buildActivity(SolmeVelActivity::class.java).setup().get().tap("Gym mode")
        // GymActivity is built from the intent that the "Gym mode" tap started.
        val gym = Robolectric.buildActivity(GymActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The first set is logged at the default 10 reps, then "+" raises the count to 11 for the
        // second set.
        gym.tap("Log set"); gym.tap("+"); gym.tap("Log set")
        assertTrue("Sets: 10, 11" in gym.labels())
        gym.tap("Finish")
        assertTrue(gym.isFinishing)
        // Exactly one gym data item must exist, and its "ex" holds the one exercise with both
        // sets.
        val items = Wearable.getDataClient(app).dataItems.result.filter { it.uri.path!!.startsWith("/solmevel/gym/") }
        assertEquals("[{\"name\":\"Exercise 1\",\"sets\":[10,11]}]", DataMapItem.fromDataItem(items.single()).dataMap.getString("ex", ""))
    }

    @Test
    fun restTimerCountsDown() {
        val gym = Robolectric.buildActivity(GymActivity::class.java).setup().get()
        gym.tap("Log set")
        // Logging a set starts the rest at 90 s, shown as 1:30.
        assertTrue("Rest 1:30" in gym.labels())
        // Five one-second steps run five ticks: 90 − 5 = 85 s, shown as 1:25.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertTrue("Rest 1:25" in gym.labels())
        // The tick stops reposting once rest reaches 0, so the extra 120 s leaves "Rest 0:00" on
        // screen rather than going below zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertTrue("Rest 0:00" in gym.labels())
    }

    @Test
    fun aNewDayStartsAtNoDrinks() {
        // Yesterday's key does not match today's, so the count starts from 0 and one drink makes
        // it 1.
        app.getSharedPreferences("today", Context.MODE_PRIVATE).edit().putInt("drinks-${LocalDate.now().minusDays(1)}", 5).apply()
        assertEquals(0, Today.drinks(app))
        Today.addDrink(app)
        assertEquals(1, Today.drinks(app))
    }
}
