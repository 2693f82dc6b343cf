/*
 * Stand-in for the app protector's bootstrap class that MainActivity calls once when it loads. The
 * protector itself isn't part of this source; this stand-in does nothing and decodes nothing.
 */
package unnamed

@Suppress("ClassName")
object spm {
    @JvmStatic
    fun classes4Init0(index: Int) {
    }
}
