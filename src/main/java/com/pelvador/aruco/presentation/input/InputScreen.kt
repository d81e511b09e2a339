/*
 * Renders the input form filled in before a pile-driving penetration measurement and sends every
 * edit to InputViewModel. Data flows one way: the screen reads viewModel.uiState as Compose state,
 * each field shows a value from projectInfo or measurementParams, and each change calls
 * updateProjectInfo or updateMeasurementParams with a copy lambda that replaces one property.
 * Validation feedback comes back through uiState.validationMessage, which is shown in a snackbar.
 * The start button passes onStartMeasurement to viewModel.startMeasurement, so the view model
 * decides whether navigation happens and with what String.
 */
package com.pelvador.aruco.presentation.input

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.presentation.components.FormDropdownField
import com.pelvador.aruco.presentation.components.FormSection
import com.pelvador.aruco.presentation.components.FormTextField
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.components.SppaBottomNavigationBar
import com.pelvador.aruco.presentation.components.SppaHeader
import com.pelvador.aruco.presentation.navigation.BottomNavItem
import com.pelvador.aruco.presentation.theme.SppaBackground
import com.pelvador.aruco.presentation.theme.SppaPrimary

/**
 * Holds no form state of its own: apart from the snackbar host, everything shown comes from the
 * view model, and the three callbacks let the caller own navigation.
 */
@Composable
fun InputScreen(
    viewModel: InputViewModel,
    onStartMeasurement: (String) -> Unit,
    onNavigateBottom: (BottomNavItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the flow, and each new state recomposes the screen, so every
    // field reflects the view model's latest copy rather than local text state.
    val uiState by viewModel.uiState.collectAsState()
    // remember keeps one SnackbarHostState across recompositions; without it, each recomposition
    // would create a new host and lose any snackbar being shown.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message, so the effect restarts only when its value changes; setting the same
    // text twice in a row shows no second snackbar unless it changes in between, for example by
    // going to null. A restart cancels the previous coroutine, which dismisses a snackbar that is
    // still showing.
    LaunchedEffect(uiState.validationMessage) {
        // Copied into a local so the smart cast to non-null holds for the call below.
        val msg = uiState.validationMessage
        if (msg != null) {
            // showSnackbar suspends until the snackbar is dismissed or times out, which keeps this
            // effect's coroutine alive for that time.
            snackbarHostState.showSnackbar(msg)
        }
    }

    // The content lambda receives paddingValues from Scaffold, and applying them keeps the
    // scrolled form clear of the bottom bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            SppaBottomNavigationBar(
                selected = BottomNavItem.Home,
                onSelect = onNavigateBottom,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = SppaBackground,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
        ) {
            // The enclosing Column scrolls vertically, so the header scrolls away with the form
            // and every field stays reachable on short screens.
            SppaHeader()

            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
            ) {
                // Korean intro text saying that site and pile details are entered before
                // measuring, and that penetration over five blows is the reported item.
                Text(
                    text = "현장·말뚝 기본정보를 입력한 뒤 계측합니다. 원청 보고 항목은 항타 5회 관입량입니다.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Color.DarkGray,
                    fontSize = 12.sp,
                )

                // Each onValueChange passes a transform rather than a whole object, so
                // updateProjectInfo applies the copy to whatever projectInfo it currently holds.
                // Dropdown options come from lists in uiState rather than from this screen.
                FormSection(title = "프로젝트 정보") {
                    FormDropdownField(
                        label = "프로젝트명",
                        value = uiState.projectInfo.projectName,
                        options = uiState.projectNameOptions,
                        onValueChange = { v -> viewModel.updateProjectInfo { it.copy(projectName = v) } },
                    )
                    FormDropdownField(
                        label = "작업 영역 (호기)",
                        value = uiState.projectInfo.workArea,
                        options = uiState.workAreaOptions,
                        onValueChange = { v -> viewModel.updateProjectInfo { it.copy(workArea = v) } },
                    )
                    // Free-text fields have no options list, and the typed string is stored
                    // without trimming or checking.
                    FormTextField(
                        label = "시공 위치",
                        value = uiState.projectInfo.constructionLocation,
                        onValueChange = { v ->
                            viewModel.updateProjectInfo { it.copy(constructionLocation = v) }
                        },
                    )
                    FormTextField(
                        label = "감리",
                        value = uiState.projectInfo.inspector,
                        onValueChange = { v -> viewModel.updateProjectInfo { it.copy(inspector = v) } },
                    )
                    FormTextField(
                        label = "계측 수행자",
                        value = uiState.projectInfo.operator,
                        onValueChange = { v -> viewModel.updateProjectInfo { it.copy(operator = v) } },
                    )
                }

                Spacer(Modifier.height(12.dp))

                // Pile fields write into measurementParams, not projectInfo. All of them,
                // including the numeric ones, are held as strings, and this screen does no
                // parsing, so bad input can only be caught outside it, for instance when
                // startMeasurement runs.
                FormSection(title = "시공·말뚝 정보") {
                    FormTextField(
                        label = "시공일자",
                        value = uiState.measurementParams.constructionDate,
                        onValueChange = { v ->
                            viewModel.updateMeasurementParams { it.copy(constructionDate = v) }
                        },
                    )
                    FormDropdownField(
                        label = "시공공법",
                        value = uiState.measurementParams.constructionMethod,
                        options = uiState.constructionMethodOptions,
                        onValueChange = { v ->
                            viewModel.updateMeasurementParams { it.copy(constructionMethod = v) }
                        },
                    )
                    FormTextField(
                        label = "말뚝 번호",
                        value = uiState.measurementParams.pileNumber,
                        onValueChange = { v -> viewModel.updateMeasurementParams { it.copy(pileNumber = v) } },
                    )
                    FormDropdownField(
                        label = "말뚝 종류",
                        value = uiState.measurementParams.pileType,
                        options = uiState.pileTypeOptions,
                        onValueChange = { v -> viewModel.updateMeasurementParams { it.copy(pileType = v) } },
                    )
                    // The units appear only in the labels, millimetres for the diameter and metres
                    // for the length; values are stored exactly as entered, with no conversion.
                    FormTextField(
                        label = "파일 규격 Ø (mm)",
                        value = uiState.measurementParams.pileSpecMm,
                        onValueChange = { v -> viewModel.updateMeasurementParams { it.copy(pileSpecMm = v) } },
                    )
                    FormTextField(
                        label = "파일 길이 (m)",
                        value = uiState.measurementParams.pileLengthM,
                        onValueChange = { v -> viewModel.updateMeasurementParams { it.copy(pileLengthM = v) } },
                    )
                }

                Spacer(Modifier.height(12.dp))

                // The hammer and blow criteria are grouped under a header marking them as items
                // reported to the main contractor.
                FormSection(title = "해머·항타 기준 (원청 보고)") {
                    FormDropdownField(
                        label = "햄머 종류",
                        value = uiState.measurementParams.hammerType,
                        options = uiState.hammerTypeOptions,
                        onValueChange = { v ->
                            viewModel.updateMeasurementParams { it.copy(hammerType = v) }
                        },
                    )
                    FormTextField(
                        label = "햄머 중량 (ton)",
                        value = uiState.measurementParams.hammerWeightTon,
                        onValueChange = { v ->
                            viewModel.updateMeasurementParams { it.copy(hammerWeightTon = v) }
                        },
                    )
                    FormTextField(
                        label = "낙하고 (m)",
                        value = uiState.measurementParams.dropHeightM,
                        onValueChange = { v ->
                            viewModel.updateMeasurementParams { it.copy(dropHeightM = v) }
                        },
                    )
                    // The penetration limit in millimetres and the standard blow count are also
                    // kept as raw strings, like the other numeric fields.
                    FormTextField(
                        label = "관입량 관리치 (mm)",
                        value = uiState.measurementParams.targetLimitMm,
                        onValueChange = { v ->
                            viewModel.updateMeasurementParams { it.copy(targetLimitMm = v) }
                        },
                    )
                    FormTextField(
                        label = "기준 항타 횟수",
                        value = uiState.measurementParams.standardBlowCount,
                        onValueChange = { v ->
                            viewModel.updateMeasurementParams { it.copy(standardBlowCount = v) }
                        },
                    )
                    // Static reminder in the section that five-blow penetration is recorded for
                    // each pile.
                    Text(
                        text = "※ 법정·원청 양식: 말뚝 1본당 항타 5회 관입량을 기록합니다.",
                        modifier = Modifier.padding(top = 6.dp),
                        color = SppaPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                Spacer(Modifier.height(20.dp))

                // The screen never navigates on its own: it hands the callback to
                // startMeasurement, which decides whether to call it or to report a problem
                // through validationMessage.
                PrimaryActionButton(
                    text = "관입량 계측 시작",
                    onClick = { viewModel.startMeasurement(onStartMeasurement) },
                )

                Spacer(Modifier.height(8.dp))
                // Footer describing the workflow that follows: one recording per blow, checked and
                // corrected before saving, with a report after the fifth blow.
                Text(
                    text = "항타마다 1회 녹화 → 소장 확인·수정 후 저장 (5타 완료 시 PDM REPORT)",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = Color.Gray,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
