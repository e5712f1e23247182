/*
 * Function object that stores the pad grid's holder, the track buttons, the row of track knobs, the
 * activity and the display density, and passes them with each clicked view to
 * MainActivity.handleTrackClick.
 */
package com.cytevel.pocket

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class TrackClickListener(
    @JvmField val pads: Ref.ObjectRef<*>,
    @JvmField val trackButtons: ArrayList<*>,
    @JvmField val trackKnobs: LinearLayout,
    @JvmField val activity: MainActivity,
    @JvmField val density: Float
) : (View) -> Any? {

    override fun invoke(view: View): Any? {
        return MainActivity.handleTrackClick(pads, trackButtons, trackKnobs, activity, density, view)
    }
}
