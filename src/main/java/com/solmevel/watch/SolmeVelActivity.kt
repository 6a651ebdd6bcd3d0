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

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

// Full-screen companion, built entirely in code:
//  - no layout XML inflation, no XML drawables,
//  - buttons are sized by fixed dp,
//  - circular-watch-safe padding.
class SolmeVelActivity : Activity() {

    private val teal = Color.parseColor("#36D1B2")
    private val navy = Color.parseColor("#0F2430")
    private val card = Color.parseColor("#16384A")
    private val muted = Color.parseColor("#A9C2C0")
    private val pink = Color.parseColor("#FE81D1")
    private val gold = Color.parseColor("#FFC65A")

    /**
     * Converts dp to pixels by the screen density and truncates the result; at density 2.0, dp(12)
     * gives 24.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Holds every rendered row; onCreate assigns it, and render empties and refills it.
     */
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = resources.displayMetrics.widthPixels
        // Round screens get side padding of 15% of the width to keep content away from the curved
        // edge; a 450 px wide screen gives 67 px on each side, 54 px on top and 99 px below.
        val infset = if (resources.configuration.isScreenRound) (w * 0.15).toInt() else dp(12)
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(infset, (w * 0.12).toInt(), infset, (w * 0.22).toInt())
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#08131A"))
            addView(col)
            isFocusable = true
            isFocusableInTouchMode = true
            isVerticalScrollBarEnabled = false
        }
        setContentView(scroll)
        // Put focus on the scroll view, not on the first button.
        scroll.requestFocus()
    }

    override fun onResume() {
        // Rendering here instead of in onCreate picks up counts changed elsewhere, such as from
        // the tile or on returning from another screen.
        super.onResume(); render()
    }

    /**
     * Creates a centred label that ellipsizes at the end once it needs more than lines rows.
     */
    private fun text(
        s: String, size: Float, color: Int, bold: Boolean = false, lines: Int = 2
    ) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
        maxLines = lines; ellipsize = TextUtils.TruncateAt.END
    }

    // Fixed-dp pill.
    private fun pill(label: String, bg: Int, fg: Int, onClick: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; textSize = 13f; setTextColor(fg)
        background = GradientDrawable().apply { cornerRadius = dp(22).toFloat(); setColor(bg) }
        // Clears the Button's default padding and minimum width so that the caller's layout params
        // alone set its size.
        setPadding(0, 0, 0, 0); minWidth = 0; minimumWidth = 0
        setOnClickListener { onClick() }
    }

    /**
     * Appends v to the column at full width, with height h (wrap content by default) and a top
     * margin given in dp.
     */
    private fun add(v: View, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, top: Int = 0) {
        col.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h).apply {
            topMargin = dp(top)
        })
    }

    private fun render() {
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
