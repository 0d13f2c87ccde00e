/*
 * Keeps authentication and permission state as Compose state, so any content that reads a flag
 * redraws when that flag is written. onCreate reads the saved login once before drawing. onResume
 * re-checks both grants, but only for an authenticated user. The permission launcher updates only
 * the two Bluetooth flags from the request result. The two settings helpers open the system pages
 * where all-files access is granted or a permanent denial is undone, and the next onResume picks
 * up what changed there.
 */
package com.elletra.datatimbanganproduk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelLazy
import com.elletra.datatimbanganproduk.model.AuthManager
import com.elletra.datatimbanganproduk.ui.theme.TimbanganTheme
import com.elletra.datatimbanganproduk.viewmodel.TimbanganViewModel

/**
 * Holds the state that MainActivityOnCreateContent reads. Every composable lambda in this file
 * captures the activity, so the compiler emits no ComposableSingletons$MainActivityKt here to
 * clash with the one written in ComposableSingletons.kt.
 */
class MainActivity : ComponentActivity() {

    /**
     * ViewModelLazy creates the ViewModel on the first read of this property, from the store,
     * factory and extras that the three getters supply.
     */
    val viewModel: TimbanganViewModel by ViewModelLazy(
        TimbanganViewModel::class,
        ViewModelStoreGetter(this),
        DefaultViewModelProviderFactoryGetter(this),
        CreationExtrasGetter(null, this)
    )

    val authManager = AuthManager(this)

    /**
     * Each flag is mutableStateOf, so writing it from a callback or from onResume recomposes every
     * reader.
     */
    var terautentikasi by mutableStateOf(false)
    var tampilkanModalIzin by mutableStateOf(false)
    var izinDiberikan by mutableStateOf(false)
    var izinStorageDiberikan by mutableStateOf(false)
    var izinDitolakPermanen by mutableStateOf(false)
    var tampilkanBluetooth by mutableStateOf(false)

    val daftarIzin = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Registered in a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. The callback leaves izinStorageDiberikan and
     * tampilkanModalIzin untouched; only periksaIzin recomputes them.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { hasil ->
        izinDiberikan = daftarIzin.all { hasil[it] == true }
        // Denied with no rationale left: only the app settings page can grant it now.
        izinDitolakPermanen = daftarIzin.any {
            hasil[it] == false && !shouldShowRequestPermissionRationale(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent, so the first frame already knows whether the lock is needed.
        terautentikasi = authManager.sudahTerautentikasi()
        setContent { TimbanganTheme { MainActivityOnCreateContent(this)() } }
    }

    // Back from the settings pages: check again what was granted there.
    override fun onResume() {
        super.onResume()
        // An unauthenticated user gets no check here, so tampilkanModalIzin stays false for them.
        if (terautentikasi) periksaIzin()
    }

    fun periksaIzin() {
        izinDiberikan = daftarIzin.all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        // isExternalStorageManager reports the all-files access app op, which is granted on a
        // settings page rather than by a runtime request.
        izinStorageDiberikan = Environment.isExternalStorageManager()
        tampilkanModalIzin = !izinDiberikan || !izinStorageDiberikan
    }

    /**
     * The package: URI opens this app's own all-files access page instead of the list of all apps.
     */
    fun bukaSettingStorage() = startActivity(
        Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:$packageName")
        )
    )

    fun bukaSettingAplikasi() = startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
    )
}
