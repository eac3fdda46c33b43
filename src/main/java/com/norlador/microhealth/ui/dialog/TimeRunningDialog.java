/*
 * Non-cancelable alert dialog that runs a timer on a ProgressWheel while shown. Showing starts a
 * worker thread that advances the wheel 361 steps of 100 ms. Each step posts a message so the
 * handler updates the seconds label, and a final message fires the finish callback. Dismissing
 * interrupts the worker, which ends the run without that final message.
 */
package com.norlador.microhealth.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.widget.ProgressWheel;

public class TimeRunningDialog extends AlertDialog {
    private ProgressWheel mProgressWheel;
    /**
     * Loop counter of the worker; the loop stops when it reaches 361, after 361 steps, about 36.1
     * seconds.
     */
    private int progress = 0;
    private AlertDialog.Builder builder;
    /**
     * Set inside the worker while it runs; onShow checks it to avoid starting a second worker.
     */
    private boolean running;
    private int index = 0;
    private CompleteCallback mCallback;
    private Thread mThread;

    private final static int WHAT_RUNNING = 100;
    private final static int WHAT_STOP = 101;
    private final static int STEP_LENGTH = 100;

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            running = true;
            // The final label reads 361*100/1000 = 36 秒 before WHAT_STOP is sent.
            while (progress < 361) {
                mProgressWheel.incrementProgress();
                progress++;
                index++;
                mHandler.sendEmptyMessage(WHAT_RUNNING);
                try {
                    Thread.sleep(STEP_LENGTH);
                } catch (InterruptedException e) {
                    // Interrupted when the dialog is dismissed: the run ends without its finish
                    // callback.
                    running = false;
                    return;
                }
            }
            System.out.println("=========================");
            mHandler.sendEmptyMessage(WHAT_STOP);
            running = false;
        }
    };

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * dialog; that thread must have one.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RUNNING:
                    // Integer maths, so whole seconds only: index 25 gives 25*100/1000 = 2 秒.
                    // index is reset at each show, so it counts the steps of this run.
                    mProgressWheel.setText(index * STEP_LENGTH / 1000 + "秒");
                    break;
                case WHAT_STOP:
                    // With no callback set, the run just ends.
                    if (mCallback != null) {
                        mCallback.onTimeFinish();
                    }
                    break;
            }
            return false;
        }
    });

    public TimeRunningDialog(Context context) {
        super(context);
        init();
    }

    public TimeRunningDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    public TimeRunningDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public void setTimeFinishCallback(CompleteCallback callback) {
        this.mCallback = callback;
    }

    public void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_time_running, null);
        mProgressWheel = (ProgressWheel) view.findViewById(R.id.progresswheel);
        this.setView(view);
        // The back key and outside touches cannot dismiss it; it closes only when code dismisses
        // it.
        TimeRunningDialog.this.setCancelable(false);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A re-show while the previous worker still runs keeps that worker and its counts.
                if (!running) {
                    progress = 0;
                    index = 0;
                    // Counters and the wheel reset before each new run, so the label starts at 0
                    // 秒.
                    mProgressWheel.resetCount();
                    mThread = new Thread(runnable);
                    mThread.start();
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The worker thread is stopped here, so no finish callback follows a dismissal.
                progress = 0;
                mProgressWheel.resetCount();
                mThread.interrupt();
            }
        });
    }

    public interface CompleteCallback {
        void onTimeFinish();
    }
}
