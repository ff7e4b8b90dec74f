package br.com.lorvaren.backend

/**
 * The access gate's screens, chosen by MainActivity from the bootstrap answer.
 */
enum class GateMode { LOADING, REGISTER, ACTIVE, FEEDBACK, BLOCKED, UPDATE, ERROR }
