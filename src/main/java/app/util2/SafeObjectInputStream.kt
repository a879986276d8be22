package app.util2

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * An ObjectInputStream for serialized string lists: it resolves only the list classes that
 * ObjectOutputStream writes for common lists, their element arrays, String and a few boxed
 * values. A stream naming another class is refused with InvalidClassException, before that
 * class is loaded.
 */
class SafeObjectInputStream(input: InputStream) : ObjectInputStream(input) {

    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        if (desc.name !in ALLOWED_CLASSES) {
            throw InvalidClassException(desc.name, "Class not allowed in a string list")
        }
        return super.resolveClass(desc)
    }

    /** Proxy classes are never part of a string list. */
    override fun resolveProxyClass(interfaces: Array<out String>): Class<*> {
        throw InvalidClassException(interfaces.joinToString(), "Proxy class not allowed in a string list")
    }

    private companion object {
        val ALLOWED_CLASSES = setOf(
            "java.util.ArrayList",
            // Arrays.asList and Kotlin's listOf(a, b, ...), with their backing arrays
            "java.util.Arrays\$ArrayList",
            "[Ljava.lang.String;",
            "[Ljava.lang.Object;",
            "java.util.Collections\$SingletonList",
            "java.util.Collections\$EmptyList",
            "kotlin.collections.EmptyList",
            // Collections.unmodifiableList writes its superclasses too
            "java.util.Collections\$UnmodifiableRandomAccessList",
            "java.util.Collections\$UnmodifiableList",
            "java.util.Collections\$UnmodifiableCollection",
            "java.lang.String",
            // Boxed values a mode 4 list may hold; Number is written as their superclass
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Boolean",
        )
    }
}
