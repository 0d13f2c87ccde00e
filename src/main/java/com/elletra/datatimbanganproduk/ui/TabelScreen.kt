/*
 * Collects the ViewModel's list, count and new-data event and lays them out as a three-column
 * table, with column weights 0.5, 2 and 1 under a bold header row. Each new-data event scrolls to
 * the last row. StatusKoneksi and PesanError are public, and BluetoothScreen uses both.
 */
package com.elletra.datatimbanganproduk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elletra.datatimbanganproduk.ui.theme.Gray100
import com.elletra.datatimbanganproduk.ui.theme.Teal100
import com.elletra.datatimbanganproduk.viewmodel.TimbanganViewModel

/**
 * The main screen: today's weighings from the CSV, newest row scrolled into view.
 */
@Composable
fun TabelScreen(viewModel: TimbanganViewModel, onBukaBluetooth: () -> Unit) {
    val listData by viewModel.listData.collectAsState()
    val jumlahData by viewModel.jumlahData.collectAsState()
    val newDataEvent by viewModel.newDataEvent.collectAsState()
    val state = rememberLazyListState()

    // Keyed on newDataEvent, so it reruns only when that value changes. An empty list is skipped
    // because lastIndex would be -1 there.
    LaunchedEffect(newDataEvent) {
        if (listData.isNotEmpty()) state.scrollToItem(listData.lastIndex)
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Data Timbangan Produk", style = MaterialTheme.typography.titleLarge)
        StatusKoneksi(viewModel)
        Text("Jumlah data: $jumlahData")
        Button(onClick = onBukaBluetooth) { Text("Bluetooth") }
        BarisTabel("No", "Waktu", "Berat", Teal100, FontWeight.Bold)
        if (listData.isEmpty()) {
            Text("Belum ada data.")
        } else {
            // The list state is remembered above this branch, so it survives while the LazyColumn
            // is absent for an empty list.
            LazyColumn(state = state) {
                // Row numbers come from the position, not from any field of data. For example, the
                // third item reads 3 and, since 2 % 2 == 0, has no background, while the second
                // gets Gray100.
                itemsIndexed(listData) { i, data ->
                    BarisTabel("${i + 1}", data.waktu, data.berat, if (i % 2 == 0) Color.Unspecified else Gray100)
                }
            }
        }
    }
    PesanError(viewModel)
}

@Composable
private fun BarisTabel(no: String, waktu: String, berat: String, warna: Color, tebal: FontWeight? = null) {
    Row(Modifier.fillMaxWidth().background(warna).padding(8.dp)) {
        Sel(no, 0.5f, tebal)
        Sel(waktu, 2f, tebal)
        Sel(berat, 1f, tebal)
    }
}

@Composable
private fun RowScope.Sel(teks: String, bobot: Float, tebal: FontWeight?) =
    Text(teks, Modifier.weight(bobot), fontWeight = tebal)

/** The connection status and the device's name, shared by both screens. */
@Composable
fun StatusKoneksi(viewModel: TimbanganViewModel) {
    val status by viewModel.bleRepo.koneksiStatus.collectAsState()
    val nama by viewModel.bleRepo.namaPerangkat.collectAsState()
    // With no device name the status stands alone, as in Status: Terputus; with one it reads
    // Status: Terhubung (Timbangan B).
    Text("Status: $status" + (nama?.let { " ($it)" } ?: ""))
}

/** A CSV or Bluetooth error, until it is closed with tutupError(). */
@Composable
fun PesanError(viewModel: TimbanganViewModel) {
    val pesan by viewModel.pesanError.collectAsState()
    // A null message draws nothing. Both the Tutup button and a dismiss request outside the dialog
    // call tutupError.
    pesan?.let {
        AlertDialog(
            onDismissRequest = viewModel::tutupError,
            confirmButton = { TextButton(onClick = viewModel::tutupError) { Text("Tutup") } },
            title = { Text("Kesalahan") },
            text = { Text(it) }
        )
    }
}
