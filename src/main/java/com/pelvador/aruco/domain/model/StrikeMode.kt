/*
 * Enumerates exactly two strike modes: SINGLE and BURST.
 */
package com.pelvador.aruco.domain.model

enum class StrikeMode { SINGLE, BURST }
