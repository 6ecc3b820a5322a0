/*
 * Turns a list index into the content type of the item at that index.
 */
package com.garnovo.postspeak.ui.history

class ItemsContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index]);
}
