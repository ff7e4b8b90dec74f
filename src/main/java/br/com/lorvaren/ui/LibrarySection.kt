package br.com.lorvaren.ui

/** Seções da biblioteca. */
enum class LibrarySection { FAVORITES, ARTISTS, OFFLINE, RECENT, REPERTOIRES }
