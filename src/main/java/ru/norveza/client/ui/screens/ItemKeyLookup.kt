/*
 * Maps an index to the key of the item there; an index outside items throws.
 */
package ru.norveza.client.ui.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
