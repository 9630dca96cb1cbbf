/*
 * Creates the single AppGraph in onCreate, before any Activity reads graph.
 */
package com.soltazo.hushwork

import android.app.Application

class HushworkApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
    }
}
