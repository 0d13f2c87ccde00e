/*
 * One reading as display strings: joined date and time, and weight with unit.
 */
package com.elletra.datatimbanganproduk.model

data class DataTimbangan(
    val waktu: String,
    val berat: String
)
