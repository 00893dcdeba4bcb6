/*
 * Supplies values tied to one activity on demand: invoke switches on h and builds or fetches the
 * value for that code. Most codes create a new object on every call, so callers that need a single
 * instance must keep the first result.
 */
package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.navigationevent.DirectNavigationEventInput

// Supplies one of several values for the activity i, chosen by h.
class c(
    @JvmField val i: FragmentActivity,
    @JvmField val h: Int,
) : Function0<Any?> {

    override fun invoke(): Any? = when (h) {
            0 -> {
                i.reportFullyDrawn()
                Unit
            }
            // The result is whatever ComponentActivity.c returns for this activity.
            1 -> ComponentActivity.c(i)
            2 -> {
                val input = DirectNavigationEventInput()
                i.getNavigationEventDispatcher().a(input)
                // The same input instance that was handed to the dispatcher is returned, so the
                // caller and the dispatcher share it.
                input
            }
            3 -> {
                val application = i.application
                val intent = i.intent
                // Without an intent, the extras are null.
                val extras = if (intent != null) {
                    intent.extras
                } else {
                    null
                }
                SavedStateViewModelFactory(application, i, extras)
            }
            else -> {
                val onBackPressedDispatcher = OnBackPressedDispatcher(a_2(i, 1))
                // Below API 33 the dispatcher is returned without the lifecycle call. From API 33
                // on, that call must run on the main looper, so callers on other threads post b
                // code 0, which makes the same call there.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(b(0, i, onBackPressedDispatcher))
                    } else {
                        i.lifecycle.a(d(0, onBackPressedDispatcher, i))
                    }
                }
                onBackPressedDispatcher
            }
        }
}
