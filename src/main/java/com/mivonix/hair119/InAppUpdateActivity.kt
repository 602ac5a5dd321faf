/*
 * Checks Google Play for an app update and launches the immediate update flow when one is allowed,
 * leaving subclasses to handle the no-update case through doNotNeedUpdate. onCreate must run
 * first, since it creates the update manager and a one-shot info task that startUpdateProcess
 * later reuses, while onResume queries fresh info each time. A flag shared by both paths resets on
 * every resume. It also asks for notification permission on Android 13 and up.
 */
package com.mivonix.hair119

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.gms.tasks.Task

abstract class InAppUpdateActivity : ComponentActivity() {

    private lateinit var appUpdateManager: AppUpdateManager
    private lateinit var appUpdateInfoTask: Task<AppUpdateInfo>
    /**
     * Set just before each startUpdateFlowForResult call, so onResume and startUpdateApp together
     * launch at most one flow per resume.
     */
    private var isUpdateFlowStarted = false

    companion object {
        const val UPDATE_REQUEST_CODE = 0
    }

    // 푸시 알림 권한 요청을 위한 런처 등록
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {

    }

    /**
     * On API 33 and up, shows a toast when a rationale is due and otherwise launches the system
     * request; below 33 it only shows the toast.
     */
    fun requestPushNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                // 권한 설명이 필요한 경우 안내 메시지 표시
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS) -> {
                    Toast.makeText(this, "알림 권한을 허용해주세요", Toast.LENGTH_SHORT).show()
                }
                else -> {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            Toast.makeText(this, "알림 권한을 허용해주세요", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateInfoTask = appUpdateManager.appUpdateInfo
    }

    override fun onResume() {
        super.onResume()
        isUpdateFlowStarted = false
        // Fetches a new task on each resume instead of reusing appUpdateInfoTask, so an update
        // that appeared after creation is still caught.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->

            val isUpdateAvailable =
                appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)

            // Relaunches an immediate update that is already under way when the user returns to
            // the activity.
            val isUpdateInProgress =
                appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS

            if ((isUpdateAvailable || isUpdateInProgress) && !isUpdateFlowStarted) {
                isUpdateFlowStarted = true
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    UPDATE_REQUEST_CODE
                )
            }
        }
    }

    /**
     * The answer comes from the info fetched in onCreate, and a failed query counts as no update.
     */
    protected fun startUpdateProcess() {
        checkUpdateAvailability { isUpdateAvailable ->
            if (isUpdateAvailable) {
                startUpdateApp()
            } else {
                doNotNeedUpdate()
            }
        }
    }

    abstract fun doNotNeedUpdate()

    private fun checkUpdateAvailability(onChecked: (Boolean) -> Unit) {
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            val isUpdateAvailable =
                appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)

            onChecked(isUpdateAvailable)
        }.addOnFailureListener { onChecked(false) }
    }

    private fun startUpdateApp() {
        // Reading result is only reached from the success listener, so the task has already
        // completed here. Skipped if the flow already started since the last resume.
        if (isUpdateFlowStarted) return
        isUpdateFlowStarted = true
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfoTask.result,
            AppUpdateType.IMMEDIATE,
            this,
            UPDATE_REQUEST_CODE
        )
    }
}
