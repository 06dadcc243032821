// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: values worked out when a write is committed.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {
    internal object ServerTimestampValue : FieldValue()

    internal class IncrementValue(val by: Long) : FieldValue()

    companion object {
        /** The time of the commit. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue

        /** The field's stored number plus [l], or [l] when it holds no number. */
        @JvmStatic
        fun increment(l: Long): FieldValue = IncrementValue(l)
    }
}
