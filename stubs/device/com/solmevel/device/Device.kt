/*
 * Stand-in for the phone and the watch, which can't run here: runs the apps under Robolectric with
 * the project's manifest. main(program, records file) starts MainActivity ("phone"),
 * SolmeVelActivity ("watch") or SolmeVelTileService ("tile") as the launcher or watch face would,
 * after putting the file's Health Connect records into the stand-in's store, then reads one step a
 * line from standard input and prints what the screen shows after each: texts and [buttons] (the
 * tile's texts and clickable ids), toasts, started activities with their data and an open
 * Health Connect permission screen. It ends at the end of input.
 */
package com.solmevel.device

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.startup.InitializationProvider
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.StateBuilders
import androidx.wear.protolayout.proto.StateProto
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.testing.TestTileClient
import com.google.common.util.concurrent.ListenableFuture
import com.solmevel.sync.MainActivity
import com.solmevel.watch.SolmeVelActivity
import com.solmevel.watch.SolmeVelTileService
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class Device {
    /** The open screens, the top one last: an ActivityController or the tile. */
    private val screens = mutableListOf<Any>()
    private var toasts = 0
    private var asked: ShadowActivity.PermissionsRequest? = null

    /** The watch face's view of the tile: each click is a new request carrying the clickable id. */
    private inner class Tile {
        val client = TestTileClient(SolmeVelTileService()) { it.run() }
        var shown = request("")
        fun request(id: String) = done(client.requestTile(tileRequest(id)))
    }

    @Test
    fun run() {
        boot()
        System.getProperty("records")?.let { load(File(it)) }
        open(System.getProperty("program", "watch"))
        show()
        System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println("> $line")
            val arg = line.substringAfter(' ', "")
            val top = screens.lastOrNull()
            when (line.substringBefore(' ')) {
                "open" -> open(arg)
                "tap" -> views().firstOrNull { it.text.toString() == arg }?.performClick() ?: println("No button \"$arg\"")
                "click" -> if (top is Tile) top.shown = top.request(arg) else println("The tile isn't open")
                "back" -> if (top != null) close(top)
                "allow", "deny" -> activity()?.let { a -> shadowOf(a).lastRequestedPermission?.takeIf { it !== asked }?.let { asked = it; answer(a, line == "allow") } }
                    ?: println("No permission screen is open")
                "wait" -> repeat(arg.toIntOrNull() ?: 1) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
                else -> println("Steps: open phone|watch|tile, tap <label>, click <id>, back, allow, deny, wait <seconds>")
            }
            show()
        }
    }

    private fun open(program: String) = when (program) {
        "phone" -> push { Robolectric.buildActivity(MainActivity::class.java).setup() }
        "watch" -> push { Robolectric.buildActivity(SolmeVelActivity::class.java).setup() }
        "tile" -> push { Tile() }
        else -> println("Programs: phone, watch, tile")
    }

    /** Stops the top activity, then opens the new screen over it. */
    private fun push(screen: () -> Any) {
        (screens.lastOrNull() as? ActivityController<*>)?.pause()?.stop()
        screens += screen()
    }

    private fun close(screen: Any) {
        if (screen is ActivityController<*>) screen.pause().stop().destroy()
        screens.remove(screen)
        (screens.lastOrNull() as? ActivityController<*>)?.restart()?.resume()
    }

    private fun activity() = (screens.lastOrNull() as? ActivityController<*>)?.get()

    private fun views(): List<TextView> = activity()?.let { texts(it.window.decorView) }.orEmpty().filter { it.isShown }

    /** Runs what is due, then starts the project's own activities that were asked for and closes finished ones. */
    private fun show() {
        settle()
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("Started: ${intent.component?.className ?: intent.action} ${intent.dataString.orEmpty()}" +
                if (intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) " (new task)" else "")
            val name = intent.component?.className ?: continue
            if (name.startsWith("com.solmevel.")) {
                push { Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup() }
                settle()
            }
        }
        screens.filterIsInstance<ActivityController<*>>().filter { it.get().isFinishing }.forEach { close(it) }
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); println("Toast: ${ShadowToast.getTextOfLatestToast()}") }
        when (val top = screens.lastOrNull()) {
            is Tile -> println("== Tile\n" + words(top.shown.tileTimeline!!.timelineEntries[0].layout!!.root!!))
            is ActivityController<*> -> {
                println("== ${top.get().javaClass.simpleName}")
                views().forEach { println(if (it.hasOnClickListeners()) "[${it.text}]" else it.text) }
                val req = shadowOf(top.get()).lastRequestedPermission
                if (req != null && req !== asked) println("Permission screen (allow/deny): ${req.requestedPermissions.joinToString()}")
            }
            else -> println("== Home")
        }
    }

    companion object {
        /** `program` is phone, watch or tile; `records` names a file of "type, start, end, value" lines. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("program", args.getOrElse(0) { "watch" })
            args.getOrNull(1)?.let { System.setProperty("records", it) }
            val result = JUnitCore().run(Device::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** What the device does at start-up: the Health Connect service and the manifest's start-up provider. */
        fun boot() {
            ShadowHealthConnectManager.install()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solmevel.androidx-startup")
        }

        /** Answers the open permission screen, as the user would on Health Connect's own screen. */
        fun answer(a: Activity, allow: Boolean) {
            val req = shadowOf(a).lastRequestedPermission
            if (allow) grant(*req.requestedPermissions)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(req.requestedPermissions.size) { result })
            ReflectionHelpers.callInstanceMethod<Unit>(a, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.javaPrimitiveType, req.requestCode), ClassParameter.from(Intent::class.java, data))
            settle()
        }

        /** Grants the permissions where Android and connect-client read them. */
        fun grant(vararg permissions: String) {
            val app = RuntimeEnvironment.getApplication()
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            val flags = info.requestedPermissionsFlags ?: IntArray(info.requestedPermissions!!.size)
            info.requestedPermissions!!.forEachIndexed { i, p -> if (p in permissions) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED }
            info.requestedPermissionsFlags = flags
            shadowOf(app).grantPermissions(*permissions)
        }

        /** A tile request as the watch face sends it after a tap on the clickable `id` ("" for none). */
        fun tileRequest(id: String): RequestBuilders.TileRequest = RequestBuilders.TileRequest.Builder()
            .setCurrentState(StateBuilders.State.fromProto(StateProto.State.newBuilder().setLastClickableId(id).build())).build()

        /**
         * Runs the main thread until it has had nothing to do for 0.2 s, so work on other threads
         * comes back, and until `done` holds (10 s at most).
         */
        fun settle(done: () -> Boolean = { true }) {
            val end = System.currentTimeMillis() + 10_000
            var quiet = 0
            while ((quiet < 40 || !done()) && System.currentTimeMillis() < end) {
                val main = shadowOf(Looper.getMainLooper())
                if (main.isIdle) quiet++ else { main.idle(); quiet = 0 }
                Thread.sleep(5)
            }
        }

        /** The client answers on the main thread: runs it until the answer is in. */
        fun <T : Any> done(answer: ListenableFuture<T>): T {
            while (!answer.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(1) }
            return answer.get()
        }

        /** A tile layout as text: rows on one line, columns a line each, clickables as [label] (click id). */
        fun words(e: LayoutElementBuilders.LayoutElement): String = when (e) {
            is LayoutElementBuilders.Text -> e.text?.value.orEmpty()
            is LayoutElementBuilders.Box -> e.contents.joinToString(" ") { words(it) }.let { t -> e.modifiers?.clickable?.id?.let { "[$t] (click $it)" } ?: t }
            is LayoutElementBuilders.Row -> e.contents.map { words(it) }.filter { it.isNotBlank() }.joinToString("  ")
            is LayoutElementBuilders.Column -> e.contents.map { words(it) }.filter { it.isNotBlank() }.joinToString("\n")
            else -> ""
        }

        fun texts(v: View): List<TextView> =
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

        /**
         * Puts one record a line into Health Connect: type (exercise, steps, distance in metres,
         * calories in kcal, heartrate, sleep, hrv in ms, resting, weight in kg), local start and
         * end (yyyy-MM-ddTHH:mm) and value (for exercise the type's name, e.g. running).
         */
        fun load(file: File) = runBlocking {
            val zone = ZoneId.systemDefault()
            val records = file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
                val (type, s, e, v) = line.split(",").map { it.trim() }
                val start = LocalDateTime.parse(s).atZone(zone).toInstant()
                val end = LocalDateTime.parse(e).atZone(zone).toInstant()
                val m = Metadata.manualEntry()
                when (type) {
                    "exercise" -> ExerciseSessionRecord(start, null, end, null, m, ExerciseSessionRecord::class.java.getField("EXERCISE_TYPE_" + v.uppercase()).getInt(null), exerciseRoute = null)
                    "steps" -> StepsRecord(start, null, end, null, v.toLong(), m)
                    "distance" -> DistanceRecord(start, null, end, null, Length.meters(v.toDouble()), m)
                    "calories" -> ActiveCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(v.toDouble()), m)
                    "heartrate" -> HeartRateRecord(start, null, end, null, listOf(HeartRateRecord.Sample(start, v.toLong())), m)
                    "sleep" -> SleepSessionRecord(start, null, end, null, m)
                    "hrv" -> HeartRateVariabilityRmssdRecord(start, null, v.toDouble(), m)
                    "resting" -> RestingHeartRateRecord(start, null, v.toLong(), m)
                    "weight" -> WeightRecord(start, null, Mass.kilograms(v.toDouble()), m)
                    else -> error("Unknown record type: $type")
                }
            }
            HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication()).insertRecords(records)
        }
    }
}
