/*
 * Drives the printer settings screen under Robolectric against the fixture's shadowed Bluetooth
 * printer and proxy backend. Each test builds a fresh fixture, launches the activity through its
 * lifecycle and clicks its views. It then checks the shared preferences, the popup or toast shown,
 * and the bytes the fixture's socket received. Printing ends with a toast from its own thread, so
 * print tests call awaitToast before parsing jobs.
 */
package com.pridalin.poswebprint

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsActivityTest {
    /**
     * Rebuilt before every test, so grants, bonded devices and recorded socket bytes start fresh
     * each time.
     */
    private lateinit var printer: PrinterFixture

    @Before
    fun setUp() {
        printer = PrinterFixture()
    }

    /**
     * Clears the http and https proxy properties and stops the mock server; without it the next
     * test in the same JVM would inherit the proxy settings.
     */
    @After
    fun tearDown() = printer.close()

    /**
     * setup() runs create, start, resume and visible, so the views exist and the printer list is
     * built before the test touches them.
     */
    private fun launch(): PrinterSettingsActivity =
        Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()

    /**
     * Gives the first text found depth-first in the latest dialog's window, so it only fits
     * dialogs whose first TextView holds the message.
     */
    private fun popupText() = ((ShadowDialog.getLatestDialog().window!!.decorView as android.view.ViewGroup)
        .let { findText(it) })

    /**
     * A TextView, including subclasses such as Button and EditText, answers with its own text; a
     * group returns its first child that has text; any other view gives null.
     */
    private fun findText(view: View): String? = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun bondedPrintersAreListedAndTheChosenOneIsSaved() {
        val activity = launch()
        val group = activity.findViewById<RadioGroup>(R.id.radioGroupSelectPrinter)
        // The fixture bonds exactly one device, so one radio button is expected, already checked.
        assertEquals(1, group.childCount)
        val button = group.getChildAt(0) as RadioButton
        assertEquals(PrinterFixture.NAME, button.text.toString())
        assertTrue(button.isChecked)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvNoPrinterAvailable).visibility)

        activity.findViewById<Button>(R.id.btnSavePrinter).performClick()

        // The save click writes the address and name under the same keys that savePrinter uses.
        assertEquals(PrinterFixture.ADDRESS, printer.prefs().getString("selected_printer_address", null))
        assertEquals(PrinterFixture.NAME, printer.prefs().getString("selected_printer_name", null))
        assertEquals("Printer saved successfully", popupText())
    }

    @Test
    fun withoutBondedPrintersNoPrinterIsShownAndSavingToasts() {
        // Must run before launch, because the list is filled from the bonded set while the
        // activity starts.
        shadowOf(printer.adapter).setBondedDevices(emptySet())
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.tvNoPrinterAvailable).visibility)

        activity.findViewById<Button>(R.id.btnSavePrinter).performClick()

        // With nothing selected the save is refused with a toast instead of the popup, and the
        // address key stays unset.
        assertEquals("Please select a printer first", ShadowToast.getTextOfLatestToast())
        assertEquals(null, printer.prefs().getString("selected_printer_address", null))
    }

    @Test
    fun receiptSettingChangesAreSavedAndSaveAllShowsTheStatus() {
        val activity = launch()
        val prefs = printer.prefs()

        // Each option is stored on its click, before Save All; the 0 default in getInt shows the
        // value was actually written.
        activity.findViewById<RadioButton>(R.id.radioNumberOfPrints3).performClick()
        assertEquals(3, prefs.getInt("no_of_print", 0))
        activity.findViewById<View>(R.id.checkKitchenReceipt).performClick()
        assertTrue(PrinterSettingsStore.isKitchenReceiptEnabled(activity))
        activity.findViewById<View>(R.id.switchFontBold).performClick()
        // With a default of 1, reading 0 shows the click turned bold off, so the switch started
        // on.
        assertEquals(0, prefs.getInt("bold", 1))
        activity.findViewById<RadioButton>(R.id.radioAlignRight).performClick()
        assertEquals("right", PrinterSettingsStore.getAlignment(activity))
        activity.findViewById<RadioButton>(R.id.radioLanguageEnglish).performClick()
        assertEquals("en", PrinterSettingsStore.getLanguage(activity))

        // The text fields are stored when Save All is clicked.
        activity.findViewById<EditText>(R.id.etPaperWidth).setText("384")
        activity.findViewById<EditText>(R.id.etRestaurantName).setText("  Trattoria Roma ")
        activity.findViewById<EditText>(R.id.etFooterText).setText("Danke!")
        activity.findViewById<Button>(R.id.btnSaveAll).performClick()

        assertEquals(384, PrinterSettingsStore.getPrinterWidth(activity))
        // Surrounding spaces are trimmed and the name becomes the only header line.
        assertEquals(listOf("Trattoria Roma"), PrinterSettingsStore.getHeaderLines(activity))
        assertEquals("Danke!", PrinterSettingsStore.getFooterText(activity))
        assertEquals("Settings saved successfully", popupText())
    }

    @Test
    fun testPrintSendsTheTestReceiptToTheSavedPrinter() {
        // Stores the fixture's address and name, so the test print targets the shadowed socket.
        printer.savePrinter()
        launch().findViewById<Button>(R.id.btnTestPrint).performClick()

        assertEquals("Testdruck erfolgreich", printer.awaitToast())
        // single() fails unless exactly one init-to-cut job was sent; with a 550-dot width that is
        // (550 + 7) / 8 = 69 bytes.
        assertEquals(PrinterFixture.WIDTH_BYTES, printer.jobs().single().first)
    }

    /** The preview decodes the image with ImageDecoder, which only the native graphics mode has. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun uploadedLogoIsCopiedPreviewedAndPrintedOnReceipts() {
        printer.savePrinter()
        val activity = launch()
        activity.findViewById<Button>(R.id.btnTestPrint).performClick()
        printer.awaitToast()
        // Height in dots without a logo, the baseline for the comparison after the upload.
        val withoutLogo = printer.jobs().single().second
        // Cleared so the null check after the upload sees only toasts the upload itself raised.
        ShadowToast.reset()

        // A 40x40 black PNG, encoded with the JVM's ImageIO.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val picked = Uri.parse("content://media/picked/logo.png")
        // The shadow resolver serves these bytes when the activity opens the picked URI.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        activity.findViewById<Button>(R.id.btnUploadLogo).performClick()
        // The upload button starts a GET_CONTENT request for a result; the test answers it
        // directly with the registered URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))

        val stored = File(PrinterSettingsStore.getHeaderLogoPath(activity))
        // The stored file holds exactly the picked bytes, so the copy does not re-encode them.
        assertTrue(png.contentEquals(stored.readBytes()))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.imgLogoPreview).visibility)

        // Each print closes the shadow socket, so a fresh one is needed, and the recorded bytes
        // are cleared before the second print.
        printer.newSocket()
        activity.findViewById<Button>(R.id.btnTestPrint).performClick()
        printer.awaitToast()
        // The logo is stretched to the paper width: 40x40 becomes 550x550 above the test lines.
        assertTrue(printer.jobs().single().second >= withoutLogo + 550)
    }
}
