/*
 * Renders the archive by showing CamerasScreen with the same repository.
 */
package ru.norveza.client.ui.screens

import androidx.compose.runtime.Composable
import ru.norveza.client.data.ClientRepository

@Composable fun ArchiveScreen(repo: ClientRepository) { CamerasScreen(repo) }
