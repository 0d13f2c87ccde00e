/*
 * Keeps weight readings in one CSV file per day and reads them back as DataTimbangan rows.
 * getFileHariIni builds the file name from the Jakarta date shifted back six hours, in the folder
 * that getDir picks. bacaData and simpanData both use that file, so they write and read the same
 * file until 06:00 rolls the date forward. simpanData appends numbered rows, and bacaData joins
 * their columns into display strings. Read errors come back as Result.failure and write errors as
 * null.
 */
package com.elletra.datatimbanganproduk.model

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CsvRepository(private val context: Context) {

    private val folderName = "DataTimbanganProduk"
    /**
     * Both the file-name date and the row timestamps use this zone, whatever zone the device is
     * set to.
     */
    private val wib = TimeZone.getTimeZone("Asia/Jakarta")

    private val fileDateFormat = SimpleDateFormat("ddMMyyyy", Locale.getDefault()).apply { timeZone = wib }
    private val csvDateFormat = SimpleDateFormat("M/d/yyyy", Locale.getDefault()).apply { timeZone = wib }
    private val csvTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = wib }

    /**
     * Tries public Documents first, then the app-specific external folder, then internal filesDir,
     * which gets no subfolder.
     */
    private fun getDir(): File {
        // Coba simpan ke public Documents dulu
        try {
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val dir = File(root, folderName)
            if (!dir.exists()) dir.mkdirs()
            // mkdirs can fail without throwing, so the folder is returned only if it exists and is
            // writable.
            if (dir.exists() && dir.canWrite()) return dir
        } catch (_: Exception) {}

        // Fallback ke app-specific storage, lalu ke internal storage
        val dir = context.getExternalFilesDir(folderName)
        if (dir != null && !dir.exists()) dir.mkdirs()
        return dir ?: context.filesDir
    }

    /**
     * For example, 03:30 on 5 March minus six hours is 21:30 on 4 March, so the file is
     * DataTimbanganProduk-04032025.csv.
     */
    fun getFileHariIni(): File {
        val now = Calendar.getInstance(wib)
        // Logika shift: data dianggap milik hari sebelumnya sebelum jam 06:00 pagi
        now.add(Calendar.HOUR_OF_DAY, -6)
        val dateString = fileDateFormat.format(now.time)
        return File(getDir(), "$folderName-$dateString.csv")
    }

    // Return Result agar error CSV bisa dihandle pemanggil
    fun bacaData(): Result<List<DataTimbangan>> {
        val file = getFileHariIni()
        // A missing file is created empty and gives an empty list.
        if (!file.exists()) {
            file.createNewFile()
            return Result.success(emptyList())
        }

        val listData = mutableListOf<DataTimbangan>()
        try {
            file.readLines().forEach { line ->
                if (line.isNotBlank()) {
                    // A plain split with no quoting, so a field that contains a comma shifts the
                    // columns.
                    val cols = line.split(",")
                    // Harapan format: 1. No, 2. Tanggal, 3. Jam, 4. Entity, 5. Berat, 6. Satuan
                    if (cols.size >= 6) {
                        // The row "1,3/5/2025,08:15:00,ST,12.5,g" gives "3/5/2025 08:15:00" and
                        // "12.5 g"; No and Entity are not used.
                        val waktu = "${cols[1].trim()} ${cols[2].trim()}" // Gabung Tgl & Jam
                        val berat = "${cols[4].trim()} ${cols[5].trim()}" // Gabung Angka & Satuan
                        listData.add(DataTimbangan(waktu, berat))
                    } else {
                        throw Exception("Format CSV tidak valid. Harap perbaiki atau hapus file.")
                    }
                }
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return Result.success(listData)
    }

    fun simpanData(berat: String): DataTimbangan? {
        val file = getFileHariIni()
        // Row timestamps use the unshifted time, so a reading at 03:30 on 5 March shows 3/5/2025
        // but goes into the 04032025 file.
        val now = Date()
        val tanggal = csvDateFormat.format(now)
        val jam = csvTimeFormat.format(now)

        // Bersihkan data berat: ganti koma dengan titik, sisakan hanya angka, titik dan minus
        val beratAngka = berat.replace(",", ".").filter { it.isDigit() || it == '.' || it == '-' }
        val satuan = "g"

        val entity = "ST"
        val waktuDisplay = "$tanggal $jam"

        // For example, input "12,5 g" becomes "12.5", giving "12.5 g". Input with no digits still
        // writes a row with an empty weight.
        val data = DataTimbangan(waktu = waktuDisplay, berat = "$beratAngka $satuan")

        // The row number is the count of non-blank lines plus one, so removing lines by hand can
        // repeat numbers.
        return try {
            val isNewFile = !file.exists()
            if (isNewFile) file.createNewFile()

            // Tambahkan nomor baris: Hitung baris yang tidak kosong sekarang + 1
            val nomorBaris = file.readLines().count { it.isNotBlank() } + 1

            // Format: No,Tgl,Jam,Entity,Berat,Satuan
            FileWriter(file, true).use { writer ->
                writer.append("$nomorBaris,$tanggal,$jam,$entity,$beratAngka,$satuan\n")
                writer.flush()
            }
            data
        } catch (_: Exception) {
            // Any failure while creating, reading or appending returns null.
            null
        }
    }
}
