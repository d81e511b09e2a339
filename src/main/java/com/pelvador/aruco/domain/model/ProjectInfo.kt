/*
 * Project header text fields; each defaults to empty, so ProjectInfo() needs no arguments.
 */
package com.pelvador.aruco.domain.model

data class ProjectInfo(
    val projectName: String = "",
    val workArea: String = "",
    val inspector: String = "",
    val operator: String = "",
    val constructionLocation: String = ""
)
