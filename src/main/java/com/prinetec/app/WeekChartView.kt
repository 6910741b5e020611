/*
 * Bar chart of the week's takings: one bar per day, scaled to the largest, with its label below.
 */
package com.prinetec.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class WeekChartView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Bars and labels pair by index; labels may be shorter, and a value without a label draws its
     * bar alone.
     */
    private var values: List<Float> = emptyList()
    private var labels: List<String> = emptyList()
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.brand) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.ink_soft); textAlign = Paint.Align.CENTER; textSize = Ui.dp(context, 11f).toFloat()
    }

    fun setData(values: List<Float>, labels: List<String>) {
        this.values = values; this.labels = labels
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.isEmpty()) return
        // Bars scale to the largest value; if that is zero or below, 1 is used so nothing divides
        // by zero.
        val max = values.max().takeIf { it > 0f } ?: 1f
        val slot = width.toFloat() / values.size
        // A band 1.6 text heights tall is kept at the bottom for labels, and bars rise from its
        // top edge.
        val labelH = text.textSize * 1.6f
        val chartH = height - labelH
        values.forEachIndexed { i, v ->
            val cx = slot * i + slot / 2
            // For example, chartH 200, v 50 and max 100 give top 100, a bar half the chart tall.
            val top = chartH - chartH * (v / max)
            // Each bar is 60% of its slot wide, centred in the slot.
            canvas.drawRoundRect(RectF(cx - slot * 0.3f, top, cx + slot * 0.3f, chartH), 8f, 8f, bar)
            labels.getOrNull(i)?.let { canvas.drawText(it, cx, height - text.textSize * 0.4f, text) }
        }
    }
}
