/*
 * Today's drink count and gut feeling, shared by the watch screen and the tile. Both are kept in
 * the app's preferences under the local date, so a new day starts at 0 drinks and no feeling, and
 * every change is also put on the Wearable Data Layer at /solmevel/day/<date>, where the phone's
 * sync reads "feel" and "drinks".
 */
package com.solmevel.watch

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.time.LocalDate

object Today {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("today", Context.MODE_PRIVATE)

    private fun date() = LocalDate.now().toString()

    fun drinks(ctx: Context): Int = prefs(ctx).getInt("drinks-${date()}", 0)

    fun feel(ctx: Context): String? = prefs(ctx).getString("feel-${date()}", null)

    fun addDrink(ctx: Context) {
        prefs(ctx).edit().putInt("drinks-${date()}", drinks(ctx) + 1).apply(); publish(ctx)
    }

    fun setFeel(ctx: Context, key: String) {
        prefs(ctx).edit().putString("feel-${date()}", key).apply(); publish(ctx)
    }

    // The same words the tile shows for each feeling; no feeling gives "" and so no advice row.
    fun advice(feel: String?): String = when (feel) {
        "good" -> "Train as planned"
        "soso" -> "Flare-day reset today"
        "unwell" -> "Rest today. Severe pain or bleeding: 999"
        else -> ""
    }

    private fun publish(ctx: Context) {
        val req = PutDataMapRequest.create("/solmevel/day/${date()}")
        req.dataMap.putString("feel", feel(ctx) ?: "")
        req.dataMap.putInt("drinks", drinks(ctx))
        Wearable.getDataClient(ctx).putDataItem(req.asPutDataRequest())
    }
}
