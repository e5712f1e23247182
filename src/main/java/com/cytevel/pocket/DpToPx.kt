/*
 * Binds one density to MainActivity.dp as a reusable Float-to-Int converter.
 */
package com.cytevel.pocket

internal class DpToPx(private val density: Float) : (Float) -> Int {

    override fun invoke(value: Float): Int {
        return MainActivity.dp(density, value)
    }
}
