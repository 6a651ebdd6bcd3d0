package com.solmevel.sync

import android.content.pm.PackageManager
import android.util.Base64
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.solmevel.device.Device
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    @Test
    fun syncOpensTheImportLink() {
        Device.boot()
        val app = RuntimeEnvironment.getApplication()
        Device.grant(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val now = Instant.now()
        runBlocking {
            HealthConnectClient.getOrCreate(app).insertRecords(listOf(StepsRecord(now.minusSeconds(3600), null, now.minusSeconds(60), null, 1234, Metadata.manualEntry())))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.settle()
        val link = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(link.startsWith("https://app.example/import#d="))
        val payload = JSONObject(String(Base64.decode(link.substringAfter("#d="), Base64.URL_SAFE)))
        assertEquals(2, payload.getInt("v"))
        assertEquals(1234, payload.getJSONObject("d").getInt(java.time.LocalDate.now().toString()))
        assertTrue(activity.isFinishing)
    }
}
