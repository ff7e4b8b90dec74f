package br.com.lorvaren.backend

/**
 * Being private, GateMode can be used only within this file.
 */
private enum class GateMode { LOADING, REGISTER, ACTIVE, FEEDBACK, BLOCKED, UPDATE, ERROR }
