package meteor.test.and.grade.internet.connection.speee.activities;

import android.view.View;

import meteor.test.and.grade.internet.connection.speee.callback.ActionListener;

final class AppChooserActivity$AppViewHolder$1$2 implements ActionListener {

    final AppChooserActivity$AppViewHolder$1 parent;

    @Override
    public final void onAction() {
        // Content becomes visible and the placeholder layout is removed in one step, so they never
        // show together.
        parent.this$1.content.setVisibility(View.VISIBLE);
        parent.this$1.this$0.placeholder.layout.setVisibility(View.GONE);
    }

    AppChooserActivity$AppViewHolder$1$2(AppChooserActivity$AppViewHolder$1 parent) {
        this.parent = parent;
    }
}
