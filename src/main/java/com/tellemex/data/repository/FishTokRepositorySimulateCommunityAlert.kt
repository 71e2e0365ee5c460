/*
 * Simulating a community alert does nothing, because the function body is empty.
 */
package com.tellemex.data.repository

internal suspend fun simulateCommunityAlert() {
}
