/*
 * Checks how Kotlin class references map onto Java classes for the eight primitive types, for a
 * class with no primitive form and for the primitive void class.
 */
package app.reflect

import org.junit.Assert.assertEquals
import org.junit.Test

class BoxedClassTest {
    @Test
    fun primitiveClassesGiveTheirWrapperAndOthersPassThrough() {
        assertEquals(listOf(java.lang.Boolean::class.javaObjectType, java.lang.Byte::class.javaObjectType,
                java.lang.Short::class.javaObjectType, java.lang.Integer::class.javaObjectType,
                java.lang.Long::class.javaObjectType, java.lang.Character::class.javaObjectType,
                java.lang.Float::class.javaObjectType, java.lang.Double::class.javaObjectType),
                listOf(Boolean::class.java, Byte::class.java, Short::class.java, Int::class.java,
                        Long::class.java, Char::class.java, Float::class.java, Double::class.java))
        // String has no primitive form, so its object type and its Java class are one class.
        assertEquals(String::class.javaObjectType, String::class.java)
        assertEquals(Void.TYPE, Void.TYPE.kotlin.java)
    }
}
