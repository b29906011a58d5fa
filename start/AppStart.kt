import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.pribezo.autoexpert.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.InspectionServer
import java.io.File
import java.time.Duration

/**
 * The app's start here, where Robolectric is the app's host: the stand-in server on 127.0.0.1, the
 * launcher activity, then each activity that the app starts, as Android would start it; a PNG of
 * each screen reached goes under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = InspectionServer.start(0)
        System.setProperty("api.server", server.url())
        println("Server: " + server.url())
        val screens = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var count = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val file = File(screens, "${++count}-${activity.javaClass.simpleName}.png")
            save(activity.window.decorView, file)
            println("Screen: " + file.absolutePath)
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().get()
        }
        server.stop()
    }

    private fun save(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
