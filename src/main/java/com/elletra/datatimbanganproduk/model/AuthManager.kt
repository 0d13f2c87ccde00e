package com.elletra.datatimbanganproduk.model

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

class AuthManager(private val context: Context) {

    companion object {
        private const val NAMA_FILE            = "wings_secure_auth"
        private const val KUNCI_TERAUTENTIKASI = "terautentikasi"
        // Hash SHA-256 dari kata sandi yang diterima
        private const val HASH_KATA_SANDI =
            "fb88bfd2a9187f21ec24252ff4f0a56ef889df4fe8e3b1596dcee72a7ca9923f"
    }

    private val prefs: SharedPreferences by lazy { buatPrefsAman() }

    private fun buatPrefsAman(): SharedPreferences {
        val kunciUtama = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return try {
            EncryptedSharedPreferences.create(
                context, NAMA_FILE, kunciUtama,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // File tidak bisa dibuka: hapus file lama, lalu buat ulang
            context.deleteSharedPreferences(NAMA_FILE)
            EncryptedSharedPreferences.create(
                context, NAMA_FILE, kunciUtama,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    fun sudahTerautentikasi(): Boolean = try {
        prefs.getBoolean(KUNCI_TERAUTENTIKASI, false)
    } catch (e: Exception) { false }

    fun autentikasi(masukan: String): Boolean {
        if (hashSHA256(masukan) == HASH_KATA_SANDI) {
            prefs.edit().putBoolean(KUNCI_TERAUTENTIKASI, true).apply()
            return true
        }
        return false
    }

    private fun hashSHA256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
