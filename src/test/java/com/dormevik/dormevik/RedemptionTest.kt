/*
 * Tests redeeming codes and redemption links. wallet opens WalletActivity after sign-in,
 * optionally from a VIEW link, and redemption builds the RedemptionActivity the wallet started for
 * result. After the redeem is confirmed, returnTo hands the result back to the wallet under its
 * original request. walletShows then checks the wallet list for the new pass. The server can also
 * be told that a code is used through DormeVik.redeemLink, covering codes spent elsewhere.
 */
package com.dormevik.dormevik

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dormevik.dormevik.DormeVikServer.APIResponse
import com.dormevik.dormevik.TestSupport.callback
import com.dormevik.dormevik.TestSupport.current
import com.dormevik.dormevik.TestSupport.texts
import com.dormevik.dormevik.TestSupport.waitUntil
import com.dormevik.dormevik.Wallet.WalletFragment
import com.dormevik.dormevik.redemption.CodeEntryFragment
import com.dormevik.dormevik.redemption.RedemptionActivity
import com.dormevik.dormevik.redemption.RedemptionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RedemptionTest {
    /**
     * The welcome code grants one free single ride and the harbor code an adult zone 1 day pass,
     * as the tests below check.
     */
    private val welcome = "https://fareapp.example/app/redeem?code=WELCOME10"
    private val harbor = "https://fareapp.example/app/redeem?code=HARBORDAY"

    private fun wallet(link: String? = null): WalletActivity {
        TestSupport.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), WalletActivity::class.java)
        // Only with a link does the intent become a VIEW intent carrying data; otherwise the
        // wallet opens plainly.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        val w = Robolectric.buildActivity(WalletActivity::class.java, intent).setup().get()
        // With a link, it also waits until the wallet has started an activity for result, which
        // redemption() then takes.
        waitUntil { current(w) is WalletFragment && (link == null || shadowOf(w).peekNextStartedActivityForResult() != null) }
        return w
    }

    /** Starts the RedemptionActivity the wallet asked for; returns it with the wallet's request. */
    private fun redemption(w: WalletActivity): Pair<RedemptionActivity, Intent> {
        // nextStartedActivityForResult removes the request from the wallet's queue, so each
        // request is taken once.
        val started = shadowOf(w).nextStartedActivityForResult
        assertEquals(RedemptionActivity::class.java.name, started.intent.component!!.className)
        return Robolectric.buildActivity(RedemptionActivity::class.java, started.intent).setup().get() to started.intent
    }

    /**
     * Looks only inside the current fragment's view, so requireView throws while that fragment has
     * no view.
     */
    private fun view(r: RedemptionActivity, id: Int): View =
        r.currentFragment()!!.requireView().findViewById(id)

    private fun shown(r: RedemptionActivity, id: Int) = view(r, id).visibility == View.VISIBLE

    private fun text(r: RedemptionActivity, id: Int) = (view(r, id) as TextView).text.toString()

    private fun redeemAndConfirm(r: RedemptionActivity, expected: String) {
        view(r, R.id.redeem_button).performClick()
        // If there is no dialog or text, the result is the string "null", which never equals the
        // expected text, so the wait goes on.
        val explain = { d: Dialog? -> d?.findViewById<TextView>(R.id.alert_announcement_explain)?.text.toString() }
        waitUntil { explain(ShadowDialog.getLatestDialog()) == expected }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.alert_announcement_ok).performClick()
        // OK on the announcement finishes the activity with RESULT_NEEDS_REFRESH. This also holds
        // when the message says the code was already used.
        assertTrue(r.isFinishing)
        assertEquals(RedemptionActivity.RESULT_NEEDS_REFRESH, shadowOf(r).resultCode)
    }

    private fun returnTo(w: WalletActivity, request: Intent, r: Activity) {
        // Gives the redemption's result to the wallet under the intent it started with, as the
        // system would.
        shadowOf(w).receiveResult(request, shadowOf(r).resultCode, shadowOf(r).resultIntent)
        waitUntil { true }
    }

    private fun walletShows(w: WalletActivity, name: String): Boolean {
        // False while another fragment shows. Otherwise each adapter row is drawn and its joined
        // texts are searched for the name.
        val list = (current(w) as? WalletFragment)?.view?.findViewById<ListView>(R.id.list_wallet) ?: return false
        return (0 until list.adapter.count).any { texts(list.adapter.getView(it, null, list)).joinToString(" ").contains(name) }
    }

    @Test
    fun redeemByEntryFromTheDrawer() {
        val w = wallet()
        assertFalse(walletShows(w, "Single ride"))
        // The drawer's redemption item starts RedemptionActivity without data, so code entry
        // opens.
        w.changeFragments(R.id.nav_redemption)
        val (r, request) = redemption(w)
        assertNull(request.data)
        assertTrue(r.currentFragment() is CodeEntryFragment)
        (view(r, R.id.redemption_link_input) as EditText).setText("WELCOME10")
        view(r, R.id.redemption_link_continue_button).performClick()
        waitUntil { r.currentFragment() is RedemptionFragment && shown(r, R.id.details_message) }
        // Continue resolves the code and shows its details, with the offer's name as the title.
        assertEquals("Welcome ride", r.supportActionBar!!.title)
        assertTrue(text(r, R.id.details_message).contains("one free Single ride"))
        redeemAndConfirm(r, r.getString(R.string.redemption_successful))
        returnTo(w, request, r)
        waitUntil { walletShows(w, "Single ride") }
        assertEquals("WELCOME10", TestSupport.server.getRecords("redemption").last()["code"])
    }

    @Test
    fun redeemFromALink() {
        val w = wallet(harbor)
        val (r, request) = redemption(w)
        // The wallet forwards the link as the intent's data. The activity goes straight to the
        // details and shows the link in the input field.
        assertEquals(harbor, request.dataString)
        assertTrue(r.currentFragment() is RedemptionFragment)
        waitUntil { shown(r, R.id.redeem_button) }
        assertEquals("Harbor day pass", r.supportActionBar!!.title)
        assertEquals(harbor, text(r, R.id.redemption_link_input))
        assertTrue(text(r, R.id.details_message).contains("Adult Zone 1 day pass"))
        redeemAndConfirm(r, r.getString(R.string.redemption_successful))
        returnTo(w, request, r)
        waitUntil { walletShows(w, "Adult Zone 1 day pass") }
    }

    @Test
    fun entryRulesEmptyUnknownAndUsed() {
        val w = wallet()
        w.changeFragments(R.id.nav_redemption)
        val (r, _) = redemption(w)
        val input = view(r, R.id.redemption_link_input) as EditText
        // Continue with empty input stays on code entry and shows neither the error card nor the
        // spinner.
        view(r, R.id.redemption_link_continue_button).performClick()
        waitUntil { true }
        assertTrue(r.currentFragment() is CodeEntryFragment)
        assertFalse(shown(r, R.id.error_card) || shown(r, R.id.spinner_layer))

        // An unknown code shows the invalid-link error on the entry screen. Editing the input
        // hides the error again.
        input.setText("https://fareapp.example/app/redeem?code=NOPE")
        view(r, R.id.redemption_link_continue_button).performClick()
        waitUntil { shown(r, R.id.error_card) }
        assertEquals("This link is not valid.", text(r, R.id.redemption_error_text))
        assertTrue(r.currentFragment() is CodeEntryFragment)
        input.setText("WELCOME10")
        assertFalse(shown(r, R.id.error_card))

        var done = false
        // Redeems WELCOME10 through the app API first. Continue then shows the used message and a
        // view-passes button, with no redeem button.
        DormeVik.getInstance().redeemLink(welcome, callback<APIResponse> { done = true })
        waitUntil { done }
        view(r, R.id.redemption_link_continue_button).performClick()
        waitUntil { r.currentFragment() is RedemptionFragment && shown(r, R.id.redemption_error_text) }
        assertEquals("This link has already been used.", text(r, R.id.redemption_error_text))
        assertTrue(shown(r, R.id.view_passes_button))
        assertFalse(shown(r, R.id.redeem_button))

        // Back from the details returns to code entry.
        r.onBackPressed()
        waitUntil { r.currentFragment() is CodeEntryFragment }
        (view(r, R.id.redemption_link_input) as EditText).setText("HARBORDAY")
        view(r, R.id.redemption_link_continue_button).performClick()
        waitUntil { r.currentFragment() is RedemptionFragment && shown(r, R.id.redeem_button) }
        // HARBORDAY is redeemed through the API after its details loaded. The later redeem answers
        // with the used message, still finishing with the refresh result.
        done = false
        DormeVik.getInstance().redeemLink("HARBORDAY", callback<APIResponse> { done = true })
        waitUntil { done }
        redeemAndConfirm(r, "This link has already been used.")
    }

    @Test
    fun backingOutOfALinkCancelsAndTheWalletBacksOut() {
        val w = wallet(welcome)
        val (r, request) = redemption(w)
        waitUntil { shown(r, R.id.redeem_button) }
        // Back on a link's details finishes with RESULT_DEEPLINK_CANCELLED. The wallet, given that
        // result, finishes too.
        r.onBackPressed()
        assertTrue(r.isFinishing)
        assertEquals(RedemptionActivity.RESULT_DEEPLINK_CANCELLED, shadowOf(r).resultCode)
        returnTo(w, request, r)
        assertTrue(w.isFinishing)
    }
}
