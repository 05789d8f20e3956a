package com.drateto.chat

/**
 * Turns an index into the key of the item at that index in the snapshot. An out-of-range index
 * throws.
 */
class ItemKeyFunction(
    private val keyProvider: (Any) -> Any,
    private val itemsSnapshot: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyProvider(itemsSnapshot[index])
}
