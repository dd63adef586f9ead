/*
 * Tests read back the strings drawn onto receipts, while every draw still reaches the legacy
 * shadow.
 */
package com.pridalin.poswebprint

import android.graphics.Canvas
import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import java.util.Collections

/** Robolectric's legacy canvas that also keeps each text line a receipt draws. */
@Implements(Canvas::class)
class TextRecordingCanvas : ShadowLegacyCanvas() {

    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        drawn.add(text)
        super.drawText(text, x, y, paint)
    }

    companion object {
        /**
         * Static, so it outlives each canvas and is not cleared here; synchronized for draws from
         * other threads.
         */
        val drawn: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }
}
