/*
 * Posted by JsBridge.bars: applies the page's colour and bar look on the UI thread.
 */
package R

class ThemeBarsTask(private val bridge: JsBridge, private val color: String, private val light: Boolean) : Runnable {
    override fun run() = bridge.activity.applyTheme(color, light)
}
