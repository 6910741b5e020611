/*
 * Small view helpers: rounded backgrounds, dp conversion, round badges and status tones.
 */
package com.prinetec.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

object Ui {

    /** Gives the view a solid rounded background; the default radius makes a pill. */
    fun pill(view: View, color: Int, radius: Float = 999f) {
        view.background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(view.context, radius).toFloat()
        }
    }

    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    fun badge(tv: TextView, text: String, color: Int) {
        tv.text = text
        tv.setTextColor(0xFFFFFFFF.toInt())
        tv.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
    }

    fun tone(tv: TextView, t: Fmt.Tone) {
        tv.text = t.text
        tv.setTextColor(t.fg)
        pill(tv, t.bg)
    }
}
