/*
 * Shows a scrollable guide for shooting in the field, with a top bar whose back button calls
 * onBack. Each numbered section is drawn by GuideSection. Several section texts include the marker
 * size and distance limit, read from AppContainer.preferences each time the screen composes. The
 * confirm button at the end sets fieldGuideShown on those same preferences and then calls onDone.
 */
package com.pelvador.aruco.presentation.guide

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.theme.SppaBackground
import com.pelvador.aruco.presentation.theme.SppaReportToolbar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FieldGuideScreen(
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    // Preferences come from the shared container rather than a parameter, so the figures in the
    // text reflect whatever is stored when the screen composes.
    val prefs = AppContainer.preferences
    // The Scaffold's content padding is applied before verticalScroll, which keeps content clear
    // of the top bar. The 16dp padding added after it sits inside the scroll and moves with the
    // content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("현장 촬영 가이드") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("뒤로")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SppaReportToolbar)
            )
        },
        containerColor = SppaBackground
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // markerSizeMm is shown through toInt, which truncates toward zero, so a stored 49.9
            // appears as 49 mm here and again in section 4-1.
            GuideSection(
                "1. 준비물",
                "Galaxy S23/S24, 삼각대, DICT_4X4_50 ArUco 마커 (${prefs.markerSizeMm.toInt()}mm 정확 인쇄), " +
                    "말뚝 측면 부착용 테이프/클램프."
            )
            GuideSection(
                "2. 카메라 설정 (앱 자동)",
                "1080p 60fps, 메인 광각, OIS OFF, AE/AF LOCK(무한대). " +
                    "앱 상단에 LOCK 표시를 확인합니다."
            )
            // maxDistanceM is also truncated, so a limit of 6.8 reads as 6 m in this section and
            // in 4-1.
            GuideSection(
                "3. 거리 · 각도",
                "마커 중심이 화면 중앙. 거리는 약 5m 전후이며 " +
                    "정확한 몇 m는 맞출 수 없다. 한도 ${prefs.maxDistanceM.toInt()}m (S24, 결과 mm). " +
                    "${prefs.maxDistanceM.toInt()}m를 넘기면 측정하지 않는다. " +
                    "마커가 ROI 안에 들어오고 캘리브 OK 후 녹화. 상세는 엔진 매뉴얼."
            )
            GuideSection(
                "4. 측정 절차",
                "말뚝 선택 후 상단에서 타격 방식을 고릅니다. " +
                    "「1타씩」은 신호마다 한 번 때리고 소장 확인. " +
                    "「5타 연속」은 녹화 한 번에 일정 간격으로 5타를 때린 뒤 일괄 확인합니다. " +
                    "화면 절반은 카메라, 절반은 메뉴입니다."
            )
            GuideSection(
                "4-1. 캘리브레이션",
                "삼각대 거리는 입력하지 않습니다. " +
                    "마커(${prefs.markerSizeMm.toInt()}mm)가 잡히면 앱이 거리를 계산하고 노출·자세를 자동 잠급니다. " +
                    "${prefs.maxDistanceM.toInt()}m를 넘기면 삼각대를 당기세요. " +
                    "옮긴 뒤에는 [자동설정 다시]."
            )
            GuideSection(
                "5. GPS · 메모",
                "분석 시 위치 권한을 허용하면 좌표가 리포트에 기록됩니다. " +
                    "결과 화면에서 메모 편집·PDF보내기 가능."
            )
            GuideSection(
                "6. 사무실 검증",
                "PC scripts/generate_aruco_marker.py 로 마커 생성 후 벽/막대에 부착, " +
                    "동일 절차로 MP4 분석해 현장과 알고리즘을 맞춥니다."
            )
            // Keying remember on prefs and onDone keeps the same click lambda across
            // recompositions and replaces it only when either key changes.
            PrimaryActionButton(
                text = "확인했습니다",
                onClick = remember(prefs, onDone) {
                    {
                        // The flag is written before onDone runs, so it is already stored if
                        // onDone navigates away from this screen.
                        prefs.fieldGuideShown = true
                        onDone()
                    }
                },
                modifier = Modifier.padding(top = 16.dp)
            )
        }
    }
}

/**
 * Emits two Texts straight into the caller's Column without a wrapper. Spacing comes only from
 * bottom padding: 4dp between title and body, and 16dp before the next section.
 */
@Composable
private fun GuideSection(title: String, body: String) {
    Text(
        title,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 4.dp)
    )
    Text(
        body,
        fontSize = 13.sp,
        color = Color.DarkGray,
        modifier = Modifier.padding(bottom = 16.dp)
    )
}
