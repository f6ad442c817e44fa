/*
 * Holds admin chat messages; the list defaults to empty when no messages are passed.
 */
package ru.norveza.core.model

data class AdminChatList(val messages: List<AdminChatMessage> = emptyList())
