/*
 * Keeps the typed text and the error flag as remembered local state. Only the Masuk tap consults
 * onMasuk, and any edit clears the error until the next tap.
 */
package com.elletra.datatimbanganproduk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Passcode entry. [onMasuk] answers whether the entry was right; a wrong or empty one keeps
 * this screen and shows the message.
 */
@Composable
fun LockScreen(onMasuk: (String) -> Boolean) {
    // Held with remember, so the text lasts across recompositions but starts empty again if the
    // activity is recreated.
    var masukan by remember { mutableStateOf("") }
    var salah by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Masukkan Kata Sandi", style = MaterialTheme.typography.titleLarge)
        // PasswordVisualTransformation masks only what is drawn; masukan still holds the plain
        // text passed to onMasuk.
        OutlinedTextField(
            value = masukan,
            onValueChange = { masukan = it; salah = false },
            label = { Text("Kata sandi") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        if (salah) Text("Kata sandi salah.", color = MaterialTheme.colorScheme.error)
        // salah is the negation of the answer: true hides the message and false shows it. An empty
        // entry is still passed on, and onMasuk alone decides.
        Button(onClick = { salah = !onMasuk(masukan) }) { Text("Masuk") }
    }
}
