/*
 * Quick Settings tile that shows and toggles the floating-ball preference. While the tile is
 * listening, it collects the preference flow into the tile's state. A click flips the tile at
 * once, then saves the new value on a main-thread coroutine.
 */
package com.drateto.chat

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FloatingBallTileService : TileService() {
    private lateinit var appPreferences: AppPreferences
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var listeningJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        appPreferences = AppPreferences(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    override fun onStartListening() {
        super.onStartListening()
        // Cancelling any earlier collector means repeated start calls never leave two collectors
        // updating the same tile.
        listeningJob?.cancel()
        listeningJob = serviceScope.launch {
            appPreferences.floatingBallEnabled.collect { enabled ->
                updateTileState(enabled)
            }
        }
    }

    override fun onStopListening() {
        super.onStopListening()
        listeningJob?.cancel()
    }

    override fun onClick() {
        super.onClick()
        val tile = qsTile ?: return
        // The new value comes from the tile's current state, so an active tile turns off and any
        // other state, including unavailable, turns on.
        val newState = tile.state != Tile.STATE_ACTIVE
        updateTileState(newState)
        serviceScope.launch {
            appPreferences.setFloatingBallEnabled(newState)
        }
    }

    fun updateTileState(enabled: Boolean) {
        val tile = qsTile ?: return
        tile.state = if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
