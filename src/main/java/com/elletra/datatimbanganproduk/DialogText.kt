/*
 * Builds the message from the same flags as the confirm button, one paragraph per missing grant,
 * separated by blank lines.
 */
package com.elletra.datatimbanganproduk

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The permission dialog's text: names each permission that is still missing and why.
 */
class DialogText(
    private val mainActivity: MainActivity
) {
    @Composable
    operator fun invoke() {
        val alasan = mutableListOf<String>()
        if (!mainActivity.izinDiberikan) {
            alasan += "Izin Bluetooth dan lokasi diperlukan untuk memindai dan terhubung ke timbangan."
            // The permanent-denial note is added only under the Bluetooth paragraph; on its own it
            // never appears.
            if (mainActivity.izinDitolakPermanen) {
                alasan += "Izin ini telah ditolak permanen: aktifkan di pengaturan aplikasi."
            }
        }
        if (!mainActivity.izinStorageDiberikan) {
            alasan += "Akses semua file diperlukan untuk menyimpan data CSV di folder Documents."
        }
        Text(alasan.joinToString("\n\n"))
    }
}
