/*
 * Stand-in for the Health Connect system service, which doesn't run under Robolectric: a shadow of
 * the framework's HealthConnectManager that connect-client gets from getSystemService once
 * install() has published the service. Records live in memory, one store per application; inserts
 * get ids, reads filter by type and time, and aggregates are computed from the stored records
 * (sums, averages, minimum and maximum, whole or per period).
 */
package com.solmevel.device

import android.content.Context
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.os.OutcomeReceiver
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
    private lateinit var records: MutableList<Record>

    @Implementation
    fun __constructor__(context: Context, service: IHealthConnectService) {
        // Records are kept per application context and shared by every manager built for it.
        // Unlike the platform service, no method here checks permissions, and none ever calls
        // onError.
        records = synchronized(stores) { stores.getOrPut(context.applicationContext) { mutableListOf() } }
    }

    @Implementation
    fun insertRecords(list: List<Record>, executor: Executor, receiver: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        list.forEach { it.metadata.id = UUID.randomUUID().toString() }
        synchronized(records) { records.addAll(list) }
        executor.execute { receiver.onResult(InsertRecordsResponse(list)) }
    }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        // Only filter-based requests are handled, so a request by ids fails this cast. Data-origin
        // filters, sort order and page size are ignored. Every match comes back in one response
        // with -1 as the page token, where Health Connect pages its results.
        val range = bounds((request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter!!)
        val found = synchronized(records) { records.filter { request.recordType.isInstance(it) && time(it) in range } }
        @Suppress("UNCHECKED_CAST")
        executor.execute { receiver.onResult(ReadRecordsResponse(found as List<T>, -1)) }
    }

    @Implementation
    fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor, receiver: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        val result = AggregateRecordsResponse<T>(results(request.aggregationTypes, bounds(request.timeRangeFilter!!)))
        executor.execute { receiver.onResult(result) }
    }

    @Implementation
    fun <T> aggregateGroupByPeriod(
        request: AggregateRecordsRequest<T>, period: Period, executor: Executor,
        receiver: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>,
    ) {
        val range = request.timeRangeFilter as LocalTimeRangeFilter
        val buckets = mutableListOf<AggregateRecordsGroupedByPeriodResponse<T>>()
        val last = range.endTime!!
        var start = range.startTime!!
        while (start < last) {
            val end = minOf(start + period, last)
            buckets.add(AggregateRecordsGroupedByPeriodResponse(start, end, results(request.aggregationTypes, local(start)..local(end))))
            start = end
        }
        executor.execute { receiver.onResult(buckets) }
    }

    // Each type's value over the records of its kind that start in the range; a type with no such
    // record is left out, as Health Connect does.
    private fun results(types: Set<AggregationType<*>>, range: ClosedRange<Instant>): Map<Int, AggregateResult<*>> {
        val found = synchronized(records) { records.filter { time(it) >= range.start && time(it) < range.endInclusive } }
        val out = HashMap<Int, AggregateResult<*>>()
        for (type in types) {
            val kind = found.filter { it.recordType in type.applicableRecordTypeIds }
            val values = kind.flatMap(::values)
            if (values.isEmpty()) continue
            val v = when (type.aggregateOperationType) {
                AggregationType.SUM -> values.sum()
                AggregationType.AVG -> values.average()
                AggregationType.MIN -> values.min()
                else -> values.max()
            }
            out[type.aggregationTypeIdentifier] = AggregateResult(when (type.aggregateResultClass) {
                Length::class.java -> Length.fromMeters(v)
                Energy::class.java -> Energy.fromCalories(v)
                Mass::class.java -> Mass.fromGrams(v)
                else -> Math.round(v)
            }).setDataOrigins(kind.map { it.metadata.dataOrigin.packageName ?: "" }.distinct())
        }
        return out
    }

    /**
     * Only these six record types feed aggregates. Records of any other type give no values, so
     * their aggregation types are left out of the result, though Health Connect computes them.
     */
    private fun values(r: Record): List<Double> = when (r) {
        is StepsRecord -> listOf(r.count.toDouble())
        is DistanceRecord -> listOf(r.distance.inMeters)
        is ActiveCaloriesBurnedRecord -> listOf(r.energy.inCalories)
        is HeartRateRecord -> r.samples.map { it.beatsPerMinute.toDouble() }
        is RestingHeartRateRecord -> listOf(r.beatsPerMinute.toDouble())
        is WeightRecord -> listOf(r.weight.inGrams)
        else -> emptyList()
    }

    private fun time(r: Record): Instant = if (r is IntervalRecord) r.startTime else (r as InstantRecord).time

    private fun local(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant()

    private fun bounds(range: TimeRangeFilter): ClosedRange<Instant> = when (range) {
        is TimeInstantRangeFilter -> (range.startTime ?: Instant.MIN)..(range.endTime ?: Instant.MAX)
        is LocalTimeRangeFilter -> (range.startTime?.let(::local) ?: Instant.MIN)..(range.endTime?.let(::local) ?: Instant.MAX)
        else -> Instant.MIN..Instant.MAX
    }

    companion object {
        private val stores = WeakHashMap<Context, MutableList<Record>>()

        // Publishes the service, so that getSystemService("healthconnect") builds a manager.
        @JvmStatic
        fun install() = ShadowServiceManager.addBinderService(
            Context.HEALTHCONNECT_SERVICE, IHealthConnectService::class.java,
            ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
        )
    }
}
