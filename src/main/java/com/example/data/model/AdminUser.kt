/*
 * Firestore model of an admin entry: id comes from the document ID, createdAt is set by the
 * server, and unknown fields are ignored.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class AdminUser(
    @DocumentId
    val id: String = "",
    val email: String = "",
    val addedBy: String = "",
    val role: String = "viewer",
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
