package ru.norveza.core.model

/**
 * A reply in a support ticket; body is the field name of SupportMessage too.
 */
data class SupportMessageCreate(val body: String)
