/*
 * Reduces a multi-permission request result to one location flag, which is true when either fine
 * or coarse location was granted.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class LocationPermissionResult(
    private val hasLocationPermission: MutableState<Boolean>,
) : (Map<String, Boolean>) -> Unit {
    override fun invoke(results: Map<String, Boolean>) {
        // A missing key counts as denied, because null == true is false.
        val fineGranted = results[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarseGranted = results[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true

        val granted = fineGranted || coarseGranted
        hasLocationPermission.value = granted
    }
}
