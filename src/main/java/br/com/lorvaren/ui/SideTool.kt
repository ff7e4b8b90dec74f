/*
 * Enumerates three side tools, OPTIONS, LISTEN and MORE, in declared order.
 */
package br.com.lorvaren.ui

enum class SideTool { OPTIONS, LISTEN, MORE }
