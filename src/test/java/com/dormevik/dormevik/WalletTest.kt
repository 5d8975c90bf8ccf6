/*
 * Checks the wallet list and pass activation against the stub server. Passes are created through
 * the app's own calls, redeeming codes or buying fares, before or after WalletActivity starts.
 * Rows are read by having the list's adapter draw each one and collecting its visible texts, so
 * assertions match what the rider sees. The tests cover row order, refreshing from the toolbar and
 * from an offline swipe, confirming activation, an activation refused as out of sync, and an
 * announcement shown once.
 */
package com.dormevik.dormevik

import android.net.ConnectivityManager
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dormevik.dormevik.DormeVikServer.APIResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.ActivatePassResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassStatus
import com.dormevik.dormevik.TestSupport.callback
import com.dormevik.dormevik.TestSupport.server
import com.dormevik.dormevik.TestSupport.shownDialog
import com.dormevik.dormevik.TestSupport.texts
import com.dormevik.dormevik.TestSupport.waitUntil
import com.dormevik.dormevik.ValidationTracking.ValidationFragment
import com.dormevik.dormevik.Wallet.WalletFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val app get() = DormeVik.getInstance()

    private fun redeem(code: String) {
        var done = false
        // Waits for the server's answer, so the redeemed pass exists on the server before the test
        // goes on.
        app.redeemLink(code, callback<APIResponse> { done = true })
        waitUntil { done }
    }

    private fun list(activity: WalletActivity): ListView =
        (TestSupport.current(activity) as WalletFragment).requireView().findViewById(R.id.list_wallet)

    /** The texts of each wallet row, as the list's adapter draws them. */
    private fun rows(activity: WalletActivity): List<String> {
        val list = list(activity)
        // Each row is drawn fresh with no view to reuse, and its texts are joined with " | ".
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)).joinToString(" | ") }
    }

    private fun tapRow(activity: WalletActivity, text: String) {
        val position = rows(activity).indexOfFirst { text in it }
        // Clicks the first row whose drawn text contains the given text, through the list's own
        // item-click path.
        list(activity).performItemClick(null, position, position.toLong())
        waitUntil { true }
    }

    @Test
    fun signedInRiderSeesActivePassesFirstThenGroupedInactiveOnes() {
        val phone = TestSupport.signIn()
        redeem("HARBORDAY")
        TestSupport.buy("ag-northline", "nl-ten", "card")
        // Picks the group whose sample inactive pass belongs to harborbus and takes that pass.
        val harbor = app.passStore.passStateSnapshot.inactive.first { it.someInactivePass!!.agencyId == "harborbus" }.someInactivePass!!
        var activated = false
        // The server's current passes state is passed along, so the activation matches the server.
        app.activatePass(harbor, UUID.randomUUID(), server.getPassesState(phone), callback<ActivatePassResponse> { activated = true })
        waitUntil { activated }
        val activity = TestSupport.startWallet().get()
        // The wallet is started only after both passes exist, so it loads them together.
        waitUntil { rows(activity).size == 4 }
        val rows = rows(activity)
        // Only positions 1 and 3 are checked: the activated day pass is drawn before the 10-ride
        // book, which still shows 10 passes left.
        assertTrue(rows[1], "Adult Zone 1 day pass" in rows[1])
        assertTrue(rows[3], "10-ride book" in rows[3] && "10 passes left" in rows[3])
    }

    @Test
    fun refreshRedrawsTheListFromTheServerAndStopsAtOnceOffline() {
        TestSupport.signIn()
        val activity = TestSupport.startWallet().get()
        // One row once the wallet has loaded for a rider who has no passes yet.
        waitUntil { TestSupport.current(activity) is WalletFragment && rows(activity).size == 1 }
        // Redeemed after the list is drawn, so Single ride can appear only through the refresh.
        redeem("WELCOME10")
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.refresh_button, 0)
        waitUntil { rows(activity).any { "Single ride" in it } }

        // With no active network the app sees itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val swipe = (TestSupport.current(activity) as WalletFragment).requireView().findViewById<SwipeRefreshLayout>(R.id.wallet_swipe_refresh_layout)
        // The swipe listener is private, so reflection reads it to run onRefresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { true }
        // Offline, the refresh stops at once and a toast explains why.
        assertFalse(swipe.isRefreshing)
        assertEquals(activity.getString(R.string.error_poor_connectivity), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun confirmingTheActivationDialogActivatesThePassAndOpensItsTicket() {
        TestSupport.signIn()
        redeem("HARBORDAY")
        val activity = TestSupport.startWallet().get()
        waitUntil { rows(activity).any { "Adult Zone 1 day pass" in it } }
        tapRow(activity, "Adult Zone 1 day pass")
        val dialog = TestSupport.dialogWith(R.id.alert_activation_normal_action)
        dialog.findViewById<Button>(R.id.alert_activation_normal_action).performClick()
        waitUntil { TestSupport.current(activity) is ValidationFragment }
        // Confirming closes the dialog and opens the ticket.
        assertFalse(dialog.isShowing)
        // The redeemed day pass is now the only active pass.
        assertEquals(PassStatus.ACTIVE, app.passStore.passStateSnapshot.active.single().status)
    }

    @Test
    fun activationRefusedAsOutOfSyncSaysSoAndRefreshesThePasses() {
        val phone = TestSupport.signIn()
        redeem("HARBORDAY")
        val activity = TestSupport.startWallet().get()
        waitUntil { rows(activity).any { "Adult Zone 1 day pass" in it } }
        // Redeemed after the wallet loaded, so the app's passes state is behind the server's and
        // the server refuses the activation.
        redeem("WELCOME10")
        tapRow(activity, "Adult Zone 1 day pass")
        TestSupport.dialogWith(R.id.alert_activation_normal_action).findViewById<Button>(R.id.alert_activation_normal_action).performClick()
        // The refusal shows a dialog saying the passes are being refreshed.
        waitUntil { shownDialog(activity.getString(R.string.error_passes_state_refreshing)) != null }
        waitUntil { rows(activity).any { "Single ride" in it } }
        // After the refresh the store holds the server's passes state, with the newly redeemed
        // pass and nothing active.
        assertEquals(server.getPassesState(phone), app.passStore.passStateSnapshot.passesState)
        assertTrue(app.passStore.passStateSnapshot.active.isEmpty())
    }

    @Test
    fun announcementShowsOnceAndIsNotShownAgainOnceSeen() {
        TestSupport.signIn()
        val activity = TestSupport.startWallet().get()
        waitUntil { shownDialog("Welcome! Buy passes") != null }
        shownDialog("Welcome! Buy passes")!!.findViewById<Button>(R.id.alert_announcement_ok).performClick()
        waitUntil { shownDialog("Welcome! Buy passes") == null }
        // A refresh loads the wallet again, which would show the announcement again if it were not
        // marked as seen.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.refresh_button, 0)
        // Waits until the list's swipe layout stops refreshing, so any second announcement would
        // already be shown.
        waitUntil { TestSupport.current(activity) is WalletFragment && !(list(activity).parent as SwipeRefreshLayout).isRefreshing }
        // Shown dialogs include dismissed ones, so a count of 1 means the announcement appeared
        // exactly once.
        assertEquals(1, ShadowDialog.getShownDialogs().count { "Welcome! Buy passes" in texts(it.window!!.decorView).joinToString() })
    }
}
