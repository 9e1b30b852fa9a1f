/*
 * Declares the backend address and slug that API code reads.
 */
package com.fendator.capacitor.api

interface BaseApiConfig {
    val backendUrl: String
    val slug: String
}
