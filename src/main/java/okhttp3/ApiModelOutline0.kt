/*
 * Top-level helpers that each delegate to one JDK or jsoup call: reading an I/O exception's cause,
 * reading a ClassValue, and creating joiners or futures.
 */
package okhttp3

import java.util.StringJoiner
import java.util.concurrent.CompletableFuture
import org.jsoup.UncheckedIOException

fun UncheckedIOException.unwrapIOException(): java.io.IOException? {
    return cause
}

/**
 * The first get for a class runs the ClassValue's computeValue; later calls for that class return
 * the stored result.
 */
fun ClassValue<*>.getCachedValue(forClass: Class<*>): Any? {
    return get(forClass)
}

fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): java.util.StringJoiner {
    return StringJoiner(delimiter, prefix, suffix)
}

fun <T : Any?> newCompletableFuture(): java.util.concurrent.CompletableFuture<T> {
    return CompletableFuture()
}
