/*
 * Builds an OpenCV ArucoDetector for the predefined 4x4 dictionary with 50 ids. Its parameters
 * allow small markers, looser polygon fitting and sub-pixel corner refinement.
 */
package com.pelvador.aruco.vision

import org.opencv.objdetect.ArucoDetector
import org.opencv.objdetect.DetectorParameters
import org.opencv.objdetect.Objdetect

object ArUcoDetectorFactory {

    const val PREFERRED_ID = 0

    const val MAX_ASPECT_ERROR = 0.45
    const val MIN_SIDE_PX = 12.0

    /**
     * With the default of true, inverted markers (light on dark) are also accepted.
     */
    fun create(inverted: Boolean = true): ArucoDetector {
        val params =
            DetectorParameters().apply {
                // Perimeter rates are relative to the larger image dimension, so 0.01 accepts
                // markers whose perimeter is just 1% of it.
                set_minMarkerPerimeterRate(0.01)
                set_maxMarkerPerimeterRate(4.0)
                set_polygonalApproxAccuracyRate(0.08)
                set_minCornerDistanceRate(0.03)
                set_minDistanceToBorder(1)
                set_minOtsuStdDev(2.0)
                set_errorCorrectionRate(0.6)
                // With min 3, max 23 and step 10, thresholding is tried at window sizes 3, 13 and
                // 23.
                set_adaptiveThreshWinSizeMin(3)
                set_adaptiveThreshWinSizeMax(23)
                set_adaptiveThreshWinSizeStep(10)
                // Sub-pixel refinement uses a 5 px window, up to 30 iterations, or stops once
                // accuracy reaches 0.1.
                set_cornerRefinementMethod(Objdetect.CORNER_REFINE_SUBPIX)
                set_cornerRefinementWinSize(5)
                set_cornerRefinementMaxIterations(30)
                set_cornerRefinementMinAccuracy(0.1)
                set_detectInvertedMarker(inverted)
                set_useAruco3Detection(false)
            }

        return ArucoDetector(
            Objdetect.getPredefinedDictionary(
                Objdetect.DICT_4X4_50,
            ),
            params,
        )
    }
}
