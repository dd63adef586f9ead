/*
 * Measures the kitchen ticket bitmap to check that its height grows with content: one name too
 * long for a line adds at least one line height, and 40 items add at least 39 line heights over
 * one.
 */
package com.pridalin.poswebprint

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The kitchen ticket's layout, measured with real fonts: only the native graphics mode has them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KitchenReceiptTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun ticketHeight(vararg names: String): Int {
        // Every item has quantity 1 and the order id is fixed, so only the names change the
        // height.
        val cart = JSONArray(names.map { JSONObject().put("quantity", 1).put("menuname", it) })
        return ReceiptLayoutHelper.createKitchenOrderBitmap(app, JSONObject().put("orderid", "7").put("cart", cart)).height
    }

    @Test
    fun longItemNamesWrapAndLongTicketsGrowWithTheirItems() {
        val lineHeight = PrinterSettingsStore.getLineHeight(app)
        val short = ticketHeight("Pizza Margherita")
        assertTrue(ticketHeight("Pizza Quattro Formaggi mit Rucola, Parmaschinken und extra Mozzarella") >= short + lineHeight)
        assertTrue(ticketHeight(*Array(40) { "Pizza Margherita" }) >= short + 39 * lineHeight)
    }
}
