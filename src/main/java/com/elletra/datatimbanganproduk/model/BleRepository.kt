package com.elletra.datatimbanganproduk.model

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BleRepository(private val context: Context) {

    private val bluetoothManager = context
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter

    // ── State Bluetooth ───────────────────────────────────────────────────
    var tungguPindaiSaatAktif = false

    private val _devices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val devices: StateFlow<List<BluetoothDevice>> = _devices.asStateFlow()

    private val _sedangMemindai = MutableStateFlow(false)
    val sedangMemindai: StateFlow<Boolean> = _sedangMemindai.asStateFlow()

    private val _koneksiStatus = MutableStateFlow("Terputus")
    val koneksiStatus: StateFlow<String> = _koneksiStatus.asStateFlow()

    private val _namaPerangkat = MutableStateFlow<String?>(null)
    val namaPerangkat: StateFlow<String?> = _namaPerangkat.asStateFlow()

    private val _dataDiterima = MutableStateFlow<String?>(null)
    val dataDiterima: StateFlow<String?> = _dataDiterima.asStateFlow()

    private val _errorBle = MutableStateFlow<String?>(null)
    val errorBle: StateFlow<String?> = _errorBle.asStateFlow()

    // ── Internal ──────────────────────────────────────────────────────────
    private val handler          = Handler(Looper.getMainLooper())
    private var isScanning       = false
    private var bluetoothGatt: BluetoothGatt? = null
    private val batasPindai      = Runnable { hentikanPindai() }
    private var dihancurkan      = false
    private val knownAddresses   = mutableSetOf<String>()
    private val serviceUuid        = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
    private val characteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8")
    private val cccdUuid           = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val prefs = context.getSharedPreferences("BlePrefs", Context.MODE_PRIVATE)

    // ── BroadcastReceiver: pantau perubahan adapter Bluetooth ────────────
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            when (intent?.action) {

                // User nyalakan/matikan Bluetooth
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    when (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )) {
                        BluetoothAdapter.STATE_ON -> {
                            // Adapter siap — pindai jika diminta sebelumnya
                            if (tungguPindaiSaatAktif) {
                                tungguPindaiSaatAktif = false
                                handler.postDelayed({ mulaiPindai() }, 500)
                            }
                        }
                        BluetoothAdapter.STATE_OFF,
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            // Bluetooth mati → putuskan GATT dengan bersih
                            if (apakahTerhubung() || _koneksiStatus.value.contains("Menghubungkan") ||
                                _koneksiStatus.value.contains("Menunggu")) {
                                _koneksiStatus.value = "Terputus"
                                _namaPerangkat.value = null
                                bluetoothGatt?.close()
                                bluetoothGatt = null
                            }
                            if (isScanning) {
                                isScanning = false
                                _sedangMemindai.value = false
                            }
                            knownAddresses.clear()
                            _devices.value = emptyList()
                        }
                    }
                }

                // Auto-reconnect saat perangkat terakhir terhubung di tingkat ACL
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    val lastMac = prefs.getString("last_mac", null)
                    if (device != null && device.address == lastMac && bluetoothGatt == null) {
                        handler.postDelayed({
                            if (!dihancurkan && !apakahTerhubung()) {
                                _koneksiStatus.value = "Menghubungkan..."
                                bluetoothGatt = device.connectGatt(
                                    context, false, gattCallback,
                                    BluetoothDevice.TRANSPORT_LE
                                )
                            }
                        }, 1000)
                    }
                }

                // Perangkat terakhir terputus
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    val lastMac = prefs.getString("last_mac", null)
                    if (device != null && device.address == lastMac && apakahTerhubung()) {
                        _koneksiStatus.value = "Terputus"
                        _namaPerangkat.value = null
                        bluetoothGatt?.close()
                        bluetoothGatt = null
                    }
                }
            }
        }
    }

    private fun periksaKoneksiAwal() {
        if (bluetoothAdapter?.isEnabled != true) return
        val lastMac = prefs.getString("last_mac", null) ?: return

        try {
            val terhubung = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
            for (device in terhubung) {
                if (device.address == lastMac && bluetoothGatt == null) {
                    _koneksiStatus.value = "Menghubungkan..."
                    bluetoothGatt = device.connectGatt(
                        context, false, gattCallback, BluetoothDevice.TRANSPORT_LE
                    )
                    return
                }
            }
        } catch (_: Exception) {}

        try {
            val device = bluetoothAdapter.getRemoteDevice(lastMac)
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                _koneksiStatus.value = "Menunggu perangkat..."
                bluetoothGatt = device.connectGatt(
                    context, true, gattCallback, BluetoothDevice.TRANSPORT_LE
                )
            }
        } catch (_: Exception) {}
    }

    fun apakahBluetoothAktif(): Boolean = bluetoothAdapter?.isEnabled == true
    fun apakahTerhubung(): Boolean = _koneksiStatus.value == "Terhubung"

    @SuppressLint("MissingPermission")
    fun mulaiPindai() {
        if (bluetoothAdapter == null) {
            _errorBle.value = "Perangkat ini tidak mendukung Bluetooth."
            return
        }
        if (!bluetoothAdapter.isEnabled) return
        if (isScanning) return

        knownAddresses.clear()
        val perangkatList = mutableListOf<BluetoothDevice>()

        try {
            bluetoothAdapter.bondedDevices?.forEach { device ->
                if (knownAddresses.add(device.address)) perangkatList.add(device)
            }
        } catch (_: Exception) {}

        _devices.value = perangkatList

        val scanner = bluetoothAdapter.bluetoothLeScanner
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanner?.startScan(null, settings, scanCallback)
        isScanning = true
        _sedangMemindai.value = true

        handler.removeCallbacks(batasPindai)
        handler.postDelayed(batasPindai, 15_000)
    }

    @SuppressLint("MissingPermission")
    fun hentikanPindai() {
        if (!isScanning) return
        if (bluetoothAdapter?.isEnabled != true) return
        bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        isScanning = false
        _sedangMemindai.value = false
    }

    @SuppressLint("MissingPermission")
    fun hubungkan(device: BluetoothDevice) {
        hentikanPindai()
        handler.removeCallbacks(timeoutKoneksi)
        val oldGatt = bluetoothGatt
        bluetoothGatt = null
        oldGatt?.close()
        _koneksiStatus.value = "Menghubungkan..."
        handler.postDelayed({
            if (!dihancurkan && _koneksiStatus.value == "Menghubungkan...") {
                handler.postDelayed(timeoutKoneksi, 10_000)
                bluetoothGatt = device.connectGatt(
                    context, false, gattCallback, BluetoothDevice.TRANSPORT_LE
                )
            }
        }, 500)
    }

    @SuppressLint("MissingPermission")
    fun putuskan() {
        handler.removeCallbacks(timeoutKoneksi)
        _koneksiStatus.value = "Terputus"
        _namaPerangkat.value = null
        val oldGatt = bluetoothGatt
        bluetoothGatt = null
        oldGatt?.disconnect()
        handler.postDelayed({ oldGatt?.close() }, 300)
    }

    fun resetData()  { _dataDiterima.value = null }
    fun resetError() { _errorBle.value = null }

    @SuppressLint("MissingPermission")
    fun destroy() {
        dihancurkan = true
        try { context.unregisterReceiver(bluetoothReceiver) } catch (_: Exception) {}
        bluetoothGatt?.close()
    }

    // ── ScanCallback ──────────────────────────────────────────────────────
    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val addr   = device.address
            if (!knownAddresses.contains(addr)) {
                knownAddresses.add(addr)
                _devices.value = _devices.value.toMutableList().also { it.add(device) }
            }
        }
        override fun onScanFailed(errorCode: Int) {
            isScanning = false
            _sedangMemindai.value = false
            _errorBle.value = "Pemindaian gagal (kode: $errorCode)"
        }
    }

    // ── Timeout koneksi — tutup GATT jika masih menghubungkan ─────────────
    private val timeoutKoneksi: Runnable = Runnable {
        if (_koneksiStatus.value == "Menghubungkan..." ||
            _koneksiStatus.value == "Menunggu perangkat...") {
            _koneksiStatus.value = "Terputus"
            _errorBle.value = "Koneksi timeout. Pastikan perangkat dalam jangkauan."
            bluetoothGatt?.close()
            bluetoothGatt = null
        }
    }

    // ── GattCallback ──────────────────────────────────────────────────────
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.removeCallbacks(timeoutKoneksi)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    _koneksiStatus.value  = "Terhubung"
                    _namaPerangkat.value  = gatt.device.name ?: gatt.device.address
                    prefs.edit().putString("last_mac", gatt.device.address).apply()
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (gatt == bluetoothGatt) {
                        _koneksiStatus.value = "Terputus"
                        _namaPerangkat.value = null
                        bluetoothGatt?.close()
                        bluetoothGatt = null
                    } else {
                        gatt.close()
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _errorBle.value = "Gagal menemukan layanan (status: $status)"
                return
            }
            val service = gatt.getService(serviceUuid)
            if (service == null) {
                _errorBle.value = "Service UUID tidak ditemukan pada perangkat."
                return
            }
            val char = service.getCharacteristic(characteristicUuid)
            if (char == null) {
                _errorBle.value = "Characteristic UUID tidak ditemukan pada perangkat."
                return
            }
            gatt.setCharacteristicNotification(char, true)
            val desc = char.getDescriptor(cccdUuid)
            if (desc != null) {
                desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(desc)
            } else {
                _errorBle.value = "CCCD descriptor tidak ditemukan."
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == characteristicUuid) {
                val value = characteristic.getStringValue(0)
                if (!value.isNullOrBlank()) _dataDiterima.value = value
            }
        }
    }

    init {
        // Daftarkan BroadcastReceiver sekali saat repository dibuat
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        context.registerReceiver(bluetoothReceiver, filter)

        // Cek koneksi awal saat repository dibuat
        periksaKoneksiAwal()
    }
}
