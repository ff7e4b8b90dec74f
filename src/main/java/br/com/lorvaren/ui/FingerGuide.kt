package br.com.lorvaren.ui

// Guia de dedos de um acorde, com pestana opcional.
data class FingerGuide(
    val fingers: IntArray,
    val barreFret: Int? = null, // traste da pestana, se houver
    val barreFirstString: Int = -1,
    val barreLastString: Int = -1,
)
