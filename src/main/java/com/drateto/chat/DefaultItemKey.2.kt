package com.drateto.chat

// Default content type for list items: no item has a specific type.
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
