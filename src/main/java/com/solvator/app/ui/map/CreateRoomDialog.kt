/*
 * Shows a modal dialog that collects a nickname, an optional public GPX link and a room lifetime
 * in hours, then passes all three to onCreate. The dialog keeps the typed input in its own
 * remembered variables, while the caller's RoomUiState drives its mode. In the Creating state
 * every control is disabled and a spinner takes the place of the confirm label. In the Error state
 * the message appears below the options. The caller must move the state out of Creating before the
 * dialog can be dismissed again.
 */
package com.solvator.app.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CreateRoomDialog(
    state: RoomUiState,
    onDismiss: () -> Unit,
    onCreate: (String, String, Int) -> Unit,
) {
    // The input survives recomposition but resets whenever the dialog leaves composition, for
    // example when it is dismissed and opened again.
    var nickname by remember { mutableStateOf("") }
    var publicGpxLink by remember { mutableStateOf("") }
    // The default of 24 matches the first option below, so one radio button is selected from the
    // start.
    var expiresInHours by remember { mutableStateOf(24) }
    // Only the Creating and Error states change the dialog. Any other state leaves it editable
    // with no message.
    val isCreating = state is RoomUiState.Creating
    val errorMessage = (state as? RoomUiState.Error)?.message

    // Outside taps and back presses are ignored while creating, so a pending request cannot be
    // walked away from through this dialog.
    AlertDialog(
        onDismissRequest = { if (!isCreating) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { onCreate(nickname, publicGpxLink, expiresInHours) },
                enabled = !isCreating && nickname.isNotBlank(),
            ) {
                if (isCreating) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(2.dp))
                } else {
                    Text("방 만들기")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isCreating) { Text("취소") }
        },
        title = { Text("같이 가요 방 만들기") },
        text = {
            Column {
                Text("생성 후 방 코드가 표시돼요. 함께 산행할 사람에게 코드를 공유해 주세요.")
                Spacer(Modifier.height(16.dp))
                // take(24) truncates typed or pasted text, so a pasted 30-character name keeps
                // only its first 24 characters.
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it.take(24) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isCreating,
                    label = { Text("닉네임") },
                    supportingText = { Text("출발 전 본인과 참여자를 구분할 이름이에요.") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // The link is forwarded exactly as typed, including as an empty string, which the
                // supporting text tells the user leads to a dedicated GPX being made.
                OutlinedTextField(
                    value = publicGpxLink,
                    onValueChange = { publicGpxLink = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isCreating,
                    label = { Text("공개 GPX 링크") },
                    supportingText = { Text("비어 있으면 전용 GPX 만들기로 진행합니다.") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                Text("방 유효기간 · 기간이 지나면 방 참여와 위치 공유가 종료돼요")
                // Each pair holds a value in hours and its label, where 168 is 7 × 24. The radio
                // button and the label button set the same value, so tapping either one selects
                // the row.
                listOf(
                    24 to "24시간",
                    48 to "48시간",
                    72 to "72시간",
                    168 to "7일",
                ).forEach { (hours, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        RadioButton(
                            selected = expiresInHours == hours,
                            onClick = { expiresInHours = hours },
                            enabled = !isCreating,
                        )
                        TextButton(
                            onClick = { expiresInHours = hours },
                            enabled = !isCreating,
                        ) { Text(label) }
                    }
                }
                // The error sits below the options while the fields stay enabled, so the user can
                // edit the input and retry.
                if (errorMessage != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(errorMessage)
                }
            }
        },
    )
}
