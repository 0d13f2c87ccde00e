/*
 * Drives the app through Robolectric's Bluetooth shadows. Each test launches through bukaAplikasi,
 * opens the Bluetooth screen and then plays the scale's side by adding scan results, GATT services
 * and connection changes on the shadow device. The helpers build on each other: perangkat makes a
 * named device, pindai launches and starts a scan, and hubungkan taps a listed device and
 * completes its GATT connection. Time moves only when tunggu idles the main looper, so the
 * repository's delays and timeouts run on the test's clock.
 */
package com.elletra.datatimbanganproduk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elletra.datatimbanganproduk.model.CsvRepository
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder
import org.robolectric.shadows.BluetoothGattServiceBuilder

/** Plays the scale through Robolectric's Bluetooth shadows, from MainActivity behind the lock. */
@RunWith(RobolectricTestRunner::class)
class BluetoothScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Fetched on every use from the Application of the running test.
     */
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The notification test offers this service and characteristic. The failure test offers a
     * random service UUID instead and expects the not-found message.
     */
    private val timbangan = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
    private val berat = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8")

    /**
     * Every test starts with the adapter on; siarkanAdapter changes it later.
     */
    @Before fun aktifkanAdapter() = shadowOf(adapter).setEnabled(true)

    /**
     * idleFor advances the paused main looper by ms and runs every task due in that span;
     * tunggu(0) runs only what is already due.
     */
    private fun tunggu(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * getRemoteDevice gives a device for any valid address. The shadow name set here is what the
     * list and the status text show.
     */
    private fun perangkat(alamat: String, nama: String): BluetoothDevice =
        adapter.getRemoteDevice(alamat).also { shadowOf(it).setName(nama) }

    /** Opens the Bluetooth screen with [terikat] bonded and scans, so they are listed. */
    private fun pindai(vararg terikat: BluetoothDevice) {
        // Bonded devices are set before launch. The first test shows a bonded device is listed
        // even with no scan result for it.
        shadowOf(adapter).setBondedDevices(terikat.toSet())
        bukaAplikasi()
        compose.onNodeWithText("Bluetooth").performClick()
        compose.onNodeWithText("Pindai").performClick()
    }

    /** Taps the listed device; it answers, offering [layanan]. */
    private fun hubungkan(device: BluetoothDevice, vararg layanan: BluetoothGattService): BluetoothGatt {
        // Tapping by device.name relies on perangkat having set the shadow name.
        compose.onNodeWithText(device.name).performClick()
        // Idles 600 ms so the connection started by the tap has made its BluetoothGatt. last()
        // takes the newest one, since earlier taps in the same test leave older ones.
        tunggu(600)
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Services and notification permission are added before the connection change, so they are
        // already in place when services are discovered after connecting.
        for (l in layanan) {
            shadowOf(gatt).addDiscoverableService(l)
            l.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    /**
     * Builds a primary service holding the given characteristics. Called with none, as in the
     * failure test, it offers an empty service.
     */
    private fun layanan(uuid: UUID, vararg karakteristik: BluetoothGattCharacteristic) =
        BluetoothGattServiceBuilder.newBuilder().setUuid(uuid)
            .setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build()
            .also { s -> karakteristik.forEach { s.addCharacteristic(it) } }

    /**
     * Changes the shadow adapter state and also broadcasts ACTION_STATE_CHANGED with the matching
     * state, then idles 600 ms so the app's reaction to the broadcast has run.
     */
    private fun siarkanAdapter(aktif: Boolean) {
        shadowOf(adapter).setEnabled(aktif)
        app.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (aktif) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        )
        tunggu(600)
    }

    /**
     * Timbangan A comes only from the bonded set and Timbangan B only from the scan result.
     * Stopping the scan must bring back the Pindai button before the connect.
     */
    @Test fun pindaiMendaftarPerangkatLaluHubungkanDanPutuskan() {
        val terikat = perangkat("00:11:22:33:44:01", "Timbangan A")
        val ditemukan = perangkat("00:11:22:33:44:02", "Timbangan B")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(ditemukan, null, -50, 0))
        pindai(terikat)
        compose.onNodeWithText("Timbangan A").assertExists()
        compose.onNodeWithText("Hentikan Pindai").performClick()
        compose.onNodeWithText("Pindai").assertExists()
        hubungkan(ditemukan)
        compose.onNodeWithText("Status: Terhubung (Timbangan B)").assertExists()
        compose.onNodeWithText("Putuskan").performClick()
        compose.onNodeWithText("Status: Terputus").assertExists()
    }

    @Test fun notifikasiBeratMasukKeCsvDanTabelKecualiDiBawah3Gram() {
        val karakteristik = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(berat)
            .setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY).build()
        // The descriptor that notifications are switched on through; the assertion after
        // connecting checks that ENABLE_NOTIFICATION_VALUE was written into it.
        val cccd = BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE
        )
        karakteristik.addDescriptor(cccd)
        val device = perangkat("00:11:22:33:44:03", "Timbangan C")
        pindai(device)
        val gatt = hubungkan(device, layanan(timbangan, karakteristik))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.value)

        // Both readings use a comma as decimal mark. 125,50 is stored as 125.50, while 2,75 leaves
        // no row, so exactly one line is expected.
        for (teks in listOf("125,50 g", "2,75 g")) {
            karakteristik.value = teks.toByteArray()
            // Calls the app's own GATT callback, as the Bluetooth stack would on a notification;
            // tunggu(0) then runs anything it posted to the main looper.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, karakteristik, karakteristik.value)
            tunggu(0)
        }
        val baris = CsvRepository(app).getFileHariIni().readLines()
        assertEquals(1, baris.size)
        // The row starts with its number 1 and ends with ST, the weight with a dot and the unit g.
        // The date and time in between are not pinned.
        assertTrue(baris[0], baris[0].startsWith("1,") && baris[0].endsWith(",ST,125.50,g"))
        // Back on the table, the reading shows joined with its unit and the count is 1, so the
        // save also reached the ViewModel.
        compose.onNodeWithText("Kembali").performClick()
        compose.onNodeWithText("125.50 g").assertExists()
        compose.onNodeWithText("Jumlah data: 1").assertExists()
    }

    /**
     * Checks three failures in one run: a scan failure code shown in the message, a service with
     * an unknown UUID reported after connecting, and a connect with no answer timing out within 10
     * s of test time.
     */
    @Test fun pindaiGagalLayananHilangDanKoneksiTanpaJawabanMenampilkanPesan() {
        val device = perangkat("00:11:22:33:44:04", "Timbangan D")
        pindai(device)
        // single() fails the test unless exactly one scan callback is registered. Code 2 must
        // appear unchanged in the message.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(2)
        compose.onNodeWithText("Pemindaian gagal (kode: 2)").assertExists()
        compose.onNodeWithText("Tutup").performClick()
        compose.onNodeWithText("Pindai").assertExists()

        hubungkan(device, layanan(UUID.randomUUID()))
        compose.onNodeWithText("Service UUID tidak ditemukan pada perangkat.").assertExists()
        compose.onNodeWithText("Tutup").performClick()

        // This second tap gets no simulated connection change, so the status stays connecting
        // until the repository's timeout.
        compose.onNodeWithText("Timbangan D").performClick()
        tunggu(600)
        // substring = true lets the status carry more text after the connecting wording.
        compose.onNodeWithText("Status: Menghubungkan...", substring = true).assertExists()
        tunggu(10_000)
        compose.onNodeWithText("Koneksi timeout. Pastikan perangkat dalam jangkauan.").assertExists()
        compose.onNodeWithText("Status: Terputus", substring = true).assertExists()
    }

    /**
     * A saved last_mac for a bonded device makes the status read waiting before any connection.
     * Turning the adapter off clears the status and the list. The Aktifkan Bluetooth tap sets
     * tungguPindaiSaatAktif, so turning the adapter back on resumes scanning with no further tap.
     */
    @Test fun perangkatTerakhirDitungguDanAdapterMatiLaluHidupKembali() {
        val device = perangkat("00:11:22:33:44:05", "Timbangan E")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // The test expects the repository to read its last device from this file and key, so the
        // value is written before launch.
        app.getSharedPreferences("BlePrefs", Context.MODE_PRIVATE).edit().putString("last_mac", device.address).commit()
        pindai(device)
        compose.onNodeWithText("Status: Menunggu perangkat...").assertExists()
        compose.onNodeWithText("Timbangan E").assertExists()

        siarkanAdapter(false)
        compose.onNodeWithText("Status: Terputus").assertExists()
        compose.onNodeWithText("Timbangan E").assertDoesNotExist()
        compose.onNodeWithText("Aktifkan Bluetooth").performClick()
        // The shadow records the started activity instead of showing the system prompt;
        // nextStartedActivity takes it from that record.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)

        siarkanAdapter(true)
        compose.onNodeWithText("Hentikan Pindai").assertExists()
        compose.onNodeWithText("Timbangan E").assertExists()
    }

    /**
     * ACL broadcasts for the saved device drive the reconnect with no tap. Connected must lead to
     * connecting within 1.1 s of test time, and disconnected sets the status back to disconnected.
     */
    @Test fun aclPerangkatTerakhirMenyambungUlangDanMemutus() {
        val device = perangkat("00:11:22:33:44:06", "Timbangan F")
        app.getSharedPreferences("BlePrefs", Context.MODE_PRIVATE).edit().putString("last_mac", device.address).commit()
        bukaAplikasi()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        tunggu(1_100)
        compose.onNodeWithText("Status: Menghubungkan...").assertExists()
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        compose.onNodeWithText("Status: Terhubung (Timbangan F)").assertExists()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        tunggu(0)
        compose.onNodeWithText("Status: Terputus").assertExists()
    }
}
