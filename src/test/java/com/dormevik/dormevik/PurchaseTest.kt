/*
 * Drives the pass-buying screens end to end under Robolectric against the test server.
 * openPurchase signs in, waits for the wallet's passes to load, taps Buy passes and hands the
 * started intent to start. start then waits until the PurchaseViewModel is ready. The helpers find
 * views by id across the window, click through to the nearest clickable ancestor, and pick option
 * values or add and check out the selected fare. Tests then check the activity's agency, fares,
 * cart and result, and the purchase and deep-link records the server kept for the signed-in phone
 * number. Deep-link tests build WalletActivity from a VIEW intent instead.
 */
package com.dormevik.dormevik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Cart
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawCart
import com.dormevik.dormevik.PurchasePass.CheckoutFragment
import com.dormevik.dormevik.PurchasePass.ChoiceFragment
import com.dormevik.dormevik.PurchasePass.PurchaseActivity
import com.dormevik.dormevik.PurchasePass.PurchaseViewModel
import com.dormevik.dormevik.PurchasePass.SelectFareFragment
import com.dormevik.dormevik.TestSupport.callback
import com.dormevik.dormevik.TestSupport.server
import com.dormevik.dormevik.TestSupport.texts
import com.dormevik.dormevik.TestSupport.waitUntil
import com.dormevik.dormevik.Wallet.WalletFragment
import com.stripe.android.PaymentSession
import com.stripe.android.model.CardBrand
import com.stripe.android.model.PaymentMethod
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * A getter, so each use reads the current app instance.
     */
    private val app get() = DormeVik.getInstance()
    private lateinit var phone: String
    /**
     * Only openPurchase sets wallet, so tests that open purchasing through a link must not use it.
     */
    private lateinit var wallet: WalletActivity
    private lateinit var purchaseIntent: Intent

    @After
    fun noPaymentMethod() { PaymentSession.testPaymentMethod = null }

    /**
     * Buy passes is tapped only after the wallet fragment shows and the pass store has a non-empty
     * passes state. A null agency leaves the current agency as it was.
     */
    private fun openPurchase(agencyId: String?): PurchaseActivity {
        phone = TestSupport.signIn()
        wallet = TestSupport.startWallet().get()
        waitUntil { TestSupport.current(wallet) is WalletFragment && app.passStore.passStateSnapshot.passesState != "" }
        agencyId?.let { app.agencyStore.setCurrentAgency(it) }
        wallet.findViewById<View>(R.id.buy_passes).performClick()
        // nextStartedActivity removes the intent from the wallet's queue of started activities.
        return start(shadowOf(wallet).nextStartedActivity)
    }

    private fun start(intent: Intent): PurchaseActivity {
        purchaseIntent = intent
        // setup() runs the activity through create, start and resume. The wait then holds until
        // the view model has payment session data and has finished loading the agency.
        val pa = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        val model = ViewModelProvider(pa)[PurchaseViewModel::class.java]
        waitUntil { model.paymentSessionData.value != null && model.loadingAgency.value == false }
        return pa
    }

    /**
     * Depth-first search that returns every view with this id in tree order. The children of a
     * matching view are not searched.
     */
    private fun views(root: View, id: Int): List<View> = when {
        root.id == id -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), id) }
        else -> emptyList()
    }
    private fun views(pa: Activity, id: Int) = views(pa.window.decorView, id)
    private fun texts(pa: Activity) = texts(pa.window.decorView)

    /**
     * Texts of the dialogs that are still showing.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    /**
     * Climbs from the view to the nearest ancestor with a click listener and clicks that, since
     * labels and texts sit inside clickable cards. The view or one of its ancestors must have a
     * listener.
     */
    private fun tap(v: View) {
        var x = v
        while (!x.hasOnClickListeners()) x = x.parent as View
        x.performClick()
        waitUntil { true }
    }

    /** Opens the option card at [index] and picks the value shown as [value]. */
    private fun choose(pa: PurchaseActivity, index: Int, value: String) {
        // Option labels appear in screen order, so index selects the option card. Tapping it opens
        // the ChoiceFragment, whose value rows are R.id.text views.
        tap(views(pa, R.id.purchase_option_label)[index])
        assertTrue(pa.currentFragment() is ChoiceFragment)
        tap(views(pa, R.id.text).first { (it as TextView).text == value })
        // Waits until the fare screen is back and its view exists, so the next lookup sees the new
        // choices.
        waitUntil { pa.currentFragment() is SelectFareFragment && pa.currentFragment()!!.view != null }
    }

    private fun addSelectedFare(pa: PurchaseActivity) {
        // Exactly one primary select button must be present. cart becomes non-null once the add
        // has been answered.
        tap(views(pa, R.id.select_primary).single())
        waitUntil { pa.cart != null }
    }

    private fun checkout(pa: PurchaseActivity) {
        // With a payment method ready, Buy moves to CheckoutFragment. The declined-card test shows
        // it starting the payment picker when none is set.
        tap(views(pa, R.id.buy).single())
        waitUntil { pa.currentFragment() is CheckoutFragment }
    }

    /**
     * Purchase records the server kept for this test's phone number.
     */
    private fun purchases() = server.getRecords("purchase").filter { it["user_phone_number"] == phone }

    @Test
    fun withNoCurrentAgencyTheRiderPicksOneAndItsFaresLoad() {
        val pa = openPurchase(null)
        // With no current agency the activity has no agency and lists agencies to choose from.
        assertNull(pa.agency)
        val harbor = views(pa, R.id.agency_choice_name).first { (it as TextView).text == "Harbor Bus" }
        tap(harbor)
        waitUntil { pa.currentFragment() is SelectFareFragment && pa.fares != null }
        assertEquals("ag-harbor", pa.agency!!.id)
        assertEquals(8, pa.fares!!.size)
        assertTrue(texts(pa).contains("Rider"))
    }

    @Test
    fun choosingHarborOptionsNarrowsToOneFare() {
        val pa = openPurchase("ag-harbor")
        assertNull(pa.selectedFare())
        // After the rider option alone no fare is selected yet. The three options together narrow
        // the list to one fare id.
        choose(pa, 0, "Youth (6-17)")
        assertNull(pa.selectedFare())
        choose(pa, 1, "Zones 1-2")
        choose(pa, 2, "Day pass")
        assertEquals("hb-youth-z12-day", pa.selectedFare()!!.fareId)
        assertTrue(texts(pa).contains(pa.selectedFare()!!.fareName))
        // Changing the first option keeps only that choice, so the later options are cleared and
        // no fare is selected.
        choose(pa, 0, "Adult")
        assertEquals(mapOf("rider" to "adult"), pa.selectedOptions)
        assertNull(pa.selectedFare())
    }

    @Test
    fun cartAddsAndRemovesFaresWithTheDiscountedTotal() {
        val pa = openPurchase("ag-northline")
        choose(pa, 0, "Day pass")
        addSelectedFare(pa)
        // Plus raises the item's quantity, which the cart holds once the server answers.
        tap(views(pa, R.id.purchase_item_plus).single())
        waitUntil { pa.cart!!.items[0].quantity == 2 }
        assertEquals("2", (views(pa, R.id.purchase_item_quantity).single() as TextView).text)
        // The last price view shows the total before and after discount, separated by a space: two
        // day passes list at 12.00 and cost 10.00.
        assertEquals("$12.00 $10.00", (views(pa, R.id.price).last() as TextView).text.toString())
        // Back with items in the cart does not finish the activity. It asks to confirm abandoning
        // the cart.
        pa.onBackPressed()
        waitUntil { true }
        assertFalse(pa.isFinishing)
        assertTrue(dialogTexts().contains(pa.getString(R.string.abandon_cart_confirm)))
        // Two taps on minus take the quantity from 2 to 0 and empty the cart, which disables Buy.
        tap(views(pa, R.id.purchase_item_minus).single())
        waitUntil { pa.cart!!.items[0].quantity == 1 }
        tap(views(pa, R.id.purchase_item_minus).single())
        waitUntil { pa.cart!!.items.isEmpty() }
        assertFalse(views(pa, R.id.buy).single().isEnabled)
    }

    @Test
    fun aFreeCartIsBoughtWithoutPaymentAndTheWalletRefreshes() {
        val pa = openPurchase("ag-northline")
        // The free transfer is bought with no payment method. The server records an amount of "0",
        // and the activity finishes with RESULT_NEEDS_REFRESH.
        choose(pa, 0, "Free transfer")
        addSelectedFare(pa)
        checkout(pa)
        tap(views(pa, R.id.alert_purchase_normal_action).single())
        waitUntil { pa.isFinishing }
        assertEquals(PurchaseActivity.RESULT_NEEDS_REFRESH, shadowOf(pa).resultCode)
        assertEquals("0", purchases().single()["amount"])
        // The app's pass store already holds the bought transfer, as an inactive pass.
        val passes = app.passStore.passStateSnapshot.inactive.flatMap { it.passes }
        assertEquals(listOf("nl-transfer"), passes.map { it.fare.fareId })
        // Gives the purchase result to the wallet under its request intent, as the system would,
        // so the wallet lists the new pass.
        shadowOf(wallet).receiveResult(purchaseIntent, shadowOf(pa).resultCode, shadowOf(pa).resultIntent)
        waitUntil { texts(wallet).any { it.contains("Free transfer") } }
    }

    @Test
    fun aPaidCartIsBoughtWithTheRidersCard() {
        // A Visa card ending in 4242 is the payment session's method before purchasing opens.
        // Checkout shows it, and the server records its id with an amount of 200.
        PaymentSession.testPaymentMethod = PaymentMethod("pm_t6_visa", PaymentMethod.Card(CardBrand.Visa, "4242"))
        val pa = openPurchase("ag-harbor")
        choose(pa, 0, "Adult")
        choose(pa, 1, "Zone 1")
        choose(pa, 2, "Single ride")
        addSelectedFare(pa)
        checkout(pa)
        assertTrue(texts(pa).contains("Visa 4242"))
        tap(views(pa, R.id.alert_purchase_normal_action).single())
        waitUntil { pa.isFinishing }
        val bought = purchases().single()
        assertEquals("pm_t6_visa", bought["payment_type"])
        assertEquals("200", bought["amount"])
    }

    @Test
    fun aPaidCartWithoutAnAcceptedPaymentBuysNothing() {
        val pa = openPurchase("ag-harbor")
        choose(pa, 0, "Adult")
        choose(pa, 1, "Zone 1")
        choose(pa, 2, "Day pass")
        addSelectedFare(pa)
        tap(views(pa, R.id.buy).single())
        // No payment method is set, so Buy starts the payment picker for a result and the fare
        // screen stays current.
        val picker = shadowOf(pa).nextStartedActivityForResult
        assertEquals(PaymentSession.ACTION_SELECT_PAYMENT_METHOD, picker.intent.action)
        assertTrue(pa.currentFragment() is SelectFareFragment)
        // the rider picks a card that the server declines
        val declined = "pm_t6_declined_" + UUID.randomUUID()
        server.declinePaymentType(declined)
        PaymentSession.testPaymentMethod = PaymentMethod(declined)
        // Answering the picker with OK makes the activity take the now-set method and move to
        // checkout.
        shadowOf(pa).receiveResult(picker.intent, Activity.RESULT_OK, null)
        waitUntil { pa.currentFragment() is CheckoutFragment }
        tap(views(pa, R.id.alert_purchase_normal_action).single())
        // The server's decline shows in a dialog. The activity stays open and no purchase is
        // recorded.
        waitUntil { dialogTexts().any { it.contains("Your card was declined.") } }
        assertFalse(pa.isFinishing)
        assertTrue(purchases().isEmpty())
    }

    @Test
    fun aLinkOpensBuyingWithItsFareUnlessTheRiderHoldsThatPass() {
        phone = TestSupport.signIn()
        // The link names the agency by a short name plus a fare id. Its utm_source is kept in the
        // deep-link record.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://fareapp.example/app?a=harborbus&fare_id=hb-adult-z1-day&utm_source=poster"))
        val w = Robolectric.buildActivity(WalletActivity::class.java, link).setup().get()
        // The wallet starts purchasing by itself, with the agency and fare taken from the link.
        waitUntil { shadowOf(w).peekNextStartedActivity() != null }
        val pa = start(shadowOf(w).nextStartedActivity)
        assertEquals("ag-harbor", pa.agency!!.id)
        assertEquals("hb-adult-z1-day", pa.selectedFare()!!.fareId)
        // Exactly one deep-link record for this phone, holding the full link as base_url.
        val logged = server.getRecords("deeplink").filter { it["user_phone_number"] == phone }
        assertEquals(link.data.toString(), logged.single()["base_url"])
        assertEquals("poster", logged.single()["utm_source"])

        // Buys the linked fare directly through the app API. It adds the fare to the cart, then
        // purchases with the server's current passes state for this phone and a fresh UUID.
        var raw: RawCart? = null
        app.addFareToCart("harborbus", null, "hb-adult-z1-day", callback { raw = it })
        waitUntil { raw != null }
        var bought = false
        app.purchaseCart(Cart.fromRaw(raw!!), "pm_t6", server.getPassesState(phone), UUID.randomUUID(), callback<PassesResponse> { bought = true })
        waitUntil { bought }
        // Opening the same link again logs a second record. Because the rider now holds that pass,
        // the wallet stays on its own fragment and starts nothing.
        val w2 = Robolectric.buildActivity(WalletActivity::class.java, link).setup().get()
        waitUntil { server.getRecords("deeplink").count { it["user_phone_number"] == phone } == 2 }
        assertTrue(TestSupport.current(w2) is WalletFragment)
        assertNull(shadowOf(w2).nextStartedActivity)
    }

    @Test
    fun aLinkOpenedBeforeThePassesArriveWaitsForThem() {
        phone = TestSupport.signIn()
        // Clearing the store empties passesState before the wallet sees the link. The purchase
        // still opens with the linked fare.
        app.passStore.clear()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://fareapp.example/app?a=harborbus&fare_id=hb-adult-z1-day"))
        val w = Robolectric.buildActivity(WalletActivity::class.java, link).setup().get()
        waitUntil { shadowOf(w).peekNextStartedActivity() != null }
        assertEquals("hb-adult-z1-day", start(shadowOf(w).nextStartedActivity).selectedFare()!!.fareId)
    }

    @Test
    fun theServersAgencyAndFareStructureAnswerQueries() {
        TestSupport.signIn()
        val harbor = app.agencyStore.getAgencyByID("ag-harbor")!!
        assertEquals("+15550100200", harbor.phoneNumber.get())
        val fs = harbor.defaultFarestructure
        // Adult rider, zone z1, no third option and no extra set match both adult zone 1 fares.
        // Sorting makes the check independent of order.
        assertEquals(listOf("hb-adult-z1-day", "hb-adult-z1-single"), fs.getMatchingFares("adult", "z1", null, setOf()).map { it.id }.sorted())
        assertTrue(fs.passes.getValue("hb-day").span.get().hasDuration())
        val northline = app.agencyStore.getAgencyByID("ag-northline")!!.defaultFarestructure
        // Round trip: the complete nl-single fare is written as short JSON and read back, and the
        // result's text still starts with its fare id.
        val restored = northline.fareFromShortJson(northline.buildCompleteFare("nl-single").toShortJson())
        assertTrue(restored.toString().startsWith("nl-single:"))
    }

    @Test
    fun anAnswerForAnAgencyNoLongerCurrentIsDropped() {
        val pa = openPurchase(null)
        val loaded = mutableListOf<String?>()
        // Records the first fare's agency name each time loading finishes.
        ViewModelProvider(pa)[PurchaseViewModel::class.java].loadingAgency.observeForever {
            if (it == false) pa.fares?.let { f -> loaded.add(f.first().agencyName) }
        }
        // Two agency switches in a row. The answer for ag-harbor can arrive after ag-northline is
        // current and must be dropped. The activity logs such a drop under its TAG with a message
        // starting "ignoring".
        app.agencyStore.setCurrentAgency("ag-harbor")
        app.agencyStore.setCurrentAgency("ag-northline")
        val dropped = { ShadowLog.getLogsForTag(PurchaseActivity.TAG).any { it.msg.startsWith("ignoring") } }
        // Stops when both loads have applied or when one has applied and a drop was logged. The
        // assert then requires a single load, for the agency set last.
        waitUntil { loaded.size == 2 || loaded.size == 1 && dropped() }
        assertEquals(listOf("Northline Transit"), loaded)
        assertEquals("ag-northline", pa.agency!!.id)
    }
}
