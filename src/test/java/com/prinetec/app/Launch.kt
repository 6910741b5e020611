/*
 * Drives the real screens under Robolectric with native graphics at 360 by 740 dp, so layouts get
 * real sizes and the drawn bitmap has pixels. The server is written to Prefs before LoginActivity
 * is built. Each screen is dumped by show, which prints visible text depth first and writes a PNG.
 * A login counts as done when the activity finishes, and its next started intent then builds
 * MainActivity.
 */
package com.prinetec.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (start.sh), not a test: opens LoginActivity, the launcher, against the server
 * given by -Dserver, prints what the screen shows and saves target/login.png; with -Demail and
 * -Dpassword it then logs in and does the same for the dashboard (target/home.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class Launch {
    @Test fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        Prefs(ctx).server = System.getProperty("server") ?: Prefs.DEFAULT_SERVER
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        show(login, "login")
        // Without an email, only the login screen is shown.
        val email = System.getProperty("email") ?: return
        login.findViewById<TextInputEditText>(R.id.inputEmail).setText(email)
        login.findViewById<TextInputEditText>(R.id.inputPassword).setText(System.getProperty("password").orEmpty())
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Ends when the login either finished or shows its error; otherwise waitFor fails after
        // ten seconds.
        waitFor { login.isFinishing || login.findViewById<View>(R.id.txtError).visibility == View.VISIBLE }
        // On failure the login screen is dumped again, error included, overwriting login.png.
        if (!login.isFinishing) return show(login, "login")
        // Built from the intent LoginActivity started, so whatever that intent carries reaches
        // MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        waitFor { main.findViewById<View>(R.id.txtEmpty).visibility == View.GONE }
        show(main, "home")
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== $name screen ==")
        fun walk(v: View) {
            // A hidden or gone view skips its whole subtree.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; the target folder must already exist, or
        // opening the stream throws.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screenshot: target/$name.png)")
    }
}
