package com.cymezo.photocollector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start under Robolectric (see README): launches MainActivity against the stand-in server,
 * prints the texts of the screen that shows and saves a picture of it to target/screen.png.
 * With -Daccount and -Dpassword it logs in through the login screen first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {
    @Test
    fun start() {
        val account = System.getProperty("account")
        // Without -Daccount nothing is stored and the login screen shows; a missing password is
        // typed as empty.
        val activity = if (account == null) launch() else loginAs(account, System.getProperty("password") ?: "")
        // Lets the screen's own requests (home's counts) come back before it is read.
        repeat(20) { Thread.sleep(50); idle() }
        val root = activity.window.decorView
        // Hidden views and their children are left out; an empty text field gives its hint in
        // brackets instead.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView -> listOf(v.text.toString().ifEmpty { "[${v.hint ?: ""}]" })
            else -> emptyList()
        }
        println("Screen texts: " + texts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Opening the file fails if the target directory does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
    }
}
