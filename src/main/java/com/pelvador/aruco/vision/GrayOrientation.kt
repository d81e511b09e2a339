package com.pelvador.aruco.vision

import org.opencv.core.Core
import org.opencv.core.Mat

/** 센서 방향의 그레이 프레임을 표시 방향으로 회전한 Mat 반환 (0° 또는 기타 각도면 원본) */
fun Mat.rotatedToDisplay(rotationDegrees: Int): Mat {
    return when ((rotationDegrees % 360 + 360) % 360) {
        90 -> Mat().also { Core.rotate(this, it, Core.ROTATE_90_CLOCKWISE) }
        180 -> Mat().also { Core.rotate(this, it, Core.ROTATE_180) }
        270 -> Mat().also { Core.rotate(this, it, Core.ROTATE_90_COUNTERCLOCKWISE) }
        else -> this
    }
}
