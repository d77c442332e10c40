/*
 * Starts a 60-second countdown as soon as the service is created and sends a broadcast with the
 * action "timeout" when the countdown ends, logging the seconds left on each one-second tick.
 * Binding is not supported. Destroying the service cancels the timer, so no broadcast follows once
 * the service has stopped.
 */
package com.evtelio.digifarm.utils

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log

class LockService: Service() {

	private var countDownTimer: CountDownTimer? = null
	private val idleTimeout: Long = 60000
	private val intent = Intent("timeout")

	override fun onCreate() {
		super.onCreate()

		countDownTimer = object : CountDownTimer(idleTimeout, 1000) {
			override fun onTick(millisec: Long) {
				// Integer division rounds down; for example, 59400 ms left is logged as 59.
				val sec = millisec/1000
				Log.d("Timeout", sec.toString())
			}

			override fun onFinish() {
				sendBroadcast(intent)
			}
		}

		(countDownTimer as CountDownTimer).start()
	}

	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

		return super.onStartCommand(intent, flags, startId)
	}

	override fun onDestroy() {
		countDownTimer?.cancel()
		super.onDestroy()
	}

}
