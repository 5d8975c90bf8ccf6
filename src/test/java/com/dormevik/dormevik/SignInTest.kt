/*
 * Drives sign-in and what follows it against the shared stub server. The tests cover the login and
 * code screens, the agreement dialog's two buttons, the offline banner following connectivity
 * broadcasts, and debug and deeplink logs reaching the server. Each test reaches the app through
 * the DormeVik instance. Network answers arrive asynchronously, so each step is followed by
 * waitUntil, which idles the main looper until the expected screen, app state or server record
 * appears.
 */
package com.dormevik.dormevik

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Severity
import com.dormevik.dormevik.TestSupport.current
import com.dormevik.dormevik.TestSupport.server
import com.dormevik.dormevik.TestSupport.waitUntil
import com.dormevik.dormevik.Wallet.WalletFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A getter rather than a stored value, so each use asks DormeVik for its instance at that
     * moment.
     */
    private val app get() = DormeVik.getInstance()

    @Test
    fun signInThroughTheLoginScreenShowsTheWallet() {
        // Each call gives a different number, so the code and token the server holds for it belong
        // to this test alone.
        val phone = TestSupport.newPhoneNumber()
        val activity = TestSupport.startWallet().get()
        // The current fragment here is the login form; the !! fails the test at once if no
        // fragment is showing.
        val form = current(activity)!!.requireView()
        form.findViewById<EditText>(R.id.editTextPhone).setText(phone)
        form.findViewById<View>(R.id.login_next).performClick()
        // The code field exists only once the next screen has replaced the form, so the test waits
        // for it before typing.
        waitUntil { current(activity)?.view?.findViewById<View>(R.id.otp) != null }
        val verify = current(activity)!!.requireView()
        // The code typed is the last one the stub server issued for this number.
        verify.findViewById<EditText>(R.id.otp).setText(server.getLastCode(phone))
        verify.findViewById<View>(R.id.otp_sign_in_button).performClick()
        // The wallet replaces the code screen only after verification succeeds, so waiting for it
        // also waits for the server's answer.
        waitUntil { current(activity) is WalletFragment }
        val account = app.accountStore.account.get()
        assertEquals(phone, account.phoneNumber)
        assertEquals(server.getUserToken(phone), account.userID.get().token)
        // Signing in also fills the agency store, which must answer lookups both by agency ID and
        // by GTFS id.
        assertTrue(app.agencyStore.getAgencyByID("ag-northline") != null)
        assertTrue(app.agencyStore.getAgencyByGtfsId("harborbus") != null)
    }

    @Test
    fun agreementDialogConfirmAcceptsTheAgreement() {
        // With acceptAgreement false the server's agreement stays pending in app.mAgreement, so
        // the wallet shows the updated terms dialog.
        val phone = TestSupport.signIn(acceptAgreement = false)
        TestSupport.startWallet()
        waitUntil { TestSupport.shownDialog("Updated terms") != null }
        TestSupport.shownDialog("Updated terms")!!.findViewById<View>(R.id.alert_announcement_ok).performClick()
        // Accepting clears mAgreement, so this wait also covers the server's answer, not just the
        // dialog closing.
        waitUntil { app.mAgreement == null }
        assertTrue(server.log.contains("agreement accepted by $phone"))
        // The accepted URLs are stored on the account.
        assertEquals("https://fareapp.example/terms", app.accountStore.account.get().acceptedTermsUrl)
        assertEquals("https://fareapp.example/privacy", app.accountStore.account.get().acceptedPrivacyUrl)
    }

    @Test
    fun agreementDialogCancelDeclinesTheAgreement() {
        val phone = TestSupport.signIn(acceptAgreement = false)
        TestSupport.startWallet()
        waitUntil { TestSupport.shownDialog("Updated terms") != null }
        TestSupport.shownDialog("Updated terms")!!.findViewById<View>(R.id.alert_announcement_cancel).performClick()
        // Declining is reported to the server, and the app then shows a second dialog asking for
        // acceptance.
        waitUntil { server.log.contains("agreement declined by $phone") }
        waitUntil { TestSupport.shownDialog("You need to accept the Privacy Policy") != null }
        // After a decline the agreement stays pending.
        assertTrue(app.mAgreement != null)
        // The account keeps its earlier terms URL rather than the updated one.
        assertEquals("https://www.fareapp.example/terms/legacy", app.accountStore.account.get().acceptedTermsUrl)
    }

    @Test
    fun offlineBannerFollowsTheConnection() {
        val activity = TestSupport.startWallet().get()
        val context = RuntimeEnvironment.getApplication()
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val banner = activity.findViewById<View>(R.id.wallet_wifi_alert)
        assertEquals(View.GONE, banner.visibility)
        // Saved so the connected state can be restored after the disconnected one.
        val online = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // A disconnected Wi-Fi network replaces the active one, and the CONNECTIVITY_ACTION
        // broadcast makes the app check again, so the banner must turn visible.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { banner.visibility == View.VISIBLE }
        // Restoring the saved network and broadcasting again must hide the banner.
        cm.setActiveNetworkInfo(online)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { banner.visibility == View.GONE }
    }

    @Test
    fun debugLogReachesTheServerWithAndWithoutAnAccount() {
        // Reading server starts the stub and sets dormevik.api_base_url before the first log is
        // sent.
        server
        // The nanoTime suffix keeps this message apart from records earlier tests left on the
        // shared server.
        val before = "before sign-in " + System.nanoTime()
        app.logDebug(Severity.WARNING, before)
        waitUntil { server.getRecords("debug_log").any { it["message"] == before && it["severity"] == "WARNING" } }
        val link = "https://fareapp.example/app?a=northline&n=" + System.nanoTime()
        // Deeplink records are matched by base_url alone.
        app.logDeeplink(link, "poster", null, null, null, null, true, null)
        waitUntil { server.getRecords("deeplink").any { it["base_url"] == link } }
        val phone = TestSupport.signIn()
        val after = "after sign-in " + System.nanoTime()
        app.logDebug(Severity.DEBUG, after)
        // Records sent after sign-in carry the rider's phone number.
        waitUntil { server.getRecords("debug_log").any { it["message"] == after && it["user_phone_number"] == phone } }
    }
}
