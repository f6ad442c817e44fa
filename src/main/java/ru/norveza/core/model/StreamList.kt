/*
 * Wraps a list of stream descriptions in a single object.
 */
package ru.norveza.core.model

data class StreamList(val streams: List<StreamInfo>)
