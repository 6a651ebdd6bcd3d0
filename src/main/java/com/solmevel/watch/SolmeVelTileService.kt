/*
 * Answers every tile request by first applying the tapped button's effect to Today, then reading
 * the current drink count and gut feeling to build a fresh layout. Each button carries a
 * LoadAction with an id, so a tap arrives here as a new request whose lastClickableId selects the
 * update. The layout is a column limited to safeWidth, holding a header, a drink row with a +1
 * pill, an advice line and three feeling pills.
 */
package com.solmevel.watch

import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService

import com.google.common.util.concurrent.ListenableFuture

class SolmeVelTileService : TileService() {

    override fun onTileRequest(req: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> {
        // Handling the click before reading state means the returned tile already shows the
        // change; any other id changes nothing.
        when (req.currentState.lastClickableId) {
            "drink" -> Today.addDrink(this)
            "good", "soso", "unwell" -> Today.setFeel(this, req.currentState.lastClickableId)
        }
        val drinks = Today.drinks(this)
        val feel = Today.feel(this)
        val msgs = mapOf("good" to "Train as planned", "soso" to "Flare-day reset today",
            "unwell" to "Rest today. Severe pain or bleeding: 999", null to "How's your gut today?")
        // A null or unrecognised feel falls back to the prompt stored under the null key.
        val msg = msgs[feel] ?: msgs[null]!!
        val w = safeWidth(req)
        // Three equal pills and two 4 dp spacers fill the width; 134.4 dp gives about 42.1 dp per
        // pill.
        val btn = (w - 8f) / 3f
        // Each feeling pill takes its highlight colour with navy text only when it matches feel,
        // otherwise navy with white text, and the tile asks to be refreshed after one hour.
        return tile(
            LayoutElementBuilders.Column.Builder().setWidth(DimensionBuilders.dp(w))
                .setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)
                .addContent(text("SOLMEVEL", 11f, TEAL, true))
                .addContent(LayoutElementBuilders.Spacer.Builder().setHeight(DimensionBuilders.dp(4f)).build())
                .addContent(
                    LayoutElementBuilders.Row.Builder()
                        .setVerticalAlignment(LayoutElementBuilders.VERTICAL_ALIGN_CENTER)
                        .addContent(text("Drinks $drinks/8", 15f, WHITE, true))
                        .addContent(LayoutElementBuilders.Spacer.Builder().setWidth(DimensionBuilders.dp(6f)).build())
                        .addContent(pill("+1", load("drink"), TEAL, NAVY, 40f)).build()
                )
                .addContent(LayoutElementBuilders.Spacer.Builder().setHeight(DimensionBuilders.dp(6f)).build())
                .addContent(text(msg, 12f, if (feel == "unwell") PINK else MUTED, lines = 2))
                .addContent(LayoutElementBuilders.Spacer.Builder().setHeight(DimensionBuilders.dp(6f)).build())
                .addContent(
                    LayoutElementBuilders.Row.Builder()
                        .addContent(pill("Good", load("good"), if (feel == "good") TEAL else NAVY, if (feel == "good") NAVY else WHITE, btn, 11f))
                        .addContent(LayoutElementBuilders.Spacer.Builder().setWidth(DimensionBuilders.dp(4f)).build())
                        .addContent(pill("So-so", load("soso"), if (feel == "soso") 0xFFFFC65A.toInt() else NAVY, if (feel == "soso") NAVY else WHITE, btn, 11f))
                        .addContent(LayoutElementBuilders.Spacer.Builder().setWidth(DimensionBuilders.dp(4f)).build())
                        .addContent(pill("Unwell", load("unwell"), if (feel == "unwell") PINK else NAVY, if (feel == "unwell") NAVY else WHITE, btn, 11f))
                        .build()
                ).build()
            , 3600_000L
        )
    }

    /**
     * Returns the empty bundle, whose version matches the one the tile declares.
     */
    override fun onTileResourcesRequest(req: RequestBuilders.ResourcesRequest) = noResources()
}
