/*
 * Gym mode, built in code like the main watch screen: the current exercise, the reps for its next
 * set with −/+ pills, "Log set" (records the reps and starts a 90 s rest countdown), "Next
 * exercise" and "Finish". Finish puts the session on the Wearable Data Layer at
 * /solmevel/gym/<start ms> with start, date, mins and ex (a JSON array of each exercise's name and
 * its sets' reps), where the phone's sync reads it; with no set logged it saves nothing.
 */
package com.solmevel.watch

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class GymActivity : WatchScreen() {

    private val start = System.currentTimeMillis()
    // Each exercise's name with the reps of its logged sets, the last one being the current one.
    private val exercises = mutableListOf("Exercise 1" to mutableListOf<Int>())
    private var reps = 10
    // Seconds of rest left; -1 until the first set is logged.
    private var rest = -1
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            rest--; render()
            if (rest > 0) handler.postDelayed(this, 1000)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick); super.onDestroy()
    }

    override fun render() {
        val (name, sets) = exercises.last()
        col.removeAllViews()
        add(text(name, 16f, teal, true))
        add(text(if (sets.isEmpty()) "No sets yet" else "Sets: ${sets.joinToString(", ")}", 12f, muted, lines = Int.MAX_VALUE), top = 4)
        add(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(pill("−", card, Color.WHITE) { if (reps > 1) reps--; render() }, LinearLayout.LayoutParams(dp(44), dp(40)))
            addView(text("$reps reps", 18f, Color.WHITE, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(pill("+", card, Color.WHITE) { reps++; render() }, LinearLayout.LayoutParams(dp(44), dp(40)))
        }, top = 8)
        add(pill("Log set", teal, navy) { logSet() }, dp(44), top = 8)
        if (rest >= 0) add(text("Rest %d:%02d".format(rest / 60, rest % 60), 14f, Color.WHITE, true), top = 6)
        add(pill("Next exercise", card, Color.WHITE) {
            exercises.add("Exercise ${exercises.size + 1}" to mutableListOf()); render()
        }, dp(44), top = 8)
        add(pill("Finish", card, Color.WHITE) { finishSession() }, dp(44), top = 8)
    }

    private fun logSet() {
        exercises.last().second.add(reps)
        rest = 90
        handler.removeCallbacks(tick); handler.postDelayed(tick, 1000)
        render()
    }

    private fun finishSession() {
        val ex = JSONArray()
        for ((name, sets) in exercises) if (sets.isNotEmpty()) ex.put(JSONObject().put("name", name).put("sets", JSONArray(sets)))
        if (ex.length() > 0) {
            val req = PutDataMapRequest.create("/solmevel/gym/$start")
            req.dataMap.putLong("start", start)
            req.dataMap.putString("date", Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate().toString())
            req.dataMap.putLong("mins", (System.currentTimeMillis() - start) / 60_000)
            req.dataMap.putString("ex", ex.toString())
            Wearable.getDataClient(this).putDataItem(req.asPutDataRequest())
        }
        finish()
    }
}
