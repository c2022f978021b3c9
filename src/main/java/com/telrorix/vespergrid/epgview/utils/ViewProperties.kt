package com.telrorix.vespergrid.epgview.utils

import android.view.View
import com.telrorix.vespergrid.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

// Property forms of the helpers in Utils.kt (kept in their own file: their getters have the same JVM
// signatures as the function forms there).

val View.isRtl: Boolean
    get() = layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * A main-thread scope living while this view is attached: cancelled when it is detached, and a new one
 * is made for the next attachment.
 */
val View.viewScope: CoroutineScope
    get() {
        (getTag(R.id.grid_view_scope) as? CoroutineScope)?.let { return it }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        setTag(R.id.grid_view_scope, scope)
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                if (v.getTag(R.id.grid_view_scope) === scope) v.setTag(R.id.grid_view_scope, null)
                scope.cancel()
            }
        })
        return scope
    }
