/*
 * Content-type function that returns null for every item it is given.
 */
package com.garnovo.postspeak.ui.history

object ItemsDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null;
}
