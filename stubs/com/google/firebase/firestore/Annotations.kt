// Stand-in for the Firebase Firestore library (com.google.firebase:firebase-firestore), which no
// registry here serves: the annotations of the app's model classes.
package com.google.firebase.firestore

/** The field that receives the document's id when a document is mapped into an object. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** Marks a timestamp the server fills in on write. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Keys that the class lacks are ignored when mapping (the stand-in always ignores them). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
