/*
 * Builds error texts by appending a status number to a prefix, so "Read failed: " and 2 give "Read
 * failed: 2".
 */
package unnamed

/** Error texts that carry a GATT status: the prefix followed by the status. */
object ErrorTextFormatter {
    fun format(status: Int, prefix: String): String = prefix + status
}
