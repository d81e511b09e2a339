/*
 * Three bottom tabs, each paired with its Korean display label.
 */
package com.pelvador.aruco.presentation.navigation

/**
 * 하단 탭 정의
 */
enum class BottomNavItem(val label: String) {
    Home("현장"),
    History("결과"),
    Settings("설정")
}
