package com.pelvador.aruco.domain.model

/**
 * Every field holds the raw text as entered and must be parsed before use. An empty string means
 * not entered, except standardBlowCount, which defaults to "5".
 */
data class MeasurementParams(
    val pileNumber: String = "",
    val pileType: String = "",
    val pileLengthM: String = "",       // raw input as entered
    val hammerType: String = "",
    val hammerWeightTon: String = "",
    val dropHeightM: String = "",       // raw input
    val targetLimitMm: String = "",     // raw input
    val standardBlowCount: String = "5",
    val constructionDate: String = "",
    val constructionMethod: String = "",
    val pileSpecMm: String = ""         // 파일 사양별 1회 타격 관입량 (mm/blow). 빈 값 = 미지정
)
