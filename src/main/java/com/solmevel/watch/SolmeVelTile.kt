/*
 * Provides helpers that build the tile's protolayout pieces: styled text, fixed-height clickable
 * pills, a width limit taken from the device, reload-on-click actions, and the tile and resource
 * futures. Callers compose text and pill into a layout, wrap it with tile, and answer resource
 * requests with noResources, which stamps the same RES version as tile.
 */
package com.solmevel.watch

import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ColorBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ModifiersBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

private const val RES = "1"
internal const val TEAL = 0xFF36D1B2.toInt()
internal const val NAVY = 0xFF0F2430.toInt()
internal const val MUTED = 0xFFA9C2C0.toInt()
internal const val WHITE = 0xFFFFFFFF.toInt()
internal const val PINK = 0xFFFE81D1.toInt()

/**
 * Text defaults to a single line and ellipsizes at the end when it does not fit.
 */
fun text(
    s: String, size: Float, color: Int, bold: Boolean = false, lines: Int = 1
): LayoutElementBuilders.LayoutElement = LayoutElementBuilders.Text.Builder()
    .setText(s).setMaxLines(lines).setOverflow(LayoutElementBuilders.TEXT_OVERFLOW_ELLIPSIZE_END)
    .setFontStyle(
        LayoutElementBuilders.FontStyle.Builder()
            .setSize(DimensionBuilders.sp(size))
            .setColor(ColorBuilders.argb(color))
            .setWeight(if (bold) LayoutElementBuilders.FONT_WEIGHT_BOLD else LayoutElementBuilders.FONT_WEIGHT_NORMAL)
            .build()
    ).build()

/**
 * Builds a 32 dp tall box at the caller's width with a rounded, coloured background, carrying the
 * click and a bold label.
 */
fun pill(
    label: String, click: ModifiersBuilders.Clickable, bg: Int, fg: Int, width: Float,
    size: Float = 13f
): LayoutElementBuilders.LayoutElement = LayoutElementBuilders.Box.Builder()
    .setWidth(DimensionBuilders.dp(width)).setHeight(DimensionBuilders.dp(32f))
    .setModifiers(
        ModifiersBuilders.Modifiers.Builder()
            .setClickable(click)
            .setBackground(
                ModifiersBuilders.Background.Builder()
                    .setColor(ColorBuilders.argb(bg))
                    .setCorner(ModifiersBuilders.Corner.Builder().setRadius(DimensionBuilders.dp(17f)).build())
                    .build()
            ).build()
    ).addContent(text(label, size, fg, true)).build()

// Usable width: 70% of the screen width (192dp when the width is unknown).
fun safeWidth(req: RequestBuilders.TileRequest): Float {
    // A width of zero or less falls back to 192 dp; 192 gives 134.4 dp of usable width.
    val sw = req.deviceConfiguration.screenWidthDp.takeIf { it > 0 } ?: 192
    return sw * 0.70f
}

/**
 * LoadAction makes the system request a fresh tile, and that request's state carries this id as
 * lastClickableId.
 */
fun load(id: String) = ModifiersBuilders.Clickable.Builder().setId(id)
    .setOnClick(ActionBuilders.LoadAction.Builder().build()).build()

/**
 * Returns an already completed future because the tile is built synchronously; freshMs sets how
 * long the tile stays fresh before the system asks again.
 */
fun tile(root: LayoutElementBuilders.LayoutElement, freshMs: Long): ListenableFuture<TileBuilders.Tile> =
    Futures.immediateFuture(
        TileBuilders.Tile.Builder().setResourcesVersion(RES).setFreshnessIntervalMillis(freshMs)
            .setTileTimeline(TimelineBuilders.Timeline.fromLayoutElement(root)).build()
    )

/**
 * No images are used, so an empty resource bundle is returned under the same version that tile
 * sets.
 */
fun noResources(): ListenableFuture<ResourceBuilders.Resources> =
    Futures.immediateFuture(ResourceBuilders.Resources.Builder().setVersion(RES).build())
