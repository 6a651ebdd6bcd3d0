/*
 * Stand-in for Google Play services' Wearable Data Layer, which needs Google Play services on the
 * phone and the watch and can't run here. It keeps only what the project calls: one in-memory store
 * of data items keyed by path, shared by every caller of one application (the paired phone and
 * watch), where a put replaces the item at that path. Calls answer with the real, completed Task.
 */
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

object Wearable {
    private val stores = WeakHashMap<Context, DataClient>()

    @JvmStatic
    fun getDataClient(context: Context): DataClient =
        synchronized(stores) { stores.getOrPut(context.applicationContext) { DataClient() } }
}

class DataClient internal constructor() {
    private val items = LinkedHashMap<String, DataItem>()

    val dataItems: Task<DataItemBuffer>
        get() = Tasks.forResult(DataItemBuffer(synchronized(items) { items.values.toList() }))

    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        val item = DataItem(request.uri, DataMap().apply { putAll(request.dataMap) })
        synchronized(items) { items[request.uri.path!!] = item }
        return Tasks.forResult(item)
    }
}

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataItemBuffer internal constructor(private val items: List<DataItem>) : Iterable<DataItem> {
    override fun iterator() = items.iterator()
    fun release() {}
}

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        @JvmStatic
        fun fromDataItem(item: DataItem) = DataMapItem(DataMap().apply { putAll(item.dataMap) })
    }
}

class DataMap {
    private val values = HashMap<String, Any>()

    internal fun putAll(other: DataMap) = values.putAll(other.values)
    fun putString(key: String, value: String) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putLong(key: String, value: Long) { values[key] = value }
    fun getString(key: String, defaultValue: String): String = values[key] as? String ?: defaultValue
    fun getInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue
    fun getLong(key: String): Long = values[key] as? Long ?: 0L
}

class PutDataRequest internal constructor(val uri: Uri, internal val dataMap: DataMap)

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(Uri.Builder().scheme("wear").authority("local").path(path).build(), dataMap)

    companion object {
        @JvmStatic
        fun create(path: String) = PutDataMapRequest(path)
    }
}
