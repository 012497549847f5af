/*
 * Connects to the device in MobiPorcu.mDevice over an RFCOMM socket, configures it with text
 * commands, then listens on a thread for one reading and hands it to func. All connection state is
 * shared through MobiPorcu's static fields: mBluetoothSocket, mIsConnected and mIsListening.
 * createService is the entry point: when not connected it runs ConnectToDevice, whose
 * onPostExecute sends the setup commands and starts a BluetoothServer. When already connected it
 * drains pending input and starts a fresh BluetoothServer. Each BluetoothServer delivers at most
 * one value and then ends, so createService must be called again for each new reading.
 */
package com.prilara.mobiporcu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import io.sentry.Sentry
import java.util.UUID

class BluetoothService(val context: Context, val func: (String) -> Unit, val imgBt: ImageView?)
{
    companion object {
        /**
         * Kept in the companion, so every instance shares this UUID and the adapter below.
         */
        var mUUID = "00001101-0000-1000-8000-00805F9B34FB"
        private var mBluetoothAdapter: BluetoothAdapter? = null
        /** The listener last started; createService lets it end before starting the next. */
        private var mServer: Thread? = null
    }

    class ConnectToDevice(val imgBt: ImageView?, val func: (String) -> Unit, val service: BluetoothService, c: Context) : AsyncTask<Void, Void, String>() {
        /**
         * Stays true unless both connection attempts fail; onPostExecute reads it instead of the
         * task result.
         */
        private var connectSuccess = true
        private val context: Context = c

        override fun doInBackground(vararg p0: Void?): String? {
            try {
                // Skips connecting only when mIsConnected is true and no socket exists.
                if (MobiPorcu.mBluetoothSocket != null || !MobiPorcu.mIsConnected) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    val device = mBluetoothAdapter!!.getRemoteDevice(MobiPorcu.mDevice?.address)
                    MobiPorcu.mBluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(
                        UUID.fromString(mUUID)
                    )
                    // Discovery is cancelled before connect() because a running discovery slows
                    // down or disrupts a connection attempt.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
                    MobiPorcu.mBluetoothSocket!!.connect()
                }
            } catch (e: Exception) {
                try {
                    // Fallback path: uses reflection to open an RFCOMM socket on channel 1. If
                    // mDevice is null, the result is null, the !! throws, and connectSuccess
                    // becomes false.
                    MobiPorcu.mBluetoothSocket = MobiPorcu.mDevice?.javaClass?.getMethod(
                        "createRfcommSocket",
                        Int::class.javaPrimitiveType
                    )?.invoke(MobiPorcu.mDevice, 1) as BluetoothSocket?
                    MobiPorcu.mBluetoothSocket!!.connect()
                    Log.e("Bluetooth", "Connected")
                } catch (e: Exception) {
                    connectSuccess = false
                    Log.e("Bluetooth", "Couldn't establish Bluetooth connection!")
                }
            }
            return null
        }

        /**
         * Runs on the UI thread, so it is the point where toasts and the icon are updated.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (!connectSuccess) {
                Toast.makeText(context, "Veuillez rapprocher le bâton", Toast.LENGTH_SHORT).show()
                Log.i("Bluetooth", "Couldn't connect")
                imgBt?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bt_disconnected))
            } else {
                Toast.makeText(context, "Connecté au bâton", Toast.LENGTH_SHORT).show()
                imgBt?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bt_connected))

                //TODO add a recognition and save option ?
                // Configure the reader before listening
                service.sendCommand("p\r\n")
                service.sendCommand("vw 9 0\r\n")
                service.sendCommand("vw 300 2\r\n")
                service.sendCommand("vw 4 0\r\n")
                service.sendCommand("vw 332 1\r\n")
                // Set before the server starts: its loop ends at once while mIsConnected is false.
                // The loop also needs mIsListening to be true, and nothing on this path sets it.
                MobiPorcu.mIsConnected = true
                // Must be created after connect(), because the server captures the socket's input
                // stream when it is constructed.
                val bluetoothServer = BluetoothServer(func)
                mServer = bluetoothServer
                bluetoothServer.start()
            }
        }
    }

    class BluetoothServer(val func: (String) -> Unit): Thread() {

        /**
         * Taken once at construction, so a socket replaced later is not seen by this thread.
         */
        private val inputStream = MobiPorcu.mBluetoothSocket?.inputStream

        /**
         * Discards everything currently buffered, in chunks of up to 1024 bytes; the !! throws if
         * the socket had no stream.
         */
        fun clear() {
            while (inputStream!!.available() > 0) {
                val trash = ByteArray(1024)
                inputStream.read(trash)
            }
        }

        override fun run() {
            var received = ""

            // Both shared flags are checked on every pass, so clearing either one ends the thread
            // at its next check.
            while (MobiPorcu.mIsConnected && MobiPorcu.mIsListening) {
                try {
                    // If the stream is null, the pass is skipped and polling continues.
                    val readBuffer = ByteArray(inputStream?.available() ?: continue)

                    // Exactly 25 available bytes are treated as one whole frame. Indexes 8 to 22
                    // inclusive give 15 bytes, which go to func.
                    if (readBuffer.size == 25) {
                        inputStream.read(readBuffer, 0, readBuffer.size)
                        Log.i("server", "if")
                        Log.i("server", String(readBuffer))
                        val str = readBuffer.slice(8..22).toByteArray()
                        Log.i("server", "OK $str")
                        func(String(str))
                        Log.i("break", "break")
                        return
                    } else {
                        inputStream.read(readBuffer, 0, readBuffer.size)

                        if (readBuffer.isEmpty()) {
                            continue
                        }
                        received += String(readBuffer)

                        Log.i("server", "${readBuffer.size} $received")

                        // Waits for a trailing newline. Text containing "OK" is held back, and it
                        // is reset, wherever the "OK" stands; for example, "OK\r\n" is
                        // dropped.
                        if (received[received.length - 1] != '\n' || received.contains("OK")) {
                            if (received.contains("OK")) {
                                received = ""
                            }
                            continue
                        }

                        // Index 22 needs at least 23 characters, so shorter lines are discarded.
                        if (received.length < 23)
                        {
                            received = ""
                            continue
                        }

                        val slice = received.toByteArray().slice(8..22).toByteArray()
                        Log.i("server", "OK bis $slice")
                        func(String(slice))
                        return
                    }
                } catch (e: Exception) {
                    Log.e("client", "Cannot read data", e)
                    Sentry.captureException(e)
                    // The link is lost: the loop ends, and the next createService connects again
                    MobiPorcu.mIsConnected = false
                }
            }
            Log.i("break", "break")
        }
    }

    /**
     * Does nothing if no socket is open.
     */
    fun purgeBt() {
        sendCommand("clear_session all\r\n")
    }

    fun createService()
    {
        if (!MobiPorcu.mIsConnected) {
            ConnectToDevice(imgBt, func, this, context).execute()
        } else {
            Log.i("CREATE", "BluetoothServer")
            // mIsListening is set false while draining so that a running loop can exit. A separate
            // instance is used only for clear(), and a new one is started to listen.
            // The running loop is waited for, so that only one thread reads.
            MobiPorcu.mIsListening = false
            if (mServer != Thread.currentThread()) mServer?.join()
            BluetoothServer(func).clear()
            MobiPorcu.mIsListening = true
            mServer = BluetoothServer(func).apply { start() }
        }
    }

    /**
     * Failures are printed and swallowed, so callers cannot tell whether a command was sent.
     */
    private fun sendCommand(input: String) {
        if (MobiPorcu.mBluetoothSocket != null) {
            try {
                MobiPorcu.mBluetoothSocket!!.outputStream.write(input.toByteArray())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun disconnect() {
        if (MobiPorcu.mBluetoothSocket != null) {
            try {
                // If close() throws, the socket reference and mIsConnected keep their old values.
                // Otherwise a clear mIsConnected stops any listener loop.
                MobiPorcu.mBluetoothSocket!!.close()
                MobiPorcu.mBluetoothSocket = null
                MobiPorcu.mIsConnected = false
                imgBt?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bt_disconnected))

            } catch (e: Exception) {
                Log.e("Disconnect", "error")
                e.printStackTrace()
            }
        }
    }

}
