/*
 * Shows a confirmation dialog with one group of three decimal text fields (net set, cumulative
 * set, rebound) for each pending blow draft, plus save and discard buttons. State is hoisted: each
 * field shows the draft's string and reports edits through onDraftChange, so typing appears only
 * after the caller passes updated drafts back in. The dialog keeps nothing of its own, and it
 * stays on screen for as long as the caller keeps composing it.
 */
package com.pelvador.aruco.presentation.measurement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.components.SecondaryActionButton

/**
 * 연타 확인 대화상자: **타격별**(blowIndex) Net/Cumulative/Rebound를 확인·수정한 뒤
 * 일괄 저장하거나, 버리고 다시 측정.
 */
@Composable
internal fun BurstConfirmDialog(
    drafts: List<PendingBlowDraft>,
    note: String?,
    onDraftChange: (Int, String, String, String) -> Unit,
    onConfirmSave: () -> Unit,
    onDiscardRestrike: () -> Unit,
) {
    // Dismissal by back press or an outside tap goes to the same discard callback as the discard
    // button. The built-in button slots are empty, so both actions sit at the end of the
    // scrollable body.
    AlertDialog(
        onDismissRequest = onDiscardRestrike,
        confirmButton = {},
        dismissButton = {},
        title = {
            Text(
                text = "연속 ${drafts.size}타 · 소장 확인",
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null note falls back to the default instruction text, so the text above the
                // fields is never empty.
                Text(
                    text = note ?: "각 타 값을 확인·수정한 뒤 일괄 저장합니다.",
                    fontSize = 12.sp,
                    color = Color.DarkGray,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Each header uses the draft's own blowIndex, not its position in the list, and
                // that same index identifies the draft in every onDraftChange call.
                drafts.forEach { draft ->
                    Text(
                        text = "${draft.blowIndex}타",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    )
                    // Each edit sends all three values: the new net value plus the draft's current
                    // cumulative and rebound strings. The callback can then rebuild the whole
                    // draft from one call. Text is passed through unparsed, and the decimal
                    // keyboard does not validate it.
                    OutlinedTextField(
                        value = draft.netSetMm,
                        onValueChange = { onDraftChange(draft.blowIndex, it, draft.cumulativeSetMm, draft.reboundMm) },
                        label = { Text("Net Set (mm)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                        singleLine = true,
                    )
                    // This is the same pattern as the net field, with the new text in the second
                    // value slot.
                    OutlinedTextField(
                        value = draft.cumulativeSetMm,
                        onValueChange = { onDraftChange(draft.blowIndex, draft.netSetMm, it, draft.reboundMm) },
                        label = { Text("Cumulative Set (mm)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                        singleLine = true,
                    )
                    // The new rebound text goes in the last slot, after the unchanged net and
                    // cumulative values.
                    OutlinedTextField(
                        value = draft.reboundMm,
                        onValueChange = { onDraftChange(draft.blowIndex, draft.netSetMm, draft.cumulativeSetMm, it) },
                        label = { Text("Rebound (mm)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
                // Saving only calls onConfirmSave. Closing the dialog and checking the drafts are
                // left to the caller.
                PrimaryActionButton(
                    text = "일괄 저장",
                    onClick = onConfirmSave,
                    modifier = Modifier.padding(top = 12.dp),
                )
                SecondaryActionButton(
                    text = "재측정 (Discard)",
                    onClick = onDiscardRestrike,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
    )
}
