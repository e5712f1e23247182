/*
 * Function object that stores a reference holder, a list, a layout, the activity and a float, and
 * passes them with each clicked view to MainActivity.handleTrackClick.
 */
package com.cytevel.pocket

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda59(
    @JvmField val ref: Ref.ObjectRef<*>,
    @JvmField val list: ArrayList<*>,
    @JvmField val layout: LinearLayout,
    @JvmField val activity: MainActivity,
    @JvmField val value: Float
) : (View) -> Any? {

    override fun invoke(view: View): Any? {
        return MainActivity.handleTrackClick(ref, list, layout, activity, value, view)
    }
}
