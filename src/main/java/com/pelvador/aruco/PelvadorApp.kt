package com.pelvador.aruco

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.pelvador.aruco.presentation.navigation.PelvadorNavGraph
import com.pelvador.aruco.presentation.theme.PelvadorTheme

/**
 * After the test period only the locked screen is composed, so no route of the app can be reached.
 */
@Composable
fun PelvadorApp() {
    PelvadorTheme {
        if (TestLock.isExpired()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("테스트 기간이 ${TestLock.LABEL}에 종료되었습니다.")
            }
        } else {
            PelvadorNavGraph(navController = rememberNavController())
        }
    }
}
