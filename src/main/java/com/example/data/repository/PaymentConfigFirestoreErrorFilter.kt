/*
 * Predicate that is true only for a FirebaseFirestoreException; any other value, including null,
 * gives false.
 */
package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestoreException

object PaymentConfigFirestoreErrorFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is FirebaseFirestoreException
}
