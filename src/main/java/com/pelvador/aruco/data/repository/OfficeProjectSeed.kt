/*
 * Carries project, staff and hammer details as plain text, with only the target limit and pile
 * spec held as numbers.
 */
package com.pelvador.aruco.data.repository

data class OfficeProjectSeed(
    val projectName: String,
    val workArea: String,
    val inspector: String,
    val operator: String,
    val constructionLocation: String,
    val constructionMethod: String,
    val hammerType: String,
    val hammerWeightTon: String,
    val dropHeightM: String,
    val targetLimitMm: Double,
    val pileSpecMm: Int
)
