package com.pridalin.poswebprint

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID

/**
 * A bonded Bluetooth printer from Robolectric's shadows, whose socket records the bytes it is
 * sent, and a MockWebServer that the JVM's proxy settings put in front of every http(s) host.
 */
class PrinterFixture {
    val app: Application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    val device = ShadowBluetoothDevice.newInstance(ADDRESS)
    val backend = MockWebServer()
    private val received = ByteArrayOutputStream()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(device).setName(NAME)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        backend.dispatcher = object : Dispatcher() {
            // The log API is https: its tunnel is seen and refused, no TLS is spoken.
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(if (request.method == "CONNECT") 502 else 200)
        }
        backend.start()
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", backend.hostName)
            System.setProperty("$scheme.proxyPort", backend.port.toString())
        }
        newSocket()
    }

    fun prefs() = app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

    fun savePrinter() {
        prefs().edit().putString("selected_printer_address", ADDRESS).putString("selected_printer_name", NAME).commit()
    }

    /** The shadow hands out one socket until it is reset; each print closes it. */
    fun newSocket() {
        ShadowBluetoothDevice.reset()
        synchronized(received) { received.reset() }
        shadowOf(socket()).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = synchronized(received) { received.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(received) { received.write(b, off, len) }
            override fun flush() {}
        })
    }

    fun socket() = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID())

    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }

    /** Runs the main looper until a toast shows (the print thread ends with one) and returns its text. */
    fun awaitToast(): String {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getLatestToast()?.let { return ShadowToast.getTextOfLatestToast() }
            Thread.sleep(20)
        }
        fail("no toast")
        return ""
    }

    /**
     * Splits the bytes into print jobs: ESC @, then GS v 0 chunks with their data, then the feed
     * and cut. Returns each job's width in bytes and height in dots; fails on anything else.
     */
    fun jobs(): List<Pair<Int, Int>> {
        val data = bytes()
        val jobs = mutableListOf<Pair<Int, Int>>()
        var i = 0
        fun u(k: Int) = data[k].toInt() and 0xFF
        while (i < data.size) {
            assertEquals("init", listOf(0x1B, 0x40), listOf(u(i), u(i + 1)))
            i += 2
            var width = -1
            var height = 0
            while (u(i) == 0x1D && u(i + 1) == 0x76) {
                assertEquals("GS v 0 mode", listOf(0x30, 0x00), listOf(u(i + 2), u(i + 3)))
                val w = u(i + 4) + (u(i + 5) shl 8)
                val h = u(i + 6) + (u(i + 7) shl 8)
                if (width != -1) assertEquals(width, w)
                width = w
                height += h
                i += 8 + w * h
            }
            assertEquals("feed and cut", listOf(0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x01), (i until i + 7).map { u(it) })
            i += 7
            jobs.add(width to height)
        }
        return jobs
    }

    fun close() {
        for (scheme in listOf("http", "https")) {
            System.clearProperty("$scheme.proxyHost")
            System.clearProperty("$scheme.proxyPort")
        }
        backend.shutdown()
    }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        const val NAME = "Kitchen Printer"

        /** Default paper width 550 px in bytes of 8 dots. */
        const val WIDTH_BYTES = (PrinterSettingsStore.DEFAULT_PRINTER_WIDTH + 7) / 8
    }
}
