/*
 * A help banner that inflates the listitem_help layout into itself and shows caller-supplied text.
 * When its dismiss button is tapped, the view slides one screen width to the right while fading
 * out. After that animation ends it notifies the registered dismiss listener, or logs a warning if
 * no listener is set. The view never removes itself, so hiding or removing it is the listener's
 * job.
 */
package com.meta.mm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.UIUtils;

public class ListItemHelpView extends RelativeLayout {

    private static final String TAG = LogUtils.makeLogTag(ListItemHelpView.class);

    /**
     * This field is read only in the animation's end action, so a listener set while the slide-out
     * is still running is still called.
     */
    private OnHelpDismissedActionListener mOnHelpDismissedClickListener;

    public ListItemHelpView(Context context) {
        this(context, null);
    }

    public ListItemHelpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the layout is inflated exactly once per instance; setText
     * depends on that inflation because it looks up the text view it creates.
     */
    public ListItemHelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * The text view is looked up on every call instead of being cached, so this works only after
     * the constructor has inflated the layout.
     */
    public final void setText(CharSequence text) {
        ((TextView) findViewById(R.id.listitem_help_text)).setText(text);
    }

    public void setOnHelpDismissedClickListener(OnHelpDismissedActionListener listener) {
        this.mOnHelpDismissedClickListener = listener;
    }

    /*
     * private methods
     */
    private void initView() {
        // inflate layout
        inflate(getContext(), R.layout.listitem_help, this);

        // listener for dismiss button
        findViewById(R.id.listitem_help_dismiss_button).setOnClickListener(new OnClickListener() {

            // translationXBy moves the view from its current offset, so it ends one screen width
            // to the right of where it started. AnticipateInterpolator pulls it slightly left
            // before it slides out.
            @Override
            public void onClick(View v) {

                // slide animation leaving on right
                ListItemHelpView.this.animate()
                        .translationXBy(UIUtils.getScreenWidth(ListItemHelpView.this.getContext()))
                        .alpha(0)
                        .setDuration(
                                getContext().getResources().getInteger(
                                        android.R.integer.config_mediumAnimTime))
                        .setInterpolator(new AnticipateInterpolator())
                        .withEndAction(new Runnable() {

                            @Override
                            public void run() {

                                // Without a listener the view stays in the layout, invisible at
                                // alpha 0 and off-screen, and only the warning records the
                                // dismissal.
                                if (mOnHelpDismissedClickListener == null) {
                                    LogUtils.LOGW(TAG,
                                            "OnHelpDismissedClickListener is not defined");
                                } else {
                                    mOnHelpDismissedClickListener.onDismiss();
                                }

                            }
                        }).start();

            }

        });

    }

    /**
     * Called once the slide-out animation has finished, not at the moment of the click.
     */
    public interface OnHelpDismissedActionListener {
        public void onDismiss();
    }

}
