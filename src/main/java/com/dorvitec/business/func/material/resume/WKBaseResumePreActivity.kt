/*
 * Shows a full-screen countdown page that hosts a fragment from the material manager and finishes
 * itself when the time runs out. onCreate reads the length from ResumeMaterial and adds the
 * fragment. onResume starts a 100 ms RxJava interval capped at the time still remaining. onPause
 * disposes it, so after a pause the countdown goes on from what was left rather than restarting.
 */
package com.dorvitec.business.func.material.resume

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.safedk.android.utils.Logger
import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.func.material.MaterialManagerImpl
import com.dorvitec.business.wwkk
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class WKBaseResumePreActivity : WKBaseActivity() {

    companion object{
        fun start(context: Context){
            val intent =  Intent(context, WKBaseResumePreActivity::class.java)
            // The flag is needed because the page is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            logAndStartActivity(context, intent)
        }

        fun logAndStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    private var mDownTimes : Long = 0

    private var mCurrentDownTimes : Long = 0

    private var mDisposed : Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wkbase_activity_resume_prepage)
        mDownTimes = wwkk.material().resume().countDownMillis
        // mCurrentDownTimes is the time remaining; mDownTimes keeps the full length.
        mCurrentDownTimes = mDownTimes

        // The cast requires the material manager to be MaterialManagerImpl; a null fragment leaves
        // the container empty.
        val fragment = (wwkk.material() as MaterialManagerImpl).resumeFragmentProvider.fragment
        fragment?.let {
            val ft = supportFragmentManager.beginTransaction()
            ft.add(R.id.fl_container, it).commit()
        }




    }

    override fun onResume() {
        super.onResume()
        downTimes()
    }




    private fun downTimes(){
        // The time cap is measured from this subscription, so each resume gets only the remaining
        // milliseconds.
        mDisposed = Observable.interval(100, TimeUnit.MILLISECONDS).take(mCurrentDownTimes, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(downTimesConsumer, downTimesErrorConsumer, downTimesCompleted)

    }

    private val downTimesConsumer = object : Consumer<Long> {
        override fun accept(l: Long?) {
            // each tick is 100 ms less of the time that remains, also after a pause
            mCurrentDownTimes -= 100
            wwkk.material().resume().countDownListener?.let {
                // Only whole seconds are reported: from 3000 the ticks reach 2000 and 1000. A
                // length that is not a multiple of 100, such as 2550, never hits a multiple of
                // 1000 and reports nothing.
                if (mCurrentDownTimes % 1000 == 0L){
                    it.onCountDown(mCurrentDownTimes)
                }            }

        }
    }

    private val downTimesCompleted : Action = object : Action {
        override fun run() {
            // Completion comes only when the time cap elapses, so this is the normal way the page
            // closes.
            finish()

        }
    }

    private val downTimesErrorConsumer: Consumer<Throwable?> = object : Consumer<Throwable?> {
        @Throws(java.lang.Exception::class)
        override fun accept(throwable: Throwable?) {

        }
    }


    override fun onPause() {
        super.onPause()
        // Disposing also cancels the pending completion, so a paused page does not finish until it
        // resumes and the remaining time runs out.
        mDisposed?.let {
            it.dispose()
            mDisposed = null
        }
    }



}
