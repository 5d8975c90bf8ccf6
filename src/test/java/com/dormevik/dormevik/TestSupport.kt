package com.dormevik.dormevik

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Cart
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawCart
import com.dormevik.dormevik.DormeVikServer.VerifyResponse
import com.dormevik.stubserver.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/** The server replacement for the whole test run, and the steps that tests share. */
object TestSupport {
    val server: StubServer by lazy {
        StubServer.startNew().also { System.setProperty("dormevik.api_base_url", it.baseUrl) }
    }
    private val numbers = AtomicInteger((System.nanoTime() % 9000).toInt())

    /** A new rider's phone number in the test environment. */
    fun newPhoneNumber(): String { server; return "+1555" + String.format("%07d", numbers.incrementAndGet()) }

    /** Runs the main looper until [done] holds, while the network answers arrive. */
    fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /**
     * Signs a new rider in through DormeVik.login and verify, as the login screen does, and accepts the
     * server's agreement as its dialog does, unless [acceptAgreement] is false.
     */
    fun signIn(phone: String = newPhoneNumber(), acceptAgreement: Boolean = true): String {
        val app = DormeVik.getInstance()
        var deviceId: String? = null
        app.login(phone, callback { deviceId = it.device_id })
        waitUntil { deviceId != null }
        var verified = false
        app.verify(phone, deviceId, server.getLastCode(phone), callback<VerifyResponse> { verified = true })
        waitUntil { verified }
        val agreement = app.mAgreement
        if (acceptAgreement && agreement != null) {
            var accepted = false
            app.acceptAgreement(true, agreement.privacy_version, agreement.terms_version, callback { accepted = true })
            waitUntil { accepted }
        }
        return phone
    }

    /** Buys one fare through DormeVik's cart and purchase calls, as the purchase screen does. */
    fun buy(agency: String, fare: String, payment: String) {
        val app = DormeVik.getInstance()
        var raw: RawCart? = null
        app.updateCart(agency, null, mapOf("add_fares[$fare]" to "1"), callback { raw = it })
        waitUntil { raw != null }
        var done = false
        app.purchaseCart(Cart.fromRaw(raw!!), payment, null, UUID.randomUUID(), callback<PassesResponse> { done = true })
        waitUntil { done }
    }

    fun dialogWith(id: Int): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    fun shownDialog(text: String): Dialog? =
        ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && text in texts(it.window!!.decorView).joinToString(" ") }

    fun <T> callback(onBody: (T) -> Unit): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) = onBody(response.body()!!)
        override fun onFailure(call: Call<T>, t: Throwable) = throw AssertionError(t)
    }

    fun startWallet(): ActivityController<WalletActivity> =
        Robolectric.buildActivity(WalletActivity::class.java).setup().also { waitUntil { true } }

    fun current(activity: WalletActivity): Fragment? = activity.currentFragment()

    /** The texts of the visible text views under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
