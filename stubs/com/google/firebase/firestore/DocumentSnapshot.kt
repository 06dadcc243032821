// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: a document as read, and its mapping into the app's model classes.
package com.google.firebase.firestore

import java.lang.reflect.Modifier

class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>?) {

    /** Server timestamps are filled in at commit here, so every behaviour reads the same. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE }

    fun exists(): Boolean = data != null

    fun getString(field: String): String? = when (val value = data?.get(field)) {
        null, is String -> value as String?
        else -> throw RuntimeException("Field '$field' is not a java.lang.String")
    }

    fun <T> toObject(valueType: Class<T>): T? = toObject(valueType, ServerTimestampBehavior.NONE)

    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? =
        data?.let { toBean(it, valueType, id) }
}

/**
 * Builds [type] through its no-argument constructor (Kotlin makes one when every parameter has a
 * default), then sets each field found in [data] by name; the @DocumentId field gets [documentId].
 * Keys the class lacks are ignored, fields the data lacks keep their defaults.
 */
internal fun <T> toBean(data: Map<String, Any?>, type: Class<T>, documentId: String?): T {
    val constructor = try {
        type.getDeclaredConstructor()
    } catch (e: NoSuchMethodException) {
        throw RuntimeException("Class ${type.name} needs a no-argument constructor (defaults for every property)", e)
    }
    constructor.isAccessible = true
    val bean = constructor.newInstance()
    for (field in type.declaredFields) {
        if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
        val value = when {
            field.isAnnotationPresent(DocumentId::class.java) -> documentId ?: continue
            field.name in data -> convert(data[field.name], field.type, field.name) ?: if (field.type.isPrimitive) continue else null
            else -> continue
        }
        field.isAccessible = true
        field.set(bean, value)
    }
    return bean
}

/** Numbers take the field's number type; other values must already have the field's type. */
private fun convert(value: Any?, type: Class<*>, field: String): Any? {
    if (value == null) return null
    val number = value as? Number
    return when {
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> number?.toLong()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> number?.toInt()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> number?.toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> number?.toFloat()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as? Boolean
        type.isInstance(value) -> value
        else -> null
    } ?: throw RuntimeException("Could not convert a ${value.javaClass.simpleName} to ${type.simpleName} (field '$field')")
}
