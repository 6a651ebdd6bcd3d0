/*
 * Reads recent workouts, steps and daily health stats from Health Connect, adds per-day feeling,
 * drinks and gym sessions that the paired watch stores on the Wearable Data Layer, and passes
 * everything to the web app in one encoded link. The steps run in a fixed order. onCreate builds
 * the screen and calls start, start checks the SDK, and checkAccess or the permission callback
 * chooses between sync and needAccess. The status label and the single reusable button are the
 * shared state that every step writes to. A successful sync records its time in the "sync"
 * preferences, opens the site and finishes the activity.
 */
package com.solmevel.sync

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.google.androidbrowserhelper.trusted.LauncherActivity
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * One screen built in code with no layout file; every failure path leaves the user here with a
 * message and a button.
 */
class MainActivity : ComponentActivity() {
    /**
     * Base address of the web app; sync appends the import path and puts the packed data after a #
     * in the link.
     */
    private val site = "https://app.example"
    /**
     * Required reads: both checkAccess and the permission callback start a sync only when all four
     * are granted.
     */
    private val permissions = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
    )
    // Optional reads: not required for syncing, only asked for once
    private val extras = setOf(
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
    )

    /**
     * Created in onCreate before start runs; every later method writes to them, so they must exist
     * before the first access check.
     */
    private lateinit var status: TextView
    private lateinit var action: Button

    /**
     * Registered as a field so the launcher exists before the activity starts, as the activity
     * result API requires. Only the required set decides the outcome, so a refused calorie read
     * still leads to sync.
     */
    private val askForAccess = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
        if (granted.containsAll(permissions)) sync() else needAccess()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 24 density-independent pixels in screen pixels, e.g. 72 px at density 3.0; used as
        // padding and halved above the status text.
        val dp = (24 * resources.displayMetrics.density).toInt()
        val title = TextView(this).apply {
            text = "Sync your watch"; textSize = 26f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#0F2430"))
        }
        status = TextView(this).apply {
            textSize = 17f; setTextColor(Color.parseColor("#4F6470")); setPadding(0, dp / 2, 0, dp); text = "Reading your workouts and steps…"
        }
        action = Button(this).apply { visibility = View.GONE }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp, dp, dp, dp)
            setBackgroundColor(Color.parseColor("#F2F5F4"))
            addView(title); addView(status); addView(action)
        }
        setContentView(layout)
        // Stop the old phone-side workout watcher if it is still scheduled
        WorkManager.getInstance(this).cancelUniqueWork("workout-watcher")
        start()
    }

    /**
     * Chooses the next step from the SDK status. It is also the target of the retry button, so a
     * retry checks availability again before checking access.
     */
    private fun start() {
        when (HealthConnectClient.getSdkStatus(this)) {
            HealthConnectClient.SDK_AVAILABLE -> checkAccess()
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                status.text = "Health Connect needs updating before SolmeVel can read your data."
                button("Update Health Connect") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))) }
            }
            else -> status.text = "Health Connect isn't available on this phone."
        }
    }

    /**
     * Reads the granted permissions and either syncs at once or shows the system permission
     * screen, whose result arrives in askForAccess.
     */
    private fun checkAccess() = lifecycleScope.launch {
        val client = HealthConnectClient.getOrCreate(this@MainActivity)
        val granted = client.permissionController.getGrantedPermissions()
        // Ask once for optional reads (active calories) that aren't granted yet,
        // tracked with a flag in the sync prefs.
        val flags = getSharedPreferences("sync", MODE_PRIVATE)
        // True when an optional read is still missing and the one-time ask has not happened yet.
        // On a fresh install without calories this is true; once the flag is stored it is false.
        val newToAsk = !granted.containsAll(extras) && !flags.getBoolean("askedV3", false)
        if (granted.containsAll(permissions) && !newToAsk) sync()
        else {
            // The flag is stored before launching, so the optional reads are offered once even if
            // declined. Missing required reads are still requested on every start.
            flags.edit().putBoolean("askedV3", true).apply()
            askForAccess.launch(permissions + extras)
        }
    }

    /**
     * Shown after the required reads were refused; the button asks again for the required set
     * alone, without the optional ones.
     */
    private fun needAccess() {
        status.text = "SolmeVel Sync needs to read Exercise, Steps, Heart rate and Distance. It never changes your data, and nothing is sent to a server."
        button("Allow access") { askForAccess.launch(permissions) }
    }

    /**
     * Each call replaces the label and click handler of the one button, so only the most recently
     * offered action runs.
     */
    private fun button(label: String, action: () -> Unit) {
        this.action.text = label; this.action.visibility = View.VISIBLE; this.action.setOnClickListener { action() }
    }

    /**
     * Runs every read in one coroutine on lifecycleScope. An exception outside the guarded blocks
     * goes to the catch below before the sync time is saved.
     */
    private fun sync() = lifecycleScope.launch {
        // Entry for one day in the daily stats, created on first use
        fun day(daily: JSONObject, key: String) = daily.optJSONObject(key) ?: JSONObject().also { daily.put(key, it) }

        try {
            val client = HealthConnectClient.getOrCreate(this@MainActivity)
            val prefs = getSharedPreferences("sync", MODE_PRIVATE)
            val now = Instant.now()
            // Look back to two days before the last sync, or 14 days on the first run
            val since = Instant.ofEpochMilli(prefs.getLong("last", now.minus(14, ChronoUnit.DAYS).toEpochMilli())).minus(2, ChronoUnit.DAYS)
            // The two-day overlap means sessions already sent can be read again, so each one
            // carries its Health Connect record id.
            val sessions = client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.between(since, now))).records

            val sessionList = JSONArray()
            for (s in sessions) {
                val o = JSONObject()
                o.put("id", s.metadata.id)
                o.put("type", typeName(s.exerciseType))
                o.put("title", s.title ?: "")
                o.put("start", s.startTime.toEpochMilli())
                o.put("end", s.endTime.toEpochMilli())
                // One aggregate call per session, limited to that session's own start and end. A
                // metric with no data in that span is absent from the result, and its key is left
                // out.
                val agg = client.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL, HeartRateRecord.BPM_AVG, DistanceRecord.DISTANCE_TOTAL), TimeRangeFilter.between(s.startTime, s.endTime)))
                agg[StepsRecord.COUNT_TOTAL]?.let { o.put("steps", it) }
                agg[HeartRateRecord.BPM_AVG]?.let { o.put("hr", it) }
                // Kilometres rounded to two decimals, e.g. 5.1274 km gives round(512.74) = 513,
                // then 5.13.
                agg[DistanceRecord.DISTANCE_TOTAL]?.let { o.put("km", Math.round(it.inKilometers * 100) / 100.0) }
                sessionList.put(o)
            }

            // Steps per day over the last 14 days
            val today = LocalDate.now(ZoneId.systemDefault())
            // Runs from the start of the day 13 days ago to the start of tomorrow, in local
            // date-times, so it covers 14 whole days including today.
            val dailyRange = TimeRangeFilter.between(
                today.minusDays(13).atStartOfDay(),
                today.plusDays(1).atStartOfDay(),
            )
            val perDay = client.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(setOf(StepsRecord.COUNT_TOTAL), dailyRange, Period.ofDays(1))
            )
            val days = JSONObject()
            for (d in perDay) {
                // A day with no step count is left out; each key is the bucket's date in ISO
                // yyyy-MM-dd form.
                d.result[StepsRecord.COUNT_TOTAL]?.let { days.put(d.startTime.toLocalDate().toString(), it) }
            }

            // Daily tracked stats (resting heart rate, weight, active calories) plus nightly
            // sleep and HRV. Each is only read if the user granted it, so a missing
            // permission never breaks the sync.
            val granted = client.permissionController.getGrantedPermissions()
            // Checks the granted set that was fetched once above, so an optional read is skipped,
            // not failed, when its permission is missing.
            fun can(k: KClass<out Record>) = granted.contains(HealthPermission.getReadPermission(k))
            val daily = JSONObject()
            val zone = ZoneId.systemDefault()
            // Each read runs on its own so a failing one never sinks the whole sync.
            // Sleep counts toward the day it ends on.
            val from13 = today.minusDays(13).atStartOfDay(zone).toInstant()
            // The failure result of each runCatching is ignored, so an error drops only that stat
            // and the sync carries on.
            runCatching { if (can(SleepSessionRecord::class)) {
                    // Starts one day before from13, so a night that began the evening before the
                    // first counted day is still read whole.
                    val sleeps = client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(from13.minus(1, ChronoUnit.DAYS), now))).records
                    // Minutes of all sessions ending on the same local date are summed, e.g. a
                    // night of 6 h 30 min plus a 45 min nap gives 435.
                    sleeps.groupBy { it.endTime.atZone(zone).toLocalDate().toString() }.forEach { (date, list) ->
                        day(daily, date).put("sl", list.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() })
                    }
            } }
            runCatching { if (can(HeartRateVariabilityRmssdRecord::class)) {
                    val hrv = client.readRecords(ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, TimeRangeFilter.between(from13, now))).records
                    // Mean RMSSD in milliseconds over the day's readings, rounded to a whole
                    // number, e.g. readings of 41.2 and 47.9 average 44.55, which gives 45.
                    hrv.groupBy { it.time.atZone(zone).toLocalDate().toString() }.forEach { (date, list) ->
                        day(daily, date).put("hrv", Math.round(list.map { it.heartRateVariabilityMillis }.average()))
                    }
            } }
            runCatching {
                // Built from granted permissions alone, so the request never names a metric the
                // app cannot read; with none granted the call is skipped.
                val metrics = mutableSetOf<AggregateMetric<*>>()
                if (can(RestingHeartRateRecord::class)) metrics.add(RestingHeartRateRecord.BPM_AVG)
                if (can(WeightRecord::class)) metrics.add(WeightRecord.WEIGHT_AVG)
                if (can(ActiveCaloriesBurnedRecord::class)) metrics.add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                if (metrics.isNotEmpty()) {
                    client.aggregateGroupByPeriod(AggregateGroupByPeriodRequest(metrics, dailyRange, Period.ofDays(1))).forEach { d ->
                        val date = d.startTime.toLocalDate().toString()
                        // day() creates a date's entry on first use, so sleep, HRV, resting heart
                        // rate, weight and calories for the same date merge into one object.
                        d.result[RestingHeartRateRecord.BPM_AVG]?.let { day(daily, date).put("rhr", it) }
                        // Weight rounded to one decimal, e.g. 72.46 kg gives round(724.6) = 725,
                        // then 72.5; calories become whole kilocalories.
                        d.result[WeightRecord.WEIGHT_AVG]?.let { day(daily, date).put("kg", Math.round(it.inKilograms * 10) / 10.0) }
                        d.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { day(daily, date).put("kcal", Math.round(it.inKilocalories)) }
                    }
                }
            }

            // Per-day feeling + drinks and gym sessions come from the watch over the Data Layer
            val wellbeing = JSONObject()
            val gymList = JSONArray()
            runCatching {
                // Fetches every data item this app holds on the Data Layer, including items
                // written by the watch. A failure here leaves wellbeing and gymList empty or
                // partly filled.
                val dataItems = Wearable.getDataClient(this@MainActivity).dataItems.await()
                for (item in dataItems) {
                    when {
                        item.uri.path?.startsWith("/solmevel/gym/") == true -> {
                            val map = DataMapItem.fromDataItem(item).dataMap
                            // Wrapped on its own, so a gym item whose ex string is not valid JSON
                            // is skipped without ending the loop. A missing date or ex becomes an
                            // empty string or an empty array.
                            runCatching {
                                gymList.put(JSONObject()
                                    .put("t", map.getLong("start"))
                                    .put("date", map.getString("date", ""))
                                    .put("mins", map.getLong("mins"))
                                    .put("ex", JSONArray(map.getString("ex", "[]"))))
                            }
                        }
                        item.uri.path?.startsWith("/solmevel/day/") == true -> {
                            val map = DataMapItem.fromDataItem(item).dataMap
                            // Keyed by the last path segment of the item's URI, so an item with
                            // the same segment overwrites an earlier one. A missing feel or drinks
                            // value becomes an empty string or 0.
                            wellbeing.put(item.uri.lastPathSegment, JSONObject().put("feel", map.getString("feel", "")).put("drinks", map.getInt("drinks", 0)))
                        }
                    }
                }
                // The buffer returned by the data client is released here after the loop has read
                // it.
                dataItems.release()
            }

            // v marks the layout version. s holds sessions, d daily steps, x daily stats, w watch
            // wellbeing and g gym sessions.
            val payload = JSONObject().put("v", 2).put("s", sessionList).put("d", days).put("x", daily).put("w", wellbeing).put("g", gymList).toString()
            // URL-safe Base64 without line breaks or padding, so the text needs no escaping after
            // the # in the link.
            val packed = Base64.encodeToString(payload.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // Written only after every read has finished, so a run that fails earlier keeps the
            // previous window for the next attempt.
            prefs.edit().putLong("last", now.toEpochMilli()).apply()

            // The data rides in the fragment after #, which browsers keep on the device and leave
            // out of the page request. finish closes this screen.
            startActivity(Intent(this@MainActivity, LauncherActivity::class.java).setData(Uri.parse("$site/import#d=$packed")))
            finish()
        } catch (e: Exception) {
            // The raw exception message is shown, and the button restarts from the SDK check.
            status.text = "Couldn't read Health Connect: ${e.message}"
            button("Try again") { start() }
        }
    }

    companion object {
        /**
         * Maps Health Connect exercise types to the label sent as a session's type. Several types
         * share one label, and any type not listed becomes "Other".
         */
        fun typeName(type: Int): String = when (type) {
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "Run"
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING, ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Walk"
            ExerciseSessionRecord.EXERCISE_TYPE_YOGA, ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "Yoga or Pilates"
            ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS, ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING, ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "Gym"
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING, ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "Cycle"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "Swim"
            ExerciseSessionRecord.EXERCISE_TYPE_SOCCER -> "Football"
            else -> "Other"
        }
    }
}
