package ru.norveza.core.model

/**
 * A message to the admins' chat; message is the field name of AdminChatMessage too.
 */
data class AdminChatSend(val message: String)
