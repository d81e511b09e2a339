/*
 * Shows a confirmation dialog for one pending blow, listing any detected anomalies above three
 * editable millimetre fields and two action buttons. The dialog keeps no state of its own. Field
 * values are read from the PendingBlowDraft, and every edit, save or discard is passed back
 * through the caller's callbacks. The caller must feed updated drafts back in for edits to show.
 */
package com.pelvador.aruco.presentation.measurement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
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

import com.pelvador.aruco.domain.anomaly.AnomalySeverity
import com.pelvador.aruco.domain.anomaly.BlowAnomaly
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.components.SecondaryActionButton

/**
 * Displays the draft's blowIndex in the title.
 */
@Composable
fun BlowConfirmDialog(
    draft: PendingBlowDraft,
    anomalies: List<BlowAnomaly>,
    onNetChange: (String) -> Unit,
    onCumulativeChange: (String) -> Unit,
    onReboundChange: (String) -> Unit,
    onConfirmSave: () -> Unit,
    onDiscardRestrike: () -> Unit,
) {
    // Dismissing the dialog (back press or tapping outside) calls the same callback as the
    // restrike button, so a dismissed blow counts as discarded. The confirm and dismiss slots are
    // empty because both actions are buttons inside the text column.
    AlertDialog(
        onDismissRequest = onDiscardRestrike,
        confirmButton = {},
        dismissButton = {},
        title = {
            Text(
                text = "${draft.blowIndex}타 · 소장 확인",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "값 수정 후 저장하거나, 이상 시 재타격합니다.",
                    color = Color.DarkGray,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )

                // Each anomaly gets one warning line. CRITICAL severity uses red, and every other
                // severity uses orange. An empty list shows no warnings.
                anomalies.forEach { anomaly ->
                    Text(
                        text = "⚠ ${anomaly.message}",
                        color = if (anomaly.severity == AnomalySeverity.CRITICAL) Color(0xFFB71C1C) else Color(0xFFE65100),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }

                // These fields are controlled. Each keystroke goes to the callback, and the shown
                // text changes only when the caller supplies a new draft. The Decimal keyboard
                // only suggests the input type, so the text is not validated here and parsing is
                // left to the caller.
                OutlinedTextField(
                    value = draft.netSetMm,
                    onValueChange = onNetChange,
                    label = { Text("순소장 (mm)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                )
                OutlinedTextField(
                    value = draft.cumulativeSetMm,
                    onValueChange = onCumulativeChange,
                    label = { Text("누적 (mm)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                )
                // This last field has no bottom padding because the save button's top padding
                // provides the gap.
                OutlinedTextField(
                    value = draft.reboundMm,
                    onValueChange = onReboundChange,
                    label = { Text("환원 (mm)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )

                // Saving only invokes onConfirmSave. Any parsing or checking of the edited strings
                // happens outside this dialog.
                PrimaryActionButton(
                    text = "저장 후 다음 타",
                    onClick = onConfirmSave,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // Calls the same handler as dialog dismissal.
                SecondaryActionButton(
                    text = "재타격 (Discard)",
                    onClick = onDiscardRestrike,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
    )
}
