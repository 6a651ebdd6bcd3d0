/*
 * Runs the phone's MainActivity under Robolectric and checks the import link it opens, whose
 * packed data the opened helper decodes into JSON. Each test boots the device through Device.boot,
 * and may grant every requested permission or seed Health Connect records, the "sync" preferences
 * or watch data items. It then starts the activity and settles the main looper until a started
 * activity appears. The checks cover the payload version, steps per date, sessions, the watch's
 * day and gym items, the permission flow, and the retry after a failed read.
 */
package com.solmevel.sync

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.solmevel.device.Device
import com.solmevel.watch.Today
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The four reads that the second request must ask for, in this order, after the first request
     * is refused.
     */
    private val required = arrayOf("android.permission.health.READ_EXERCISE", "android.permission.health.READ_STEPS",
        "android.permission.health.READ_HEART_RATE", "android.permission.health.READ_DISTANCE")

    /**
     * A worker that only succeeds; it exists so the sync test can enqueue unique work named
     * "workout-watcher" and then check that it ends up cancelled.
     */
    class Watcher(c: Context, p: WorkerParameters) : Worker(c, p) { override fun doWork() = Result.success() }

    @Before
    fun boot() = Device.boot()

    /**
     * Grants every permission the manifest requests, as read from the package info, so the
     * activity starts with access already given.
     */
    private fun grantAll() = Device.grant(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)

    /**
     * setup runs create, start and resume; settling afterwards lets work on other threads come
     * back before any assertion.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Device.settle() }

    private fun Activity.shows(start: String) = Device.texts(window.decorView).any { it.isShown && it.text.startsWith(start) }

    /**
     * Matches the exact label and throws if no text has it; the settle lets the click's work
     * finish.
     */
    private fun Activity.tap(label: String) { Device.texts(window.decorView).first { it.text.toString() == label }.performClick(); Device.settle() }

    /** The packed data of the import link that the app opened. */
    private fun opened(): JSONObject {
        // Waits up to 10 s for an activity start; peeking leaves the intent in place for the next
        // line to take.
        Device.settle { shadowOf(app).peekNextStartedActivity() != null }
        val link = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(link, link.startsWith("https://app.example/import#d="))
        // The data after "#d=" is URL-safe Base64 of the JSON payload.
        return JSONObject(String(Base64.decode(link.substringAfter("#d="), Base64.URL_SAFE)))
    }

    @Test
    fun syncOpensTheImportLink() {
        grantAll()
        // The one-hour delay keeps this work enqueued, so its state at the end shows that the sync
        // itself cancelled it.
        val watcher = OneTimeWorkRequest.Builder(Watcher::class.java).setInitialDelay(1, TimeUnit.HOURS).build()
        WorkManager.getInstance(app).enqueueUniqueWork("workout-watcher", ExistingWorkPolicy.REPLACE, watcher).result.get()
        val now = Instant.now()
        runBlocking {
            // All three records fall in the last hour, so steps and distance reach one session and
            // today's total.
            HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                ExerciseSessionRecord(now.minusSeconds(3600), null, now.minusSeconds(60), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
                StepsRecord(now.minusSeconds(3600), null, now.minusSeconds(60), null, 1234, Metadata.manualEntry()),
                DistanceRecord(now.minusSeconds(3600), null, now.minusSeconds(60), null, Length.meters(5127.4), Metadata.manualEntry()),
            ))
        }
        val activity = start()
        val payload = opened()
        assertEquals(2, payload.getInt("v"))
        assertEquals(1234, payload.getJSONObject("d").getInt(LocalDate.now().toString()))
        val session = payload.getJSONArray("s").getJSONObject(0)
        assertEquals("Run", session.getString("type"))
        // A delta of 0.0 means 5127.4 m must arrive as exactly 5.13 km, the kilometres rounded to
        // two places.
        assertEquals(5.13, session.getDouble("km"), 0.0)
        assertTrue(activity.isFinishing)
        // A successful sync stores in "last" a time no earlier than the test's start.
        assertTrue(app.getSharedPreferences("sync", Context.MODE_PRIVATE).getLong("last", 0) >= now.toEpochMilli())
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(watcher.id).get()!!.state)
    }

    @Test
    fun refusedAccessAsksAgainForTheRequiredReads() {
        val activity = start()
        Device.settle { shadowOf(activity).lastRequestedPermission != null }
        // The first request carries five permissions, one more than the retry in required.
        assertEquals(5, shadowOf(activity).lastRequestedPermission.requestedPermissions.size)
        Device.answer(activity, false)
        Device.settle { activity.shows("SolmeVel Sync needs to read") }
        assertTrue(activity.shows("SolmeVel Sync needs to read"))
        activity.tap("Allow access")
        // After a refusal, "Allow access" asks only for the four required reads.
        assertEquals(required.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        Device.answer(activity, true)
        assertEquals(2, opened().getInt("v"))
        // Asked once: the next start syncs without asking for the optional calorie read again.
        val again = start()
        // A null last request means the second activity asked for no permissions at all.
        assertNull(shadowOf(again).lastRequestedPermission)
        assertEquals(2, opened().getInt("v"))
    }

    @Test
    fun aFailedReadOffersTryAgain() {
        grantAll()
        val prefs = app.getSharedPreferences("sync", Context.MODE_PRIVATE)
        // With "last" set a week ahead, the test expects the read to fail and the failure text to
        // show.
        prefs.edit().putLong("last", Instant.now().plusSeconds(7 * 86400).toEpochMilli()).apply()
        val activity = start()
        Device.settle { activity.shows("Couldn't read Health Connect: ") }
        assertTrue(activity.shows("Couldn't read Health Connect: "))
        // Removing "last" before "Try again" is what lets the retried read succeed and open the
        // link.
        prefs.edit().remove("last").apply()
        activity.tap("Try again")
        assertEquals(2, opened().getInt("v"))
    }

    @Test
    fun watchItemsReachTheSync() {
        grantAll()
        // These calls put today's day item on the data layer, which the sync is expected to pass
        // on under "w".
        Today.addDrink(app); Today.setFeel(app, "soso")
        // The second gym item's "ex" is not JSON; the length of 1 asserted below shows the sync
        // drops it and keeps the valid one.
        for ((start, ex) in listOf(1L to "[{\"name\":\"Exercise 1\",\"sets\":[12,10]}]", 2L to "not json")) {
            val req = PutDataMapRequest.create("/solmevel/gym/$start")
            req.dataMap.putLong("start", start); req.dataMap.putString("date", "2026-12-24"); req.dataMap.putLong("mins", 40); req.dataMap.putString("ex", ex)
            Wearable.getDataClient(app).putDataItem(req.asPutDataRequest())
        }
        start()
        val payload = opened()
        val day = payload.getJSONObject("w").getJSONObject(LocalDate.now().toString())
        assertEquals("soso", day.getString("feel")); assertEquals(1, day.getInt("drinks"))
        val gym = payload.getJSONArray("g")
        assertEquals(1, gym.length())
        assertEquals("[12,10]", gym.getJSONObject(0).getJSONArray("ex").getJSONObject(0).getJSONArray("sets").toString())
    }
}
