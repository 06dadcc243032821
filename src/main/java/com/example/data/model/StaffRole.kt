/*
 * Three staff roles a user can hold, with NONE among them.
 */
package com.example.data.model

enum class StaffRole {
    NONE,
    ADMIN_VIEWER,
    OWNER
}
