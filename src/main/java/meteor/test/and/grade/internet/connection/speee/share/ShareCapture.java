package meteor.test.and.grade.internet.connection.speee.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

/**
 * Captures a share layout's size and renders views into bitmaps. Width and height stay 0 until the
 * layout has been measured.
 */
public final class ShareCapture {
    public LinearLayout layoutShare;
    public Context context;

    public ImageView resultView;
    public ImageView appsView;

    public int width = 0;
    public int height = 0;

    /**
     * A null view leaves every field null and the size at 0, so saveScreenshot then returns null.
     * A view without R.id.layout_share throws instead.
     */
    public ShareCapture(View view) {
        if (view == null) {
            return;
        }

        context = view.getContext();
        layoutShare = (LinearLayout) view.findViewById(R.id.layout_share);
        if (layoutShare == null) {
            throw new IllegalArgumentException("Layout is empty!");
        }
        resultView = (ImageView) layoutShare.findViewById(R.id.result);
        appsView = (ImageView) layoutShare.findViewById(R.id.apps);
        //to get width and height of layout
        layoutShare.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Removed on the first call, so the size is read once and not on every later
                // layout pass.
                layoutShare.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateSize(layoutShare);
            }
        });
        // Also read right away, in case the layout already has a size before the listener fires.
        updateSize(layoutShare);
    }

    final void updateSize(ViewGroup layout) {
        int h = layout.getHeight();
        // A view that is not yet laid out reports 0, so the previous value is kept.
        if (h > 0) {
            height = h;
        }

        int w = layout.getWidth();
        if (w > 0) {
            width = w;
        }
    }

    /**
     * Draws the circles row into the share layout's result image.
     */
    public final void setCirclesLayout(LinearLayout circlesLayout) {
        renderToImage(circlesLayout, resultView);
    }

    /**
     * Draws the apps row into the share layout's apps image. With no chosen apps the row is empty
     * and the image is left out, so the share shows the grades alone.
     */
    public final void setAppsLayout(LinearLayout appsLayout) {
        if (appsLayout.getChildCount() == 0) {
            appsView.setVisibility(View.GONE);
            return;
        }
        appsView.setVisibility(View.VISIBLE);
        renderToImage(appsLayout, appsView);
    }

    /**
     * Saves the share layout as an image and offers it through a share chooser. Nothing is offered
     * when the layout has no size yet or the image cannot be written.
     */
    public final void share() {
        // The images were set just now, so the layout is measured again at its width to take their height.
        layoutShare.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layoutShare.layout(layoutShare.getLeft(), layoutShare.getTop(), layoutShare.getLeft() + width, layoutShare.getTop() + layoutShare.getMeasuredHeight());
        updateSize(layoutShare);
        File screenshot = saveScreenshot(layoutShare);
        if (screenshot == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", screenshot);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_test_result)));
    }

    public static void renderToImage(View view, ImageView imageView) {
        if (view == null) {
            return;
        }

        int height = view.getHeight();

        // createBitmap throws on zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        view.draw(canvas);

        imageView.setImageBitmap(bitmap);
    }

    public final File saveScreenshot(View view) {
        if (width == 0 || height == 0) {
            return null;
        }

        Bitmap screenRenderer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasToComposite = new Canvas(screenRenderer);
        // JPEG has no alpha, so transparent areas are filled with white before the view is drawn.
        canvasToComposite.drawColor(Color.WHITE);
        view.draw(canvasToComposite);

        // Every call overwrites the same file in the cache directory.
        File file = new File(context.getCacheDir(), "OpenSignal_SpeedTest.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JPEG quality 70 on the 0 to 100 scale; a failed write, such as on a full storage,
            // returns false.
            if (!screenRenderer.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
                return null;
            }
            fos.flush();
            fos.close();
        } catch (FileNotFoundException exc) {
            ErrorLogger.logError(exc);
            return null;
        } catch (IOException exc) {
            ErrorLogger.logError(exc);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException exc) {
                    ErrorLogger.logError(exc);
                }
            }
        }
        return file;
    }
}
