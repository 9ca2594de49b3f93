/*
 * Copies a collection into an array, treating the reported size only as a starting capacity and
 * the iterator as the final word on the count. If the iterator yields more than size, the array
 * grows by about half. If it yields fewer, the result is trimmed. The second overload writes into
 * the caller's array when it is large enough and marks the end with a null. Otherwise it builds a
 * new array with the caller's component type.
 */
package app.collection

import java.util.Arrays

/**
 * Shared zero-length result, so every empty call returns this same instance.
 */
internal val EMPTY = arrayOfNulls<Any?>(0)
fun Collection<*>.toArray(): Array<Any?> {
    var offset = 0
    val size = this.size
    if (size.toLong() == 0L) {
        return EMPTY
    }

    val iterator = iterator()
    // Size was nonzero but the iterator yields nothing, so the result is the same as for an empty
    // collection.
    if (!iterator.hasNext()) {
        return EMPTY
    }

    var array = arrayOfNulls<Any?>(size)
    while (true) {
        array[offset++] = iterator.next()
        if (offset >= array.size) {
            if (!iterator.hasNext()) {
                return array
            }

            // the collection holds more elements than it reported: grow by about half
            var newSize = ((offset * 3 + 1) ushr 1)
            if (newSize <= offset) {
                if (offset >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newSize = Int.MAX_VALUE - 2
            }
            array = Arrays.copyOf(array, newSize)
        } else if (!iterator.hasNext()) {
            // The iterator ran out before size elements, so only the filled prefix is returned.
            return Arrays.copyOf(array, offset)
        }
    }
}

fun Collection<*>.toArray(array: Array<Any?>): Array<Any?> {
    val size = this.size
    var offset = 0
    if (size.toLong() == 0L) {
        // For an empty collection only slot 0 is cleared, and the caller's array is returned.
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    // Allocated with the reported size; the reflective call keeps the runtime element type of the
    // caller's array.
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    while (true) {
        result[offset++] = iterator.next()
        if (offset >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }

            // the collection holds more elements than it reported: grow by about half
            var newSize = ((offset * 3 + 1) ushr 1)
            if (newSize <= offset) {
                if (offset >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newSize = Int.MAX_VALUE - 2
            }
            // After growing, result is no longer the caller's array, so the final trim or return
            // uses the new array.
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            if (result === array) {
                // a null right after the last element marks the end in the caller's array
                array[offset] = null
                return array
            }
            return Arrays.copyOf(result, offset)
        }
    }
}
