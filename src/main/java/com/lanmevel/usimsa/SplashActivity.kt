/*
 * Shows a splash screen and then opens MainActivity, possibly posting a notification first. On
 * Android 13 and later it first asks for the notification permission through TedPermission and
 * continues only once that is granted. On older versions it goes straight to startAppProcess.
 * startAppProcess posts a high-priority notification when the eSIM manager reports disabled
 * (Android 9+), or always on older versions, since EuiccManager does not exist there. After 1.5
 * seconds it opens MainActivity and finishes. Tapping the notification opens a web page.
 */
package com.lanmevel.usimsa

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.euicc.EuiccManager
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission

class SplashActivity : AppCompatActivity() {

    private val TAG: String ="SplashActivity"

    /**
     * TedPermission calls back here with the result. Granting continues into startAppProcess.
     * Denial only shows a toast, so the splash stays on screen and MainActivity is never started.
     */
    private var permissionlistener = object : PermissionListener {
        override fun onPermissionGranted() {
            Log.i(TAG, "Permission Granted")
            startAppProcess()
        }

        override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
            Log.i(TAG, "Permission Denied\n" + deniedPermissions)
            Toast.makeText(this@SplashActivity, "알림 권한을 허용 해주시기 바랍니다", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // POST_NOTIFICATIONS became a runtime permission in Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("권한을 거부하면 이 서비스를 사용할 수 없습니다 [설정] > [권한]에서 권한을 설정 하십시오")
                .setPermissions(Manifest.permission.POST_NOTIFICATIONS)
                .check()
        } else {
            startAppProcess()
        }
    }

    private fun startAppProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val manager = getSystemService(Context.EUICC_SERVICE) as EuiccManager
            if(manager.isEnabled == false) { //eSIM 지원 휴대폰이나 지원 불가 표시
                sendCustomNotification(applicationContext)
            }
        } else {
            sendCustomNotification(applicationContext)
        }

        // The delayed launch is scheduled whether or not a notification was posted. finish()
        // removes the splash from the back stack, so Back from MainActivity does not return here.
        val handler = Handler(mainLooper)
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 1500)

    }

    private fun sendCustomNotification(context: Context){

        val notificationManager = NotificationManagerCompat.from(context)
        // The notification built below is routed to this channel id through setChannelId.
        notificationManager.createNotificationChannel(NotificationChannel(
            "usimsa_channel_id",
            "usimsa_channel_name",
            NotificationManager.IMPORTANCE_HIGH
        ))

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://usimsa.channel.io"))
        // NEW_TASK is needed because the intent is launched from a notification rather than from
        // an activity. CLEAR_TASK empties that task first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK)

            var pendingIntent: PendingIntent? = null
            // Android 12 (S) and later require an explicit mutability flag, so FLAG_IMMUTABLE is
            // used there. Earlier versions use FLAG_UPDATE_CURRENT, which refreshes an existing
            // PendingIntent with the same request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(
                    context, 782 /* Request code */, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                pendingIntent = PendingIntent.getActivity(
                    context, 782 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        val expandedView = RemoteViews(context.packageName, R.layout.notification_check_esim)

        // The channel passed to the builder is replaced by setChannelId, so the notification goes
        // to the channel created above. The same PendingIntent serves as both the tap action and
        // the full-screen intent.
        val emergencyNotification: Notification =
            NotificationCompat.Builder(context, "usimsa_channel").setChannelId("usimsa_channel_id")
                .setContentTitle("잠깐! 사용 가능한 디바이스가 맞으신가요?")
                .setContentText("해당 알림을 클릭하여, 상담을 받아보세요.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .build()

        // The permission is checked again right before posting. If it is missing, a toast is shown
        // and nothing is posted.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this, "앱 권한 설정에 알림 권한을 허용 해주시기 바랍니다", Toast.LENGTH_SHORT).show()
            return
        }

        // The fixed id 1 means a later call replaces this notification instead of adding a second
        // one.
        notificationManager.notify(1, emergencyNotification)
    }

}
