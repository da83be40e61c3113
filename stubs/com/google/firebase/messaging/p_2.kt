// Stand-in for an R8-shortened Firebase class that no registry serves under this name: a map of
// values by key. m() gives a copy, n(key, value) sets a value.
package com.google.firebase.messaging

class p_2 {
    val values = LinkedHashMap<String, Any?>()

    fun m(): p_2 = p_2().also { it.values.putAll(values) }

    fun n(key: String, value: Any?) {
        values[key] = value
    }
}
