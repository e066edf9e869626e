/*
 * A clickable text span that reports clicks to a listener given at construction. A null listener
 * makes clicks do nothing.
 */
package meteor.test.and.grade.internet.connection.speee.tracking;

import android.text.style.ClickableSpan;
import android.view.View;

public final class LinkSpan extends ClickableSpan {

    public interface OnLinkClickListener {
        void onLinkClick();
    }

    private OnLinkClickListener listener;

    private String url;

    public LinkSpan(String url, OnLinkClickListener listener) {
        super();
        this.url = url;
        this.listener = listener;
    }

    @Override
    public final void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClick();
        }
    }
}
