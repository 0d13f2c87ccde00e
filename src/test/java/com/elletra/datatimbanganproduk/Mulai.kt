/*
 * Launches MainActivity after installing only the keystore provider. It prepares no login,
 * permissions or all-files access itself, then prints the Compose semantics tree of whatever
 * appears.
 */
package com.elletra.datatimbanganproduk

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): launches MainActivity under Robolectric, which stands in for Android, and
 * prints what the screen shows. Not a test: surefire runs it only when named with -Dtest=Mulai.
 */
@RunWith(RobolectricTestRunner::class)
class Mulai {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun mulai() {
        FakeAndroidKeyStore.install()
        ActivityScenario.launch(MainActivity::class.java)
        println(compose.onRoot().printToString())
    }
}
