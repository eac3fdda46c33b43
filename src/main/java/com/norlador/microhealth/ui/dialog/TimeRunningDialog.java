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
    private int progress = 0;
    private AlertDialog.Builder builder;
    private boolean running;
    private int index = 0;
    private CompleteCallback mCallback;

    private final static int WHAT_RUNNING = 100;
    private final static int WHAT_STOP = 101;
    private final static int STEP_LENGTH = 100;

    /**
     * Runs on a worker thread: 361 steps at 100 ms each, about 36 s. It posts a tick per step,
     * then one stop message.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            running = true;
            while (progress < 361) {
                mProgressWheel.incrementProgress();
                progress++;
                index++;
                mHandler.sendEmptyMessage(WHAT_RUNNING);
                try {
                    // An interrupt is only printed. The loop keeps running until progress reaches
                    // 361.
                    Thread.sleep(STEP_LENGTH);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("=========================");
            mHandler.sendEmptyMessage(WHAT_STOP);
            running = false;
        }
    };

    /**
     * Bound to the Looper of the thread that builds the dialog, so the text and the callback run
     * there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RUNNING:
                    // Integer maths, so whole seconds only: index 25 gives 25*100/1000 = 2 秒.
                    // index is never reset, so it counts every step since construction.
                    mProgressWheel.setText(index * STEP_LENGTH / 1000 + "秒");
                    break;
                case WHAT_STOP:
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
        // Back and outside touches cannot close it; only code can dismiss it.
        TimeRunningDialog.this.setCancelable(false);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // running is set inside the worker, so this check only skips a show that arrives
                // while a run is already active.
                if (!running) {
                    progress = 0;
                    mProgressWheel.resetCount();
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The worker thread is not stopped here. Setting progress to 0 while it runs makes
                // it count toward 361 again.
                progress = 0;
                mProgressWheel.resetCount();
            }
        });
    }

    public interface CompleteCallback {
        void onTimeFinish();
    }
}
