package listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a tap coming sooner than {@link #MIN_CLICK_DELAY_TIME} ms after the
 * last accepted one, and hands each accepted tap to {@link #onNoDoubleClick(View)}.
 */
public class NoDoubleClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_DELAY_TIME = 1000L;

    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(view);
        }
    }

    public void onNoDoubleClick(View view) {
    }
}
