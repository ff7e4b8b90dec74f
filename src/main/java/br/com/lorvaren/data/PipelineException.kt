/*
 * Exception carrying a message and an optional underlying cause.
 */
package br.com.lorvaren.data

class PipelineException(message: String, cause: Throwable? = null) : Exception(message, cause)
