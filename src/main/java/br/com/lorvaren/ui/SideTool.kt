package br.com.lorvaren.ui

/**
 * Entry order fixes each tool's ordinal; reordering changes ordinals and comparisons.
 */
private enum class SideTool { OPTIONS, LISTEN, MORE }
