/*
 * Text and colour formatting shared by the screens: money, initials, method colours, status tones
 * and relative times.
 */
package com.prinetec.app

import android.content.Context
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object Fmt {

    data class Tone(val text: String, val fg: Int, val bg: Int)

    /** 1234.0 -> "৳1,234", 1234.5 -> "৳1,234.50". */
    fun money(v: Double): String {
        val pattern = if (v % 1.0 == 0.0) "#,##0" else "#,##0.00"
        return "৳" + DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(v)
    }

    /** "Rahim Store" -> "RS", "dokan" -> "D", blank -> "?". */
    fun initials(name: String): String {
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return "?"
        return parts.take(2).joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }.uppercase()
    }

    fun methodColor(method: String?): Int {
        val m = method.orEmpty().lowercase()
        return when {
            "bkash" in m -> 0xFFE2136E.toInt()
            "nagad" in m -> 0xFFEC1C24.toInt()
            "rocket" in m -> 0xFF8C3494.toInt()
            else -> 0xFF5F6B66.toInt()
        }
    }

    fun txnStatus(ctx: Context, status: String, needsReview: Boolean): Tone = when {
        status == "completed" -> tone(ctx, "Paid", R.color.brand, R.color.mint_bg)
        needsReview -> tone(ctx, "রিভিউ দরকার", R.color.warn, R.color.warn_bg)
        status == "pending" -> tone(ctx, "Pending", R.color.gold_ink, R.color.gold)
        status == "failed" -> tone(ctx, "Failed", R.color.danger, R.color.danger_bg)
        status == "cancelled" -> tone(ctx, "Cancelled", R.color.ink_soft, R.color.line)
        else -> tone(ctx, status, R.color.ink_soft, R.color.line)
    }

    fun providerLabel(provider: String): String = when (provider.lowercase()) {
        "bkash" -> "bKash"
        "nagad" -> "Nagad"
        "rocket" -> "Rocket"
        else -> "SMS"
    }

    fun smsState(ctx: Context, state: String): Tone = when (state) {
        "queued" -> tone(ctx, "অপেক্ষায়", R.color.warn, R.color.warn_bg)
        "sent" -> tone(ctx, "পাঠানো হয়েছে", R.color.brand_mid, R.color.mint_bg)
        "matched" -> tone(ctx, "মিলেছে", R.color.brand, R.color.mint_bg)
        "failed" -> tone(ctx, "ব্যর্থ", R.color.danger, R.color.danger_bg)
        else -> tone(ctx, state, R.color.ink_soft, R.color.line)
    }

    /** 0 means never; otherwise minutes, hours or days before now. */
    fun ago(ms: Long): String {
        if (ms <= 0L) return "কখনো না"
        val sec = (System.currentTimeMillis() - ms) / 1000
        return when {
            sec < 60 -> "এইমাত্র"
            sec < 3600 -> "${sec / 60} মিনিট আগে"
            sec < 86400 -> "${sec / 3600} ঘণ্টা আগে"
            else -> "${sec / 86400} দিন আগে"
        }
    }

    private fun tone(ctx: Context, text: String, fg: Int, bg: Int) = Tone(text, ctx.getColor(fg), ctx.getColor(bg))
}
