/*
 * A content-type function that ignores its item and always returns null.
 */
package ru.norveza.client.ui.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
