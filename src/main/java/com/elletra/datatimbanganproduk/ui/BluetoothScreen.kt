/*
 * Draws the scanner from three StateFlows of viewModel.bleRepo and sends every tap straight to
 * that repository. The adapter check picks the main button: off offers enabling with a pending
 * scan, scanning offers stop, and otherwise scan. An exact connected status adds a disconnect
 * button, and each listed device connects when tapped. PesanError sits outside the column, so its
 * dialog lays over the whole screen.
 */
package com.elletra.datatimbanganproduk.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elletra.datatimbanganproduk.viewmodel.TimbanganViewModel

/**
 * Finds the scale: turns the adapter on, scans, connects and disconnects.
 */
@SuppressLint("MissingPermission")
@Composable
fun BluetoothScreen(viewModel: TimbanganViewModel, onKembali: () -> Unit) {
    val bleRepo = viewModel.bleRepo
    val context = LocalContext.current
    // Read here, so that any change of them draws the screen again and asks the adapter anew.
    val devices = bleRepo.devices.collectAsState().value
    val sedangMemindai = bleRepo.sedangMemindai.collectAsState().value
    val status = bleRepo.koneksiStatus.collectAsState().value

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onKembali) { Text("Kembali") }
        Text("Perangkat Bluetooth", style = MaterialTheme.typography.titleLarge)
        StatusKoneksi(viewModel)
        if (!bleRepo.apakahBluetoothAktif()) {
            Text("Bluetooth tidak aktif.")
            // Starting ACTION_REQUEST_ENABLE only shows the system prompt; this click waits for no
            // answer.
            Button(onClick = {
                // The repository starts the scan itself once the adapter reports that it is on.
                bleRepo.tungguPindaiSaatAktif = true
                context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }) { Text("Aktifkan Bluetooth") }
        } else if (sedangMemindai) {
            Button(onClick = bleRepo::hentikanPindai) { Text("Hentikan Pindai") }
        } else {
            Button(onClick = bleRepo::mulaiPindai) { Text("Pindai") }
        }
        // Only this exact status text shows the button. Any other wording, such as a connecting
        // status, hides it.
        if (status == "Terhubung") {
            Button(onClick = bleRepo::putuskan) { Text("Putuskan") }
        }
        LazyColumn {
            // A device with a null name is listed by its address, so every row has tappable text.
            items(devices) { device ->
                Text(
                    device.name ?: device.address,
                    Modifier.fillMaxWidth().clickable { bleRepo.hubungkan(device) }.padding(12.dp)
                )
                HorizontalDivider()
            }
        }
    }
    PesanError(viewModel)
}
