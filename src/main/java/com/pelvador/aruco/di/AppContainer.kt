package com.pelvador.aruco.di

import android.content.Context
import com.pelvador.aruco.data.AppPreferences
import com.pelvador.aruco.data.local.room.PelvadorDatabase
import com.pelvador.aruco.data.repository.FileMeasurementRepository
import com.pelvador.aruco.data.repository.PileWorkRepository
import com.pelvador.aruco.domain.repository.MeasurementRepository
import com.pelvador.aruco.location.LocationProvider

/**
 * Lightweight manual DI container.
 *
 * Call [init] before accessing any of the singletons.
 */
object AppContainer {

    /**
     * Reading any of these before init throws UninitializedPropertyAccessException, because they
     * are lateinit.
     */
    lateinit var database: PelvadorDatabase
        private set
    lateinit var preferences: AppPreferences
        private set
    lateinit var locationProvider: LocationProvider
        private set
    lateinit var measurementRepository: MeasurementRepository
        private set
    lateinit var pileWorkRepository: PileWorkRepository
        private set

    /** Typed accessor for callers that need the concrete [FileMeasurementRepository] implementation. */
    fun requireRepository(): FileMeasurementRepository =
        measurementRepository as FileMeasurementRepository

    /**
     * Creates all singletons from the application context.
     * Each call replaces the previously created instances.
     */
    fun init(context: Context) {
        // Singletons keep only the application context, so they never hold on to the caller's
        // Activity.
        val ctx = context.applicationContext
        database = PelvadorDatabase.get(ctx)
        measurementRepository = FileMeasurementRepository(ctx)
        preferences = AppPreferences(ctx)
        locationProvider = LocationProvider(ctx)
        // Must come after database and measurementRepository, since both are passed in.
        pileWorkRepository = PileWorkRepository(database, measurementRepository)
    }
}
