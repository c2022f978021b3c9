package com.telrorix.vespergrid.epgview.utils

import android.view.View

// Not an extension (called with the view first); its own file, as its JVM signature is that of View.dpToPx.
fun dpToPx(view: View, dp: Float): Int = Utils.dpToPx(view.context, dp)
