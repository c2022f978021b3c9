package com.telrorix.vespergrid.epgview.utils

import android.view.View
import kotlinx.coroutines.CoroutineScope

/** Function form of [viewScope]. */
fun View.getViewScope(): CoroutineScope = viewScope
