package br.com.lorvaren.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import br.com.lorvaren.data.Repertoire

// Button and dialog labels of LibraryScreen.

@Composable
internal fun backLabel() = Text("Voltar")

@Composable
internal fun dialogCloseLabel() = Text("Fechar")

@Composable
internal fun dialogTitle() = Text("Adicionar ao repertório")

@Composable
internal fun repertoireLabel(repertoire: Repertoire) = Text("♫ ${repertoire.name}")

@Composable
internal fun addRepertoireLabel() = Text("＋ Repertório")

@Composable
internal fun repertoireNameLabel() = Text("Nome do repertório")

@Composable
internal fun createLabel() = Text("Criar")

@Composable
internal fun closeLabel() = Text("Voltar")

@Composable
internal fun deleteLabel() = Text("Excluir")

@Composable
internal fun removeLabel() = Text("Remover")
