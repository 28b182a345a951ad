/*
 * Converts between KClass and java.lang.Class by reading jClass from Kotlin's
 * ClassBasedDeclarationContainer, with a variant that maps primitive classes to their wrapper
 * types.
 */
package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

fun <T : Any> getJavaClass(kClass: KClass<T>): Class<T> {
    return (kClass as ClassBasedDeclarationContainer).jClass as Class<T>
}

// primitive classes are mapped to their wrapper classes
fun <T : Any> getJavaObjectType(kClass: KClass<T>): Class<T> {
    val jClass = (kClass as ClassBasedDeclarationContainer).jClass
    if (!jClass.isPrimitive) {
        return jClass as Class<T>
    } else {
        // Example: Int::class holds the primitive int class, whose name "int" maps to
        // Integer::class.java; a non-primitive such as String::class returns its jClass unchanged.
        return when (jClass.name) {
            "boolean" -> java.lang.Boolean::class.java
            "char" -> Character::class.java
            "byte" -> java.lang.Byte::class.java
            "short" -> java.lang.Short::class.java
            "int" -> Integer::class.java
            "long" -> java.lang.Long::class.java
            "float" -> java.lang.Float::class.java
            "double" -> java.lang.Double::class.java
            "void" -> Void::class.java
            else -> jClass
        } as Class<T>
    }
}

fun <T : Any> getKotlinClass(clazz: Class<T>): KClass<T> {
    return clazz.kotlin
}
