package com.garnovo.postspeak.ui.topics


// Content type used for topic items when none is given: always null.
internal object TopicsDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Null for every item gives all topics one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
