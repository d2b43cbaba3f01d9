/*
 * Another accessor for the Platform singleton; Platform.init() must have run.
 */
package rs.lib

object RsSystemContext {
    fun geti(): Platform = Platform.getInstance()
}
