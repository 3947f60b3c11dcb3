package com.telveren.sketchbookduo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects WifiManagerTracker.DeviceWifiState updates and applies the appropriate action.
 */
private class MB3ConnectionManagerStartCollector(
    private val manager: MB3ConnectionManager
) : FlowCollector<WifiManagerTracker.DeviceWifiState> {

    /**
     * Keeps connection flags and state consistent with whether the phone is on the device's Wi-Fi.
     */
    override suspend fun emit(value: WifiManagerTracker.DeviceWifiState) {
        val onWifi = value.isPm2OrMb3
        manager._isOnDeviceWifi.value = onWifi

        if (!onWifi) {
            // Left the device Wi-Fi: disconnect + reset flags + NotOnDeviceWifi
            manager.disconnectInternal()
            manager._isConnected.value = false
            manager._isConnecting.value = false
            manager._isSendingSTM.value = false
            manager._state.value = MB3ConnectionManager.ConnectionState.NotOnDeviceWifi
        } else {
            // On the device Wi-Fi: transition NotOnDeviceWifi/Idle -> OnDeviceWifi
            if (manager._state.value == MB3ConnectionManager.ConnectionState.NotOnDeviceWifi ||
                manager._state.value == MB3ConnectionManager.ConnectionState.Idle) {
                manager._state.value = MB3ConnectionManager.ConnectionState.OnDeviceWifi
            }

            // Probe INF if needed
            manager.scope.launch {
                manager.probeInfIfNeeded()
            }
        }
    }
}
