/*
 * Shared launch helpers for the Robolectric tests. bukaAplikasi reinstalls the keystore provider,
 * resets the ViewModel factory, optionally writes the authenticated flag, then grants or denies
 * the three runtime permissions and sets all-files access. All of this happens before MainActivity
 * starts, because the activity reads it at creation and resume.
 */
package com.elletra.datatimbanganproduk

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * A getter, so each read returns the Application of the test now running.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Starts MainActivity as Android launches it. With [terautentikasi] the test itself stores the
 * "already authenticated" state in AuthManager's encrypted preferences: the passcode stays unknown.
 */
fun bukaAplikasi(
    terautentikasi: Boolean = true,
    izinBluetooth: Boolean = true,
    izinStorage: Boolean = true
): ActivityScenario<MainActivity> {
    // Runs first because MasterKey below needs a provider named AndroidKeyStore; it also empties
    // keys left over from an earlier test.
    FakeAndroidKeyStore.install()
    // The default ViewModel factory keeps the first Application it sees in a static. Android has
    // one Application a process, but each test has its own: forget the last test's.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    if (terautentikasi) {
        // File name, key scheme and both encryption schemes must match AuthManager's, or the
        // activity would not find the flag.
        val kunci = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            app, "wings_secure_auth", kunci,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).edit().putBoolean("terautentikasi", true).commit()
    }
    // The same three permissions, in the same order, as MainActivity.daftarIzin; if one list
    // changes, the other must change too.
    val izin = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    if (izinBluetooth) shadowOf(app).grantPermissions(*izin) else shadowOf(app).denyPermissions(*izin)
    aksesSemuaFile(izinStorage)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** All-files access, which Android keeps as an app op on the first external storage dir. */
fun aksesSemuaFile(diberikan: Boolean) {
    ShadowEnvironment.addExternalDir("sdcard")
    // MODE_ALLOWED makes isExternalStorageManager report true and MODE_ERRORED false, which is
    // what periksaIzin reads.
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (diberikan) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )
}
