/*
 * Shows a modal dialog that collects a room code and a nickname and hands both to onJoin. The code
 * is normalized as it is typed. When the code matches savedSession, the saved nickname is filled
 * in. While state is Joining, both fields, both buttons and outside dismissal are disabled. When
 * state is Error, its message appears under the fields.
 */
package com.solvator.app.ui.map

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun JoinRoomDialog(
    state: RoomUiState,
    savedSession: SavedRoomSession?,
    onDismiss: () -> Unit,
    onJoin: (String, String) -> Unit,
) {
    var roomCode by remember { mutableStateOf("") }
    // Keyed on savedSession, so a different saved session resets the nickname to empty. roomCode
    // is not keyed and keeps its text.
    var nickname by remember(savedSession) { mutableStateOf("") }
    val isJoining = state is RoomUiState.Joining
    val errorMessage = (state as? RoomUiState.Error)?.message

    AlertDialog(
        onDismissRequest = { if (!isJoining) onDismiss() },
        title = { Text("방 입장") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("방 코드와 산행 중 사용할 닉네임을 입력해 주세요.")
                Spacer(Modifier.height(16.dp))
                // Input is uppercased with Locale.ROOT, stripped of anything that isn't a letter
                // or digit, then cut to 12 characters. For example, "ab-12 cd" becomes "AB12CD".
                // Non-ASCII letters also pass the filter.
                OutlinedTextField(
                    value = roomCode,
                    onValueChange = { raw ->
                        roomCode = raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(12)
                        // Restore the saved nickname when the code matches the saved session
                        if (roomCode.equals(savedSession?.roomCode, ignoreCase = true)) {
                            // This runs only when the code text changes, and it overwrites
                            // whatever nickname was typed. If savedSession is null, equals gets
                            // null and returns false, so nothing is restored.
                            nickname = savedSession?.nickname.orEmpty()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isJoining,
                    label = { Text("방 코드") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
                )
                Spacer(Modifier.height(10.dp))
                // The nickname is capped at 24 characters but otherwise unfiltered, and it is
                // passed to onJoin untrimmed.
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it.take(24) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isJoining,
                    label = { Text("닉네임") },
                    supportingText = { Text("방 코드가 저장값과 같으면 닉네임 변경 없이 복귀") },
                    singleLine = true
                )
                errorMessage?.let { message ->
                    Spacer(Modifier.height(10.dp))
                    Text(message)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onJoin(roomCode, nickname) },
                enabled = !isJoining && roomCode.length >= 6 && nickname.isNotBlank()
            ) {
                // Confirm is enabled only when not joining, the code has at least 6 characters and
                // the nickname isn't blank, so "AB12C" keeps it off. While joining, an empty 18dp
                // square replaces the label.
                if (isJoining) {
                    Spacer(Modifier.width(18.dp).height(18.dp))
                } else {
                    Text("입장")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isJoining
            ) { Text("취소") }
        },
    )
}
