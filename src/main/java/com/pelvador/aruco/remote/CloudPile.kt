/*
 * Plain record of a pile, with its id and number both kept as strings.
 */
package com.pelvador.aruco.remote

data class CloudPile(val id: String, val number: String, val status: String, val location: String)
