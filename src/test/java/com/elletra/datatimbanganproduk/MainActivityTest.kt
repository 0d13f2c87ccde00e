/*
 * Checks the activity's gates: the lock screen without a saved login, the table when login and
 * every permission are present, and the permission dialog when Bluetooth permissions or all-files
 * access are missing. Each test launches through bukaAplikasi, so only the flag under test differs
 * from a fully prepared launch. The dialog's button label then decides which settings page is
 * expected.
 */
package com.elletra.datatimbanganproduk

import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Both an empty entry and a wrong word must keep the lock, and the table must not appear; the
     * real passcode is never used here.
     */
    @Test fun entriKosongAtauSalahTetapTerkunci() {
        bukaAplikasi(terautentikasi = false)
        compose.onNodeWithText("Masuk").performClick()
        compose.onNodeWithText("Kata sandi salah.").assertExists()
        compose.onNodeWithText("Kata sandi").performTextInput("bukan-sandi")
        compose.onNodeWithText("Masuk").performClick()
        compose.onNodeWithText("Kata sandi salah.").assertExists()
        compose.onNodeWithText("Masukkan Kata Sandi").assertExists()
        compose.onNodeWithText("Data Timbangan Produk").assertDoesNotExist()
    }

    @Test fun statusTersimpanDenganSemuaIzinMembukaTabel() {
        bukaAplikasi()
        compose.onNodeWithText("Masukkan Kata Sandi").assertDoesNotExist()
        compose.onNodeWithText("Izin Diperlukan").assertDoesNotExist()
        compose.onNodeWithText("Data Timbangan Produk").assertExists()
    }

    @Test fun izinBluetoothDitolakDimintaLaluKePengaturanAplikasi() {
        val scenario = bukaAplikasi(izinBluetooth = false)
        compose.onNodeWithText("Izin Diperlukan").assertExists()
        compose.onNodeWithText("Data Timbangan Produk").assertDoesNotExist()
        compose.onNodeWithText("Berikan Izin").performClick()
        // onActivity runs with the live activity on the main thread. Feeding the result to
        // onRequestPermissionsResult reaches the launcher's callback, which sets the Bluetooth
        // flags.
        scenario.onActivity { activity ->
            val permintaan = shadowOf(activity).lastRequestedPermission
            // The request must carry exactly daftarIzin, in its order.
            assertEquals(activity.daftarIzin.toList(), permintaan.requestedPermissions.toList())
            // Denied with no rationale left: a permanent denial.
            activity.onRequestPermissionsResult(
                permintaan.requestCode, permintaan.requestedPermissions,
                IntArray(permintaan.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            )
        }
        // The label has changed to Buka Pengaturan Aplikasi, which shows the dialog recomposed
        // after izinDitolakPermanen was set.
        compose.onNodeWithText("Buka Pengaturan Aplikasi").performClick()
        scenario.onActivity {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
    }

    /**
     * Opens storage settings, grants access, then resumes the activity: onResume's periksaIzin
     * must find the grant and drop the dialog.
     */
    @Test fun tanpaAksesFileKePengaturanPenyimpananLaluDiperiksaUlang() {
        val scenario = bukaAplikasi(izinStorage = false)
        compose.onNodeWithText("Buka Pengaturan Penyimpanan").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
            // The package: URI must name this app.
            assertEquals("package:${it.packageName}", intent.dataString)
        }
        aksesSemuaFile(true)
        // Stepping down to STARTED and back to RESUMED runs onResume again, as returning from the
        // settings page would.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Izin Diperlukan").assertDoesNotExist()
        compose.onNodeWithText("Data Timbangan Produk").assertExists()
    }
}
