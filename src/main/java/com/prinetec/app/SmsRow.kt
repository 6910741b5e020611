package com.prinetec.app

/** One row of the SMS tab, from the local store or from the server log. */
data class SmsRow(
    val sender: String,
    val body: String,
    val meta: String,
    val state: String,
    val amount: Double,
    val trxId: String?,
    val provider: String,
)
