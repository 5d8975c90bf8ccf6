/*
 * Checks that opening the wallet with no account shows the login screen; reading server first
 * starts the stub and points the app at it.
 */
package com.dormevik.dormevik

import com.dormevik.dormevik.Login.LoginFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNoAccountTheWalletShowsTheLoginScreen() {
        TestSupport.server
        val activity = TestSupport.startWallet().get()
        assertTrue(TestSupport.current(activity) is LoginFragment)
    }
}
