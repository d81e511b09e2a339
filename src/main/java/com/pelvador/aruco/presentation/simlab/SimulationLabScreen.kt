/*
 * Shows a simulation lab screen that mirrors SimulationLabViewModel's uiState and sends button
 * taps back to it. The uiState, collected as Compose state, drives the status text, the progress
 * bar, whether the buttons are enabled and the self-test result panel. The two action buttons call
 * runSelfTest and runFullOfficeDemo. A separate navigateToReport stream carries session ids, which
 * are handed to onOpenReport so the caller can move to a report.
 */
package com.pelvador.aruco.presentation.simlab

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.theme.SppaBackground
import com.pelvador.aruco.presentation.theme.SppaReportToolbar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimulationLabScreen(
    viewModel: SimulationLabViewModel,
    onBack: () -> Unit,
    onOpenReport: (String) -> Unit,
) {
    // collectAsState turns the view model's state stream into Compose state, so each new value
    // recomposes this function and every read below sees the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on the view model, so the collection starts once and restarts only if a different view
    // model is passed. Each session id emitted on navigateToReport triggers one onOpenReport call
    // while this screen is in composition.
    LaunchedEffect(viewModel) {
        viewModel.navigateToReport.collect { sessionId ->
            onOpenReport(sessionId)
        }
    }

    // The Scaffold padding is applied before verticalScroll so the scrolling content starts below
    // the top bar. The second 16.dp padding insets the content inside the scrollable area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("시뮬레이션 테스트실") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "뒤로가기")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SppaReportToolbar),
            )
        },
        containerColor = SppaBackground,
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
        ) {
            Text(
                text = uiState.statusMessage,
                fontSize = 14.sp,
            )

            // The bar appears only while a run is active and progress is above zero.
            // analysisProgress is treated as a percentage and divided by 100f for the fraction the
            // indicator expects, so 45 becomes 0.45.
            if (uiState.isRunning && uiState.analysisProgress > 0) {
                LinearProgressIndicator(
                    progress = { uiState.analysisProgress / 100f },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                )
            }

            // Both action buttons use enabled = !isRunning, so while either run is in progress
            // neither can be started again from this screen.
            PrimaryActionButton(
                text = "① BlowDetection 자가 검증",
                onClick = { viewModel.runSelfTest() },
                modifier = Modifier.padding(top = 16.dp),
                enabled = !uiState.isRunning,
            )

            PrimaryActionButton(
                text = "② 전체 데모 (카메라 없음 → 리포트)",
                onClick = { viewModel.runFullOfficeDemo() },
                modifier = Modifier.padding(top = 12.dp),
                enabled = !uiState.isRunning,
            )

            // The panel exists only while selfTestResult is non-null. allPassed picks both the
            // light background tint and the header colour: green shades for PASS, red shades for
            // FAIL.
            uiState.selfTestResult?.let { result ->
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .background(
                                if (result.allPassed) Color(0xFFE8F5E9) else Color(0xFFFFEBEE),
                            )
                            .padding(12.dp),
                ) {
                    Text(
                        text = if (result.allPassed) "PASS" else "FAIL",
                        color = if (result.allPassed) Color(0xFF2E7D32) else Color(0xFFC62828),
                        fontSize = 18.sp,
                    )
                    // Each check gets one line, marked with a check or a cross by its passed flag,
                    // followed by its name, its actual value and its expected value in
                    // parentheses. An empty checks list shows only the PASS/FAIL header.
                    for (check in result.checks) {
                        Text(
                            text =
                                (if (check.passed) "✓" else "✗") +
                                    " ${check.name}: ${check.actual} (기대 ${check.expected})",
                            modifier = Modifier.padding(top = 4.dp),
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // This hint text is fixed and does not depend on uiState, so it shows in every state
            // of the screen.
            Text(
                text =
                    "③ 갤러리 MP4 분석은 설정 화면에서 세션 입력 후 " +
                        "이용하세요.\n" +
                        "현장 영상을 PC로 옮겨 폰에 넣으면 ArUco 분석을 재현할 수 있습니다.",
                modifier = Modifier.padding(top = 16.dp),
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
    }
}
