/*
 * Wraps a no-argument callback as a clickable text span; the listener, fixed at construction, runs
 * on each tap and never sees the tapped View.
 */
package ralvatra.ralvatra;

import android.text.style.ClickableSpan;
import android.view.View;

public class ClickSpan extends ClickableSpan {

    public interface OnClickListener {
        void onClick();
    }

    private final OnClickListener listener;

    public ClickSpan(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick();
    }
}
