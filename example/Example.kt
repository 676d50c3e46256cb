import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import mx.taltebex.itaxidriver.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: does the host app's part under Robolectric. It launches MainActivity, the
 * app's launcher activity, and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("${main.javaClass.simpleName} started: \"${main.title}\"")
        printViews(main.window.decorView.findViewById(android.R.id.content), "  ")
    }

    private fun printViews(view: View, indent: String) {
        println("$indent${view.javaClass.simpleName}${(view as? TextView)?.let { ": \"${it.text}\"" } ?: ""}")
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { printViews(group.getChildAt(it), "$indent  ") } }
    }
}
