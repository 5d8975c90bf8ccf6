/*
 * Base for app screens: onAttach keeps the host as the title listener when it implements the
 * interface, and each onStart sends getTitle to it. The helpers reach the host as a BaseActivity
 * and do nothing when it is another activity or missing.
 */
package com.dormevik.dormevik.Utils

import android.content.Context
import androidx.fragment.app.Fragment

/** A screen of a BaseActivity; its title goes to the activity's action bar when it starts. */
abstract class TokenFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onSetTitle(title: String?)
    }

    /**
     * Left uninitialised when the host does not implement the interface; onStart checks
     * isInitialized instead of reading it.
     */
    lateinit var mListener: OnFragmentInteractionListener

    abstract fun getTitle(): String

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onStart() {
        super.onStart()
        if (this::mListener.isInitialized) {
            mListener.onSetTitle(getTitle())
        }
    }

    /**
     * Null when the fragment is detached or hosted by an activity of another type.
     */
    fun maybeGetBaseActivity(): BaseActivity? = activity as? BaseActivity

    fun maybePopFragment() {
        maybeGetBaseActivity()?.popFragment()
    }
}
