/*
 * Shows and stores the printer and receipt settings of the POS app in one shared preferences file.
 * onCreate binds the views, fills the spinners, loads the stored values into the controls, lists
 * paired Bluetooth printers as radio buttons and only then attaches listeners. After that, any
 * change to a receipt control writes every receipt field at once through saveReceiptSettings. The
 * printer choice is saved only by its own button or by Save All. The three Bluetooth lists share
 * one index, so entry i in each refers to the same paired device.
 */
package com.pridalin.poswebprint

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream

class PrinterSettingsActivity : AppCompatActivity() {

    /**
     * Opened under AppConfig.PREFS_NAME in onCreate; every read and write in this screen goes
     * through this one instance.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var radioGroupSelectPrinter: RadioGroup
    private lateinit var tvNoPrinterAvailable: TextView
    private lateinit var btnTestPrint: MaterialButton
    private lateinit var btnSavePrinter: MaterialButton
    private lateinit var btnSaveAll: MaterialButton

    private lateinit var spinnerFontSize: Spinner
    private lateinit var spinnerLineHeight: Spinner
    private lateinit var etPaperWidth: EditText
    private lateinit var radioGroupAlignment: RadioGroup
    private lateinit var checkKitchenReceipt: CheckBox
    private lateinit var radioGroupNumberOfPrints: RadioGroup
    private lateinit var radioGroupReceiptLanguage: RadioGroup
    private lateinit var switchQRCode: SwitchCompat
    private lateinit var switchFontBold: SwitchCompat

    private lateinit var btnUploadLogo: MaterialButton
    private lateinit var imgLogoPreview: ImageView
    private lateinit var etRestaurantName: EditText
    private lateinit var etRestaurantNumber: EditText
    private lateinit var etRestaurantWebsite: EditText
    private lateinit var etRestaurantAddress: EditText
    private lateinit var etVatId: EditText
    private lateinit var etStoreId: EditText
    private lateinit var etFooterText: EditText

    /**
     * Display names of paired devices, index-aligned with bluetoothDeviceList and
     * printerRadioButtons; a device with no name is listed as "Unknown Device".
     */
    private val bluetoothDevices = mutableListOf<String>()
    /**
     * Paired devices in the same order as bluetoothDevices; saveSelectedPrinter reads the address
     * from here by the radio button's index.
     */
    private val bluetoothDeviceList = mutableListOf<BluetoothDevice>()
    /**
     * Buttons created for each device in list order, so indexOf on a checked button yields the
     * device index.
     */
    private val printerRadioButtons = mutableListOf<RadioButton>()

    /**
     * True until onCreate finishes; while set, saveReceiptSettings returns at once, so values set
     * while loading are not written straight back.
     */
    private var isInitialLoad = true
    /**
     * Absolute path of the last uploaded logo in this screen's lifetime; saveReceiptSettings
     * writes it again each time it runs.
     */
    private var pendingLogoPath: String? = null

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires. GetContent hands back null when the user cancels, and then
     * nothing is saved.
     */
    private val logoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) saveLogoFromUri(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide the default ActionBar
        supportActionBar?.hide()

        setContentView(R.layout.activity_printer_settings)

        sharedPreferences = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE)

        // Views must be bound before any step below touches them.
        bindViews()
        // Both spinner adapters must be set before loadSettings, since setSelection picks a
        // position in the adapter.
        setupFontSizeSpinner()
        setupLineHeightSpinner()
        // Loading runs before setupListeners, so checking buttons and setting switches here
        // triggers no save.
        loadSettings()
        // Lists paired printers or asks for Bluetooth permissions; when asking, the list is built
        // later in onRequestPermissionsResult.
        setupPrinterRadioButtons()
        setupListeners()

        btnTestPrint.setOnClickListener { PrinterHelper.printTestMessage(this) }
        btnSavePrinter.setOnClickListener { saveSelectedPrinter() }
        btnSaveAll.setOnClickListener { saveAllSettings() }
        // Opens the system picker limited to image MIME types; the result reaches saveLogoFromUri
        // through logoPickerLauncher.
        btnUploadLogo.setOnClickListener { logoPickerLauncher.launch("image/*") }

        // From here on, each listener change persists the receipt settings.
        isInitialLoad = false
    }

    private fun bindViews() {
        radioGroupSelectPrinter = findViewById(R.id.radioGroupSelectPrinter)
        tvNoPrinterAvailable = findViewById(R.id.tvNoPrinterAvailable)
        btnTestPrint = findViewById(R.id.btnTestPrint)
        btnSavePrinter = findViewById(R.id.btnSavePrinter)
        btnSaveAll = findViewById(R.id.btnSaveAll)

        spinnerFontSize = findViewById(R.id.spinnerFontSize)
        spinnerLineHeight = findViewById(R.id.spinnerLineHeight)
        etPaperWidth = findViewById(R.id.etPaperWidth)
        radioGroupAlignment = findViewById(R.id.radioGroupAlignment)
        checkKitchenReceipt = findViewById(R.id.checkKitchenReceipt)
        radioGroupNumberOfPrints = findViewById(R.id.radioGroupNumberOfPrints)
        radioGroupReceiptLanguage = findViewById(R.id.radioGroupReceiptLanguage)
        switchQRCode = findViewById(R.id.switchQRCode)
        switchFontBold = findViewById(R.id.switchFontBold)

        btnUploadLogo = findViewById(R.id.btnUploadLogo)
        imgLogoPreview = findViewById(R.id.imgLogoPreview)
        etRestaurantName = findViewById(R.id.etRestaurantName)
        etRestaurantNumber = findViewById(R.id.etRestaurantNumber)
        etRestaurantWebsite = findViewById(R.id.etRestaurantWebsite)
        etRestaurantAddress = findViewById(R.id.etRestaurantAddress)
        etVatId = findViewById(R.id.etVatId)
        etStoreId = findViewById(R.id.etStoreId)
        etFooterText = findViewById(R.id.etFooterText)
    }

    private fun setupFontSizeSpinner() {
        // Options are shown as text; saveReceiptSettings turns the selected text back into a
        // number through parseFontSize.
        val options = PrinterSettingsStore.FONT_SIZE_OPTIONS.map { it.toString() }
        spinnerFontSize.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            options,
        )
    }

    private fun setupLineHeightSpinner() {
        // Shown as text, but saving reads the selected position back into LINE_SPACING_OPTIONS, so
        // the spinner order must match that list.
        val options = PrinterSettingsStore.LINE_SPACING_OPTIONS.map { it.toString() }
        spinnerLineHeight.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            options,
        )
    }

    private fun setupListeners() {
        // Each receipt control saves the whole receipt form, so text fields are also stored with
        // their current content whenever one of these controls changes.
        radioGroupNumberOfPrints.setOnCheckedChangeListener { _, _ -> saveReceiptSettings() }
        spinnerFontSize.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                saveReceiptSettings()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerLineHeight.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                saveReceiptSettings()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        radioGroupAlignment.setOnCheckedChangeListener { _, _ -> saveReceiptSettings() }
        checkKitchenReceipt.setOnCheckedChangeListener { _, _ -> saveReceiptSettings() }
        switchQRCode.setOnCheckedChangeListener { _, _ -> saveReceiptSettings() }
        switchFontBold.setOnCheckedChangeListener { _, _ -> saveReceiptSettings() }
        // The language change is saved before LanguageHelper is notified, so the stored "language"
        // value is already updated when the notification goes out.
        radioGroupReceiptLanguage.setOnCheckedChangeListener { _, _ ->
            saveReceiptSettings()
            LanguageHelper.notifyLanguageChanged()
        }
    }

    private fun loadSettings() {
        // Stored values other than 2 or 3, including a missing key read as 1, check the
        // single-print button.
        when (sharedPreferences.getInt("no_of_print", 1)) {
            2 -> findViewById<RadioButton>(R.id.radioNumberOfPrints2).isChecked = true
            3 -> findViewById<RadioButton>(R.id.radioNumberOfPrints3).isChecked = true
            else -> findViewById<RadioButton>(R.id.radioNumberOfPrints1).isChecked = true
        }

        val fontSize = PrinterSettingsStore.getFontSize(this)
        val fontIndex = PrinterSettingsStore.FONT_SIZE_OPTIONS.indexOf(fontSize)
        // indexOf gives -1 when the stored size is not among the options, and coerceAtLeast(0)
        // then selects the first option instead of failing.
        spinnerFontSize.setSelection(fontIndex.coerceAtLeast(0))

        val lineHeight = PrinterSettingsStore.getLineSpacingLevel(this)
        val lineIndex = PrinterSettingsStore.LINE_SPACING_OPTIONS.indexOf(lineHeight)
        // Same fallback as the font size: an unknown stored level selects position 0.
        spinnerLineHeight.setSelection(lineIndex.coerceAtLeast(0))

        etPaperWidth.setText(PrinterSettingsStore.getPrinterWidth(this).toString())

        // Any alignment other than "left" or "right" checks the center button.
        when (PrinterSettingsStore.getAlignment(this)) {
            "left" -> findViewById<RadioButton>(R.id.radioAlignLeft).isChecked = true
            "right" -> findViewById<RadioButton>(R.id.radioAlignRight).isChecked = true
            else -> findViewById<RadioButton>(R.id.radioAlignCenter).isChecked = true
        }

        checkKitchenReceipt.isChecked = PrinterSettingsStore.isKitchenReceiptEnabled(this)
        switchQRCode.isChecked = sharedPreferences.getBoolean("qr_code_enabled", false)
        // Bold is kept as an Int, 1 for on and 0 for off; with no stored value the default of 1
        // turns the switch on.
        switchFontBold.isChecked = sharedPreferences.getInt("bold", 1) == 1

        // English = "en", German = "gr"
        if (PrinterSettingsStore.getLanguage(this) == "en") {
            findViewById<RadioButton>(R.id.radioLanguageEnglish).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.radioLanguageGerman).isChecked = true
        }

        // Header fields default to empty text when no value is stored.
        etRestaurantName.setText(sharedPreferences.getString("header_restaurant_name", ""))
        etRestaurantNumber.setText(sharedPreferences.getString("header_restaurant_number", ""))
        etRestaurantWebsite.setText(sharedPreferences.getString("header_restaurant_website", ""))
        etRestaurantAddress.setText(sharedPreferences.getString("header_restaurant_address", ""))
        etVatId.setText(sharedPreferences.getString("header_vat_id", ""))
        etStoreId.setText(sharedPreferences.getString("header_store_id", ""))
        etFooterText.setText(PrinterSettingsStore.getFooterText(this))

        loadLogoPreview(PrinterSettingsStore.getHeaderLogoPath(this))
    }

    /**
     * An empty path or a path whose file no longer exists hides the preview instead of showing a
     * broken image.
     */
    private fun loadLogoPreview(path: String) {
        if (path.isNotEmpty() && File(path).exists()) {
            // A new upload keeps the same path, so the old URI is cleared for the view to load it again.
            imgLogoPreview.setImageURI(null)
            imgLogoPreview.setImageURI(Uri.fromFile(File(path)))
            imgLogoPreview.visibility = View.VISIBLE
        } else {
            imgLogoPreview.visibility = View.GONE
        }
    }

    /**
     * Copies the picked image into app storage under a fixed name, so each upload replaces the
     * previous logo file, then stores its path and refreshes the preview.
     */
    private fun saveLogoFromUri(uri: Uri) {
        try {
            val destFile = File(filesDir, "header_logo.png")
            // openInputStream returns null when the provider cannot open the URI; the ?.use then
            // skips the copy.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
            pendingLogoPath = destFile.absolutePath
            // The path is stored at once, not only when the receipt settings are saved next.
            sharedPreferences.edit()
                .putString("header_logo_path", destFile.absolutePath)
                .apply()
            loadLogoPreview(destFile.absolutePath)
            showSaveStatus(getString(R.string.logo_saved), true)
        } catch (e: Exception) {
            // Any failure while reading or writing shows a long toast with the exception message,
            // or an empty message when there is none.
            Toast.makeText(this, getString(R.string.logo_save_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The printer is saved first, then the receipt form, then the success dialog is shown.
     */
    private fun saveAllSettings() {
        saveSelectedPrinter()
        saveReceiptSettings()
        showSaveStatus(getString(R.string.settings_saved_successfully), true)
    }

    private fun saveReceiptSettings() {
        // Skips the write while onCreate is still loading values into the controls.
        if (isInitialLoad) return

        // The checked button id maps to a count; no checked button or an unknown id gives 1.
        val numberOfPrints = when (radioGroupNumberOfPrints.checkedRadioButtonId) {
            R.id.radioNumberOfPrints2 -> 2
            R.id.radioNumberOfPrints3 -> 3
            else -> 1
        }

        val fontSize = PrinterSettingsStore.parseFontSize(
            spinnerFontSize.selectedItem?.toString(),
        )

        // Get line height
        val lineHeight = PrinterSettingsStore.LINE_SPACING_OPTIONS.getOrNull(
            spinnerLineHeight.selectedItemPosition,
        ) ?: PrinterSettingsStore.DEFAULT_LINE_SPACING

        val printerWidth = PrinterSettingsStore.parsePrinterWidth(etPaperWidth.text.toString())

        // Anything other than the left or right button, including no checked button, is stored as
        // "center".
        val alignment = when (radioGroupAlignment.checkedRadioButtonId) {
            R.id.radioAlignLeft -> "left"
            R.id.radioAlignRight -> "right"
            else -> "center"
        }

        // English = "en", German = "gr"
        val language = when (radioGroupReceiptLanguage.checkedRadioButtonId) {
            R.id.radioLanguageEnglish -> "en"
            else -> "gr"
        }

        // All fields go into one editor and are applied together, so stored receipt settings
        // always come from one read of the form. Header texts are trimmed, so "  Cafe " is stored
        // as "Cafe".
        sharedPreferences.edit()
            .putInt("no_of_print", numberOfPrints)
            .putInt("receipt_font_size", fontSize)
            .putInt("line_height_adjust", lineHeight)
            .putInt("printer_width_px", printerWidth)
            .putString("text_alignment", alignment)
            .putString("language", language)
            .putBoolean("kitchen_receipt_enabled", checkKitchenReceipt.isChecked)
            .putBoolean("qr_code_enabled", switchQRCode.isChecked)
            .putInt("bold", if (switchFontBold.isChecked) 1 else 0)
            .putString("header_restaurant_name", etRestaurantName.text.toString().trim())
            .putString("header_restaurant_number", etRestaurantNumber.text.toString().trim())
            .putString("header_restaurant_website", etRestaurantWebsite.text.toString().trim())
            .putString("header_restaurant_address", etRestaurantAddress.text.toString().trim())
            .putString("header_vat_id", etVatId.text.toString().trim())
            .putString("header_store_id", etStoreId.text.toString().trim())
            .putString("footer_text", etFooterText.text.toString().trim())
            .apply()

        // Written in a separate edit after the main batch, and only after a logo was uploaded in
        // this screen.
        pendingLogoPath?.let {
            sharedPreferences.edit().putString("header_logo_path", it).apply()
        }
    }

    /**
     * Resets all three Bluetooth lists and the radio group before filling them again, so no
     * entries pile up across calls.
     */
    private fun setupPrinterRadioButtons() {
        bluetoothDevices.clear()
        bluetoothDeviceList.clear()
        printerRadioButtons.clear()
        radioGroupSelectPrinter.removeAllViews()

        // With permissions missing, nothing is listed now; the list is built in
        // onRequestPermissionsResult once the user grants them.
        if (checkBluetoothPermissions()) {
            scanBluetoothDevices()
            createPrinterRadioButtons()
            loadSavedPrinterSelection()
        } else {
            requestBluetoothPermissions()
        }
    }

    /**
     * Builds one radio button per device name; with no devices it shows the no-printer message and
     * hides the group instead.
     */
    private fun createPrinterRadioButtons() {
        printerRadioButtons.clear()
        radioGroupSelectPrinter.removeAllViews()

        if (bluetoothDevices.isEmpty()) {
            tvNoPrinterAvailable.visibility = View.VISIBLE
            radioGroupSelectPrinter.visibility = View.GONE
            return
        }

        tvNoPrinterAvailable.visibility = View.GONE
        radioGroupSelectPrinter.visibility = View.VISIBLE

        for (index in bluetoothDevices.indices) {
            val radioButton = RadioButton(this).apply {
                // Each button needs its own id, or the RadioGroup could not track which one is
                // checked.
                id = View.generateViewId()
                text = bluetoothDevices[index]
                setTextColor(ContextCompat.getColorStateList(this@PrinterSettingsActivity, R.color.radio_text_color))
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                // The standard circle is removed; the custom background drawable and color state
                // list show the checked state.
                buttonDrawable = null
                background = ContextCompat.getDrawable(this@PrinterSettingsActivity, R.drawable.radio_button_custom)
                gravity = Gravity.CENTER_VERTICAL
                // setPadding and the margins below take raw pixels, so their on-screen size
                // depends on screen density; textSize is in sp.
                setPadding(32, 24, 32, 24)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = 8
                    bottomMargin = 8
                }
            }
            printerRadioButtons.add(radioButton)
            radioGroupSelectPrinter.addView(radioButton)
        }
    }

    /**
     * Matches by stored address first, since names can repeat, then falls back to the stored name.
     * For example, if the saved address is no longer paired but a device with the same name is,
     * that device is checked. With no match, the first printer is checked.
     */
    private fun loadSavedPrinterSelection() {
        val savedAddress = sharedPreferences.getString("selected_printer_address", "").orEmpty()
        val savedName = sharedPreferences.getString("selected_printer_name", "").orEmpty()

        var selectedIndex = -1
        if (savedAddress.isNotEmpty()) {
            selectedIndex = bluetoothDeviceList.indexOfFirst { it.address == savedAddress }
        }
        if (selectedIndex == -1 && savedName.isNotEmpty()) {
            // indexOf returns the first device with that name when several share it.
            selectedIndex = bluetoothDevices.indexOf(savedName)
        }

        if (selectedIndex in 0 until printerRadioButtons.size) {
            printerRadioButtons[selectedIndex].isChecked = true
        } else if (printerRadioButtons.isNotEmpty()) {
            printerRadioButtons[0].isChecked = true
        }
    }

    private fun saveSelectedPrinter() {
        val checkedId = radioGroupSelectPrinter.checkedRadioButtonId
        // checkedRadioButtonId is -1 when the group has no checked button.
        if (checkedId == -1) {
            Toast.makeText(this, R.string.please_select_printer_first, Toast.LENGTH_SHORT).show()
            return
        }
        val checkedButton = findViewById<RadioButton>(checkedId)
        // The button's position in printerRadioButtons is the device index; a button not found
        // there gives -1 and is rejected below.
        val printerIndex = printerRadioButtons.indexOf(checkedButton)
        if (printerIndex < 0 || printerIndex >= bluetoothDeviceList.size) {
            Toast.makeText(this, R.string.please_select_printer_first, Toast.LENGTH_SHORT).show()
            return
        }
        val device = bluetoothDeviceList[printerIndex]
        sharedPreferences.edit()
            .putString("selected_printer_address", device.address)
            .putString("selected_printer_name", bluetoothDevices[printerIndex])
            .apply()
        showSaveStatus(getString(R.string.printer_saved_successfully), true)
    }

    /**
     * From Android 12 (API 31), scanning and connecting need the runtime BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT permissions. Both must be granted. Older versions declare Bluetooth
     * permissions at install time, so this returns true there.
     */
    private fun checkBluetoothPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 100 is matched in onRequestPermissionsResult; on versions below API 31
            // nothing is requested.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ),
                100,
            )
        }
    }

    private fun scanBluetoothDevices() {
        // From API 31 the adapter comes from BluetoothManager; older versions use the deprecated
        // default adapter. Any exception while getting it is treated as having no adapter.
        val bluetoothAdapter = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            } else {
                @Suppress("DEPRECATION")
                BluetoothAdapter.getDefaultAdapter()
            }
        } catch (_: Exception) {
            null
        }

        // With no adapter, Bluetooth off or permissions missing, the lists stay empty, and
        // createPrinterRadioButtons then shows the no-printer message.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled || !checkBluetoothPermissions()) {
            return
        }

        try {
            // Only already paired devices are listed; no discovery scan is started, so a printer
            // must be paired in system settings first.
            for (device in bluetoothAdapter.bondedDevices) {
                val deviceName = device.name ?: "Unknown Device"
                bluetoothDevices.add(deviceName)
                bluetoothDeviceList.add(device)
            }
        } catch (_: SecurityException) {
            Toast.makeText(this, R.string.bluetooth_permission_required, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows a small title-less dialog near the top of the screen that closes itself after two
     * seconds. It cannot be dismissed with back or by tapping outside, so the timer is its only
     * way to close.
     */
    private fun showSaveStatus(message: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)

        val textView = TextView(this).apply {
            text = message
            setTextColor(ContextCompat.getColor(this@PrinterSettingsActivity, R.color.text_primary))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(40, 30, 40, 30)
            background = ContextCompat.getDrawable(this@PrinterSettingsActivity, R.drawable.popup_status_border)
        }

        // The transparent window background lets the popup_status_border drawable of the text view
        // form the visible frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setContentView(textView)
        val window = dialog.window
        window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        window?.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        val params = window?.attributes
        if (params != null) {
            // Converts 100 dp into pixels for the offset below the top edge; at a density of 2.0
            // that gives 200 px.
            params.y = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                100f,
                resources.displayMetrics,
            ).toInt()
        }
        if (window != null && params != null) {
            window.attributes = params
        }

        dialog.show()
        // Posted on the main looper so the dismiss runs on the UI thread 2000 ms after showing.
        Handler(Looper.getMainLooper()).postDelayed({
            // The dialog may already be gone by the time this runs, so it is dismissed only if
            // still showing, and not after the screen was destroyed, which removed its window.
            if (dialog.isShowing && !isDestroyed) dialog.dismiss()
        }, 2000)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the Bluetooth request with code 100 is handled here.
        if (requestCode == 100) {
            // Each requested permission must be granted, and an empty result counts as denied, so
            // the printer list is only built with full access. It runs the same three steps as
            // setupPrinterRadioButtons without clearing again, since the lists were already
            // cleared before the request.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                scanBluetoothDevices()
                createPrinterRadioButtons()
                loadSavedPrinterSelection()
            }
        }
    }
}
