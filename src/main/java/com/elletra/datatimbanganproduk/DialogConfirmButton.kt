/*
 * Chooses the dialog's single action from three MainActivity Compose-state flags, so the label and
 * action change on the recomposition that follows any change to them.
 */
package com.elletra.datatimbanganproduk

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The permission dialog's confirm button: takes the next missing step, in the order that the
 * dialog's dismissal follows, and is labelled by it.
 */
class DialogConfirmButton(
    private val mainActivity: MainActivity
) {
    @Composable
    operator fun invoke() {
        val (label, langkah) = when {
            // All-files access wins only once the runtime permissions are granted. For example,
            // izinDiberikan true with storage missing opens storage settings, and a permanent
            // denial opens app settings.
            !mainActivity.izinStorageDiberikan && mainActivity.izinDiberikan ->
                "Buka Pengaturan Penyimpanan" to mainActivity::bukaSettingStorage
            mainActivity.izinDitolakPermanen ->
                "Buka Pengaturan Aplikasi" to mainActivity::bukaSettingAplikasi
            else ->
                "Berikan Izin" to { mainActivity.permissionLauncher.launch(mainActivity.daftarIzin) }
        }
        TextButton(onClick = langkah) { Text(label) }
    }
}
