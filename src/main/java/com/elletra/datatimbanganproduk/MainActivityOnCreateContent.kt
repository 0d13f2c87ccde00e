/*
 * Builds the activity's Compose content as a chain of gates. A lock screen stays up until the
 * typed input passes the auth manager. After that, a permission dialog appears while either
 * permission flag is false. Once both permissions are granted, either the Bluetooth screen or the
 * table screen is shown. Every branch reads flags on MainActivity, and the callbacks here write
 * back to those same flags.
 */
package com.elletra.datatimbanganproduk

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.elletra.datatimbanganproduk.ui.BluetoothScreen
import com.elletra.datatimbanganproduk.ui.LockScreen
import com.elletra.datatimbanganproduk.ui.TabelScreen

class MainActivityOnCreateContent(
    private val mainActivity: MainActivity
) {
    @Composable
    operator fun invoke() {
        // Nothing past the lock screen is composed until terautentikasi becomes true.
        if (!mainActivity.terautentikasi) {
            // The callback is remembered per activity, so recomposition reuses the same lambda
            // instance.
            LockScreen(
                remember(mainActivity) {
                    { masukan: String ->
                        val benar = mainActivity.authManager.autentikasi(masukan)
                        // Only a correct input sets the flag and starts the permission check, and
                        // either way the result is returned to LockScreen.
                        if (benar) {
                            mainActivity.terautentikasi = true
                            mainActivity.periksaIzin()
                        }
                        benar
                    }
                }
            )
        } else {
            // The dialog needs the activity's request flag and at least one missing permission.
            if (mainActivity.tampilkanModalIzin &&
                (!mainActivity.izinDiberikan || !mainActivity.izinStorageDiberikan)
            ) {
                AlertDialog(
                    // Dismissing the dialog moves on to the next missing permission step
                    onDismissRequest = remember(mainActivity) {
                        {
                            // Storage comes last: with izinDiberikan true and izinStorageDiberikan
                            // false, the storage settings page opens.
                            if (!mainActivity.izinStorageDiberikan &&
                                mainActivity.izinDiberikan
                            ) {
                                mainActivity.bukaSettingStorage()
                            } else if (mainActivity.izinDitolakPermanen) {
                                // A permanently denied permission cannot be requested again
                                // in-app, so the app settings page opens instead.
                                mainActivity.bukaSettingAplikasi()
                            } else {
                                // Otherwise the runtime request is launched again with the full
                                // permission list.
                                mainActivity.permissionLauncher.launch(
                                    mainActivity.daftarIzin
                                )
                            }
                        }
                    },
                    confirmButton = { DialogConfirmButton(mainActivity)() },
                    icon = ComposableSingletons
                        .MainActivityKt.icon,
                    title = ComposableSingletons
                        .MainActivityKt.title,
                    text = { DialogText(mainActivity)() },
                    shape = RoundedCornerShape(16.dp)
                )
            }

            // This check is separate from the dialog, so while any permission is missing no main
            // screen is composed.
            if (mainActivity.izinDiberikan && mainActivity.izinStorageDiberikan) {

                // Each screen gets a callback that flips tampilkanBluetooth to show the other
                // screen.
                if (mainActivity.tampilkanBluetooth) {
                    BluetoothScreen(
                        mainActivity.viewModel,
                        remember(mainActivity) {
                            { mainActivity.tampilkanBluetooth = false }
                        }
                    )

                } else {
                    TabelScreen(
                        mainActivity.viewModel,
                        remember(mainActivity) {
                            { mainActivity.tampilkanBluetooth = true }
                        }
                    )

                }

            }

        }
    }
}
