/*
 * Named song list with its id and number of songs.
 */
package br.com.lorvaren.data

data class Repertoire(val id: Long, val name: String, val songCount: Int = 0)
