/*
 * Returns the shared Platform instance; @JvmStatic lets Java call getInstance() statically.
 */
package rs.lib

object LibraryContext {
    @JvmStatic
    fun getInstance(): Platform = Platform.getInstance()
}
