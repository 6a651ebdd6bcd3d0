/*
 * The watch screens' shared frame, taken from SolmeVelActivity so that GymActivity is built the
 * same way: a scrolling column with round-screen padding, the palette, and the text, pill and add
 * helpers. Each screen fills the column in render, which runs on every resume.
 */
package com.solmevel.watch

import android.app.Activity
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

abstract class WatchScreen : Activity() {

    protected val teal = Color.parseColor("#36D1B2")
    protected val navy = Color.parseColor("#0F2430")
    protected val card = Color.parseColor("#16384A")
    protected val muted = Color.parseColor("#A9C2C0")
    protected val pink = Color.parseColor("#FE81D1")
    protected val gold = Color.parseColor("#FFC65A")

    /**
     * Converts dp to pixels by the screen density and truncates the result; at density 2.0, dp(12)
     * gives 24.
     */
    protected fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Holds every rendered row; onCreate assigns it, and render empties and refills it.
     */
    protected lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = resources.displayMetrics.widthPixels
        // Round screens get side padding of 15% of the width to keep content away from the curved
        // edge; a 450 px wide screen gives 67 px on each side, 54 px on top and 99 px below.
        val inset = if (resources.configuration.isScreenRound) (w * 0.15).toInt() else dp(12)
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(inset, (w * 0.12).toInt(), inset, (w * 0.22).toInt())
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
    protected fun text(
        s: String, size: Float, color: Int, bold: Boolean = false, lines: Int = 2
    ) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
        maxLines = lines; ellipsize = TextUtils.TruncateAt.END
    }

    // Fixed-dp pill.
    protected fun pill(label: String, bg: Int, fg: Int, onClick: () -> Unit) = Button(this).apply {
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
    protected fun add(v: View, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, top: Int = 0) {
        col.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h).apply {
            topMargin = dp(top)
        })
    }

    protected abstract fun render()
}
