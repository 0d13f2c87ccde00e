/*
 * Writes today's CSV straight through CsvRepository before launch. It then checks what the table
 * and count show, how a short row is reported, and how simpanData numbers a new row.
 */
package com.elletra.datatimbanganproduk

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elletra.datatimbanganproduk.model.CsvRepository
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabelScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun fileHariIniTampilDiTabel() {
        // Each row has six fields: number, date, time, ST, weight and unit. The table joins date
        // with time and weight with unit.
        CsvRepository(app).getFileHariIni().writeText(
            "1,12/16/2026,07:00:01,ST,125.50,g\n2,12/16/2026,07:05:09,ST,98.25,g\n"
        )
        bukaAplikasi()
        compose.onNodeWithText("Jumlah data: 2").assertExists()
        compose.onNodeWithText("12/16/2026 07:00:01").assertExists()
        compose.onNodeWithText("125.50 g").assertExists()
        compose.onNodeWithText("12/16/2026 07:05:09").assertExists()
        compose.onNodeWithText("98.25 g").assertExists()
    }

    @Test fun barisPendekMenampilkanErrorYangBisaDitutup() {
        // The second row has only two fields. The whole file is then rejected, so the table shows
        // no rows rather than the valid first one.
        CsvRepository(app).getFileHariIni().writeText("1,12/16/2026,07:00:01,ST,125.50,g\n2,12/16/2026\n")
        bukaAplikasi()
        compose.onNodeWithText("Format CSV tidak valid. Harap perbaiki atau hapus file.").assertExists()
        compose.onNodeWithText("Belum ada data.").assertExists()
        compose.onNodeWithText("Tutup").performClick()
        compose.onNodeWithText("Format CSV tidak valid", substring = true).assertDoesNotExist()
    }

    @Test fun barisKosongTidakDihitungSaatMenyimpan() {
        val repo = CsvRepository(app)
        // Two data rows with blank lines between and after them. The new row must be numbered 3,
        // so blank lines are not counted, and 12,5 is stored as 12.5.
        repo.getFileHariIni().writeText("1,12/16/2026,07:00:01,ST,10,g\n\n2,12/16/2026,07:01:00,ST,11,g\n\n")
        repo.simpanData("12,5 g")
        val baris = repo.getFileHariIni().readLines().last()
        assertTrue(baris, Regex("""3,\d{1,2}/\d{1,2}/\d{4},\d\d:\d\d:\d\d,ST,12\.5,g""").matches(baris))
    }
}
