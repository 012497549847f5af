/*
 * The app's host here: starts the stand-in farm server (stubs/) on the port the build gives the app,
 * starts MainActivity from the real manifest under Robolectric, signs in as the farm's user and lets
 * the first synchronisation run, then prints what the screen shows and saves a picture of it to
 * target/screen.png. Run by the README's start command.
 */
package com.prilara.mobiporcu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import com.prilara.mobiporcu.stubs.FarmServer
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        val farm = FarmServer(URI(System.getProperty("mbprcu.server")).port).apply { start() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // No user yet: the app asks to sign in; sign in as the farm's user and wait for the synchro
        val user = farm.list("users")[0]
        val signIn = ShadowDialog.getLatestDialog()
        signIn.findViewById<EditText>(R.id.edit_user_code).setText(user["User_code"].asString)
        signIn.findViewById<EditText>(R.id.edit_user_pwd).setText(user["User_pwd"].asString)
        signIn.findViewById<Button>(R.id.btn_login).performClick()
        val end = System.currentTimeMillis() + 10_000
        while (MobiPorcu.mUser.Last_dbts in listOf(null, "0") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Signed in as ${MobiPorcu.mUser.User}; synchronised up to ${MobiPorcu.mUser.Last_dbts}: " +
            "${DatabaseHandler(activity, MobiPorcu.dbVersion).listAllAnimals().size} animals")
        farm.stop()
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        val shown = mutableListOf<String>()
        texts(decor, shown)
        println("Screen shows:\n" + shown.joinToString("\n") { "  $it" })
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture saved to target/screen.png")
    }
}
