/*
 * Builds a scrolling watch screen entirely in code and rebuilds its contents from the Today store
 * whenever the activity resumes or a button is tapped. onCreate creates the scroll container and
 * the vertical column once. render clears that column and re-adds the header, the navigation
 * pills, the drink counter, the gut-feeling selector and the advice text. The helpers text, pill
 * and add create styled views and append them to the column, so render must run only after
 * onCreate has set col. Taps either update Today and call render again, or hand off to another
 * activity or a fitness app.
 */
package com.solmevel.watch

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

// Full-screen companion, built entirely in code:
//  - no layout XML inflation, no XML drawables,
//  - buttons are sized by fixed dp,
//  - circular-watch-safe padding.
class SolmeVelActivity : WatchScreen() {

    override fun render() {
        val drinks = Today.drinks(this)
        val feel = Today.feel(this)
        // Clearing first makes each call a full rebuild, so repeated renders never duplicate rows.
        col.removeAllViews()

        add(text("SOLMEVEL", 13f, teal, true, 2).apply { letterSpacing = 0.15f })

        add(pill("Gym mode", teal, navy) { startActivity(Intent(this, GymActivity::class.java)) }, dp(48), top = 8)
        add(
            text("Sets, reps and rest timer. Saved to SolmeVel.", 11f, muted, lines = 3),
            top = 4
        )

        add(pill("Start football", card, Color.WHITE) { startWorkout() }, dp(44), top = 10)
        add(
            text(
                "Records in Samsung Health. After the match your phone asks you to add it to SolmeVel.",
                11f, muted, lines = 4
            ), top = 4
        )

        add(text("Drinks today", 12f, muted, lines = 2), top = 12)
        add(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Zero width with weight 1 gives the count all the space left of the fixed 56 dp
            // button.
            addView(
                text("$drinks / 8", 20f, Color.WHITE, true, 2),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                pill("+1", teal, navy) { Today.addDrink(this@SolmeVelActivity); render() },
                LinearLayout.LayoutParams(dp(56), dp(40))
            )
        }, top = 2)

        add(text("How's your gut?", 12f, muted, lines = 2), top = 12)
        add(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(Triple("good", "Good", teal), Triple("soso", "So-so", gold), Triple("unwell", "Unwell", pink))
                .forEachIndexed { i, (key, label, color) ->
                    val sel = feel == key
                    addView(
                        pill(label, if (sel) color else card, if (sel) navy else Color.WHITE) {
                            Today.setFeel(this@SolmeVelActivity, key); render()
                        },
                        LinearLayout.LayoutParams(0, dp(40), 1f).apply { if (i > 0) marginStart = dp(4) }
                    )
                }
        }, top = 4)

        val msg = Today.advice(feel)
        // An empty advice string adds no row at all.
        if (msg.isNotEmpty()) {
            add(
                text(msg, 12f, if (feel == "unwell") pink else Color.WHITE, lines = 3),
                top = 8
            )
        }
    }

    private fun startWorkout() {
        // Packages are tried in list order, and the first one with a launch intent wins.
        val pkgs = listOf("com.samsung.android.wear.shealth", "com.google.android.apps.fitness")
        var intent: Intent? = null
        for (p in pkgs) {
            intent = packageManager.getLaunchIntentForPackage(p)
            if (intent != null) break
        }
        if (intent != null) {
            // NEW_TASK starts the fitness app in its own task.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            // When neither app gives a launch intent, only a hint toast is shown.
            Toast.makeText(
                this,
                "Open Samsung Health › Workouts › Football",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
