/*
 * Failure holding an integer status beside its message; it is an IllegalStateException.
 */
package com.tellemex.data.api

class MessengerAccessException(val status: Int, message: String) : IllegalStateException(message)
