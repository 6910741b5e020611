package com.prinetec.app

/** A tab that can reload its data on demand. */
interface Refreshable {
    fun refresh()
}
