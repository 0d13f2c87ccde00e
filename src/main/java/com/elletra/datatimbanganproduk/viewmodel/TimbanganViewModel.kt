package com.elletra.datatimbanganproduk.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elletra.datatimbanganproduk.model.BleRepository
import com.elletra.datatimbanganproduk.model.CsvRepository
import com.elletra.datatimbanganproduk.model.DataTimbangan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel utama aplikasi timbangan.
 * Menghubungkan BleRepository (data BLE) dengan CsvRepository (penyimpanan CSV),
 * lalu menyediakan StateFlow untuk di-observe oleh View.
 *
 * Menerima [Application] sebagai parameter -- bukan Context Activity -- agar tidak
 * ada risiko memory leak saat Activity di-recreate (misal karena rotasi layar).
 * [AndroidViewModel] adalah subclass ViewModel yang sudah menyertakan Application
 * di dalamnya, bisa dipanggil via getApplication().
 *
 * parseBeratGram() + BERAT_MINIMUM_GRAM -- data di bawah batas minimum
 * langsung di-reset di sini tanpa masuk ke daftar maupun CSV.
 */
class TimbanganViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        // Berat di bawah angka ini (dalam gram) diabaikan.
        private const val BERAT_MINIMUM_GRAM = 3.0
    }

    // Repository CSV untuk membaca/menyimpan data.
    private val csvRepo = CsvRepository(application)

    // Repository BLE untuk menerima data timbangan.
    val bleRepo = BleRepository(application)

    // Backing field MutableStateFlow -- private agar hanya ViewModel yang bisa mengubah nilainya.
    private val _listData = MutableStateFlow<List<DataTimbangan>>(emptyList())

    // Versi publik read-only dari _listData -- tidak bisa di-cast kembali ke Mutable oleh View.
    val listData: StateFlow<List<DataTimbangan>> = _listData.asStateFlow()

    // Menyimpan pesan error (misal: "gagal menyimpan").
    // null = tidak ada error.
    private val _pesanError = MutableStateFlow<String?>(null)
    val pesanError: StateFlow<String?> = _pesanError.asStateFlow()

    // Jumlah data saat ini, disimpan sebagai StateFlow agar update otomatis
    // setiap kali data ditambahkan ke _listData, tanpa perlu hitung ulang di View.
    /**
     * Stays 0 if loading the CSV fails.
     */
    private val _jumlahData = MutableStateFlow(0)
    val jumlahData: StateFlow<Int> = _jumlahData.asStateFlow()

    // Counter event data baru, naik setiap kali ada data baru yang berhasil disimpan.
    // View dapat bereaksi terhadap perubahan nilai ini (bukan nilainya sendiri).
    private val _newDataEvent = MutableStateFlow(0)
    val newDataEvent: StateFlow<Int> = _newDataEvent.asStateFlow()

    // init otomatis membaca CSV dan mulai memantau BLE begitu ViewModel pertama kali dibuat.
    init {
        // CSV rows are loaded synchronously before BLE collection starts, so each new reading is
        // appended after the loaded rows.
        muatDataCsv()
        pantauDataBle()
        pantauErrorBle()
    }

    // Fungsi lifecycle bawaan ViewModel yang dipanggil tepat sebelum ViewModel ini dihancurkan.
    override fun onCleared() {
        super.onCleared()
        // Melepaskan resource BLE setelah ViewModel tidak dipakai lagi.
        bleRepo.destroy()
    }

    /**
     * Mengubah teks berat ("125,50 g", "52.3g", dll.) jadi angka gram
     * murni untuk perbandingan matematika, mis. > 3.0.
     * Mengembalikan Double? -- null kalau teksnya sama sekali tidak bisa dibaca sebagai
     * angka, supaya pemanggil tahu bedanya "berat terbaca" vs "teks rusak/tidak terduga".
     */
    private fun parseBeratGram(berat: String): Double? {
        // The comma is replaced before filtering so "125,50 g" becomes 125.50 rather than 12550.
        val berstandarTitik = berat.replace(",", ".")
        // Keeps digits, dots and minus signs. "1.234,5 g" becomes "1.234.5", which does not parse,
        // so null is returned.
        val beratBersih = berstandarTitik.filter { it.isDigit() || it == '.' || it == '-' }
        return beratBersih.toDoubleOrNull()
    }

    // Fungsi private hanya dipanggil otomatis saat init.
    // Menggunakan onSuccess() dan onFailure() dari Result untuk handle
    // kondisi sukses atau gagal tanpa if/else bersarang.
    private fun muatDataCsv() {
        val hasil = csvRepo.bacaData()
        hasil.onSuccess { data ->
            _listData.value = data
            _jumlahData.value = data.size
        }.onFailure { error ->
            _pesanError.value = error.message ?: "Gagal memuat CSV."
        }
    }

    // Otomatis memantau BLE sejak ViewModel dibuat -- tidak perlu dipanggil dari luar.
    private fun pantauDataBle() {
        viewModelScope.launch {
            bleRepo.dataDiterima.collect { data ->
                if (data != null) {
                    // Cek berat dulu sebelum disimpan -- kalau di bawah batas minimum,
                    // abaikan data ini sepenuhnya (tidak masuk daftar maupun CSV), tapi tetap
                    // panggil resetData().
                    val beratNumerik = parseBeratGram(data)
                    // Only a readable weight below the minimum is dropped. A null parse result is
                    // not filtered, so unreadable text is still saved. For example, "2,75 g"
                    // parses to 2.75, which is below 3.0 and dropped, and "-1 g" is dropped too.
                    if (beratNumerik != null && beratNumerik < BERAT_MINIMUM_GRAM) {
                        // Dropped readings are cleared just like saved ones, so both paths leave
                        // the BLE data reset.
                        bleRepo.resetData()
                        return@collect
                    }

                    // Setiap kali ada data BLE baru, langsung simpan ke CSV secara otomatis.
                    val tersimpan = csvRepo.simpanData(data)
                    // On failure the list, count and event stay unchanged. The reading is still
                    // reset below, so it is not retried.
                    if (tersimpan != null) {
                        // A new list is built because StateFlow only emits a value that is not
                        // equal to the current one. Mutating the same list in place would not
                        // notify observers.
                        val daftarBaru = _listData.value.toMutableList()
                        daftarBaru.add(tersimpan)
                        _listData.value = daftarBaru
                        _jumlahData.value = daftarBaru.size
                        // Naikkan counter event -- cukup nilai berubah (+1), isinya tidak perlu dipakai.
                        _newDataEvent.value += 1
                    } else {
                        _pesanError.value = "Gagal menyimpan data ke CSV."
                    }
                    // Reset data BLE setelah diproses.
                    bleRepo.resetData()
                }
            }
        }
    }

    // Mengamati error BLE dan menjadikannya pesan error yang ditampilkan di View.
    private fun pantauErrorBle() {
        viewModelScope.launch {
            bleRepo.errorBle.collect { error ->
                if (error != null) {
                    _pesanError.value = error
                    // The message now lives in _pesanError until tutupError() clears it.
                    bleRepo.resetError()
                }
            }
        }
    }

    // Dipanggil View setelah pesan error sudah ditampilkan, agar pesan tidak muncul berulang.
    fun tutupError() {
        // CSV and BLE errors share this one flow, so this clears whichever was last.
        _pesanError.value = null
    }
}
