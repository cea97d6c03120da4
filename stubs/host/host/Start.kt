// The start: FooMMS launched on the handset stand-in under Robolectric, as a user meets it. It saves
// target/start-prompt.png (the first screen) and target/start.png (after the user allows).
package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.velneto.foomms.MainActivity
import org.velneto.foomms.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class Start {

    @Test
    fun start() {
        Handset.install()
        FoodjisApp.install()
        Handset.seed()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        Handset.settle()
        println("saved " + Handset.shot(main, "start-prompt"))
        Handset.tap(main, main.getString(R.string.allow))
        Handset.allow(main)
        Handset.tap(main, main.getString(R.string.become_default))
        Handset.acceptRole()
        screen.pause().resume()
        Handset.settle()
        println("saved " + Handset.shot(main, "start"))
    }
}
