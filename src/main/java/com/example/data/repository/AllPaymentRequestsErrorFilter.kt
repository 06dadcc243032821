/*
 * Predicate that accepts only FirebaseFirestoreException instances; null and any other value yield
 * false.
 */
package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestoreException

object AllPaymentRequestsErrorFilter : (Any?) -> Boolean {
    override fun invoke(t: Any?): Boolean = t is FirebaseFirestoreException
}
