/*
 * Server reply envelope; a missing success field reads as false.
 */
package com.syvodex.app

data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String? = null,
    val data: T? = null,
)
