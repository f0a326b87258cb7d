package com.syriria.snaprack.android.ui

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syriria.snaprack.android.runtime.RuntimeEnvironment
import kotlin.math.sqrt

/**
 * The runtime environment dialog that the hidden taps unlock: the current environment's metadata,
 * one option per environment, the pending choice with its availability, apply and dismiss. Apply is
 * offered only when the build allows more than one environment, as FirebaseRuntimeResolver's
 * canSelectRuntimeEnvironment has it.
 */
@Composable
internal fun RuntimeEnvironmentDialog(viewModel: SnapRackAppViewModel) {
    val showDialog by viewModel.showRuntimeEnvironmentDialog.collectAsStateWithLifecycle()
    if (!showDialog) return
    val activity = LocalContext.current as? Activity
    val runtimeEnvironment = viewModel.runtimeEnvironment.collectAsStateWithLifecycle()
    val metadata by viewModel.runtimeEnvironmentMetadata.collectAsStateWithLifecycle()
    val allowedRuntimeEnvironments by viewModel.allowedRuntimeEnvironments.collectAsStateWithLifecycle()
    val pendingRuntimeEnvironment = remember { mutableStateOf(runtimeEnvironment.value.wireValue) }
    val pendingMetadata = viewModel.runtimeMetadataFor(RuntimeEnvironment.fromWireValue(pendingRuntimeEnvironment.value))

    AlertDialog(
        onDismissRequest = remember(viewModel) { DismissRuntimeEnvironmentOnClick(viewModel) },
        confirmButton = {
            RuntimeEnvironmentApplyButton(
                runtimeSelectionAllowed = allowedRuntimeEnvironments.size > 1,
                activity = activity,
                viewModel = viewModel,
                pendingRuntimeEnvironment = pendingRuntimeEnvironment,
                runtimeEnvironment = runtimeEnvironment,
            )
        },
        dismissButton = { RuntimeEnvironmentDismissButton(viewModel) },
        title = { Text("Runtime environment") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Active: ${metadata.environment.label} (${metadata.buildChannel.label} build)")
                Text(
                    "Project ${metadata.projectId} • database ${metadata.firestoreDatabaseId}\n${metadata.canonicalWebOrigin}",
                    style = MaterialTheme.typography.bodySmall,
                )
                RuntimeEnvironment.entries.forEach { environment ->
                    OutlinedButton(onClick = { pendingRuntimeEnvironment.value = environment.wireValue }) {
                        RuntimeEnvironmentOptionLabel(environment)
                    }
                }
                Text("Selected: ${pendingMetadata.environment.label}")
                pendingMetadata.availabilityReason?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Listens to the accelerometer while the signed-in shell is shown; a shake (more than 2.7 g) asks
 * the view model to reopen the dialog, which it does only once the hidden taps have armed it.
 */
@Composable
internal fun HiddenDebugShakeListener(viewModel: SnapRackAppViewModel) {
    val context = LocalContext.current
    DisposableEffect(context, viewModel) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val (x, y, z) = event.values
                if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > 2.7f) {
                    viewModel.handleHiddenDebugShake()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        if (accelerometer != null) {
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sensorManager?.unregisterListener(listener) }
    }
}
