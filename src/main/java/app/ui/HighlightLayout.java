/*
 * A layout that overlays the activity, dims the screen and puts a pulsing touch image over the
 * view for the current step of a list of targets. The constructor parses each step string into a
 * target that holds the first name resolving to a view id, plus every name that resolves to a
 * drawable. Drawing drives the flow. onDraw, when countTag is a valid step index different from
 * lastIndex, resolves the target view and passes it to showAt. showAt creates or moves the image
 * on the UI thread, then shows the dim again through the handler. setCountTag only stores the
 * index, so a redraw is needed before the new step shows, and refresh forces a new lookup on the
 * next draw.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.genio.R;

import java.util.ArrayList;

import app.util.ImageUtils;

public class HighlightLayout  extends RelativeLayout {

    public interface HighlightListener {
    }

    /**
     * One step. viewId stays 0 when no name resolves to an id resource; tagIds holds drawable ids
     * for the fallback tag search.
     */
    private class HighlightTarget {
        public int viewId;
        public ArrayList<Integer> tagIds;
    }

    private Activity activity;
    /**
     * Index of the current step; it defaults to 0, so the first step is shown without any
     * setCountTag call.
     */
    private int countTag;
    private FrameLayout container;
    private ImageView touchImage;
    private ArrayList<HighlightTarget> targets;

    private int offset;
    /**
     * The step last handed to showAt; -1 means the next draw must look the target up again.
     */
    private int lastIndex;

    private Handler handler;
    private Runnable hideRunnable;

    protected HighlightLayout() {
        super(null);
    }

    /**
     * The tour over activity: one target per step, each step a comma-separated list of view-id
     * names and drawable names (the drawables are matched against help_show_item tags). offset is
     * the side of the touch image, in dp. The container dims the screen under the touch image.
     */
    public HighlightLayout(Activity activity, int offset, String[] steps) {
        super(activity);
        this.activity = activity;
        this.offset = offset;
        this.lastIndex = -1;
        this.handler = new Handler();
        this.targets = new ArrayList<HighlightTarget>();
        for (String step : steps) {
            HighlightTarget target = new HighlightTarget();
            target.tagIds = new ArrayList<Integer>();
            for (String name : step.split(",")) {
                // Only the first name that resolves to a view id is kept; later names are still
                // tried as drawables.
                if (target.viewId <= 0) {
                    target.viewId = getViewId(activity, name.trim());
                }
                // Every name, including the one used as the view id, is also looked up as a
                // drawable; 0 means no such drawable exists.
                int drawableId = activity.getResources().getIdentifier(name.trim(), "drawable", activity.getPackageName());
                if (drawableId != 0) {
                    target.tagIds.add(drawableId);
                }
            }
            targets.add(target);
        }
        container = new FrameLayout(activity);
        // ARGB colour with alpha 0x66 over black. The dim is added before the touch image, so the
        // image draws above it.
        container.setBackgroundColor(0x66000000);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Shows the dim again once the touch image has moved to its new target.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
            }
        };
        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw run, and onDraw is
        // what triggers showAt.
        setWillNotDraw(false);
    }

    /** Looks for the current target again on the next draw (the screen may have changed). */
    public void refresh() {
        lastIndex = -1;
        invalidate();
    }

    /**
     * Loops two 2-second scale animations, from 1.0 to 1.15 and back, around an absolute pixel
     * pivot. Each one's end listener starts the other while touchImage exists, so the loop stops
     * once showAt sets touchImage to null.
     */
    private void startPulse(float pivotX, float pivotY) {
        //ScaleAnimation para cambiar el scale de la imagen con un efecto de animación (pulse effect)

        final ScaleAnimation fade_in = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        final ScaleAnimation fade_out = new ScaleAnimation(1.15f, 1f, 1.15f, 1f, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        fade_in.setDuration(2000); //duración en milisegundos
        fade_out.setDuration(2000);

        this.touchImage.setAnimation(fade_in);
        fade_in.start();

        fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The switch to fade_out is posted through runOnUiThread, while the fade_out
                // listener restarts fade_in directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (touchImage != null) {
                                touchImage.setAnimation(fade_out);
                                fade_out.start();
                            }
                        }
                        catch (Exception ex) {
                        }
                    }
                });
            }
        });
        fade_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (touchImage != null) {
                        touchImage.setAnimation(fade_in);
                        fade_in.start();
                    }
                }
                catch (Exception ex) {
                }
            }
        });

    }

    /* Obtiene el id de recurso de la vista a partir del String*/
    public static int getViewId(Context context, String idViewStar) {
        // Returns 0 when the name is not an id resource in the application's package.
        return context.getResources().getIdentifier(idViewStar, "id", context.getApplicationContext().getPackageName());
    }

    /**
     * Depth-first search that returns the first view whose help_show_item tag is in tagIds,
     * checking a child before its descendants, or null when nothing matches. A tag stored under
     * that key must be an Integer, or the cast throws.
     */
    public static View findHighlightedView(ViewGroup layout, ArrayList<Integer> tagIds) {
        final int viewCount = layout.getChildCount();
        for (int index = 0; index < viewCount; ++index) {
            View view = layout.getChildAt(index);
            Object tagId = view.getTag(R.id.help_show_item);
            if (tagId != null && tagIds.indexOf((Integer)tagId) >= 0) {
                //show touch on this view!
                return view;
            }
            if (view instanceof ViewGroup) {
                View v = findHighlightedView((ViewGroup) view, tagIds);
                if (v != null) {
                    return v;
                }
            }
        } //next child
        return null;
    }

    /**
     * Looks the view up by id first. The tag search from the content root runs only when the id is
     * 0 or not in the hierarchy. Either result becomes null unless the view is VISIBLE and passes
     * isViewVisibleOnScreen.
     */
    private View findTargetView(HighlightTarget target) {
        View targetView = null;
        if (target.viewId > 0) {
            targetView = activity.findViewById(target.viewId);
        }
        if (targetView == null) { //view not found -> search recursive by tag [suppose exists a hierarchy from content root]
            if (target.tagIds.size() > 0) {
                targetView = findHighlightedView((ViewGroup)activity.findViewById(android.R.id.content), target.tagIds);
                if (targetView != null) {
                    if (targetView.getVisibility() != View.VISIBLE) {
                        targetView = null; //if is not visible
                    }
                    else if (!isViewVisibleOnScreen(targetView) ) {
                        targetView = null; //if is not present in current display
                    }
                }
            }
        }
        else if (targetView.getVisibility() != View.VISIBLE) {
            targetView = null; //if is not visible
        }
        else if (!isViewVisibleOnScreen(targetView)) {
            targetView = null; //if is not present in current display
        }

        return targetView;
    }

    /**
     * Pads the dim layer at the top or the bottom and zeroes the other three sides; showAt calls
     * it with 0 to clear all padding.
     */
    private void setContainerPadding(int pixels, boolean paddingTop) {
        if (paddingTop) {
            container.setPadding(0, pixels, 0, 0);
        } else {
            container.setPadding(0, 0, 0, pixels);
        }
    }

    /**
     * Rejects a view that lies fully left of the screen, that has its top edge above the screen,
     * or that starts beyond the display's width or height. A view cut off at the right or bottom
     * still counts. Example: at x=-50, a width of 40 ends at -10 and is rejected, while a width of
     * 60 passes.
     */
    public boolean isViewVisibleOnScreen(View view)
    {
        int[] location = {-1, -1};
        view.getLocationOnScreen(location);
        if ((location[0] + view.getWidth()) < 0) {
            return false;
        }
        else if ((location[1] + view.getHeight()) < 0) {
            return false;
        }
        else if (location[1] < 0) {
            return false;
        }
        Context appContext = view.getContext().getApplicationContext();
        if (view.getContext() == null) {
            return false;
        }
        Display display = ((WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        try {
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;
            int screenWidth = size.x;

            if (location[0] > screenWidth) {
                return false;
            }
            else if (location[1] > screenHeight) {
                return false;
            }
            return true;
        }
        catch (NoSuchMethodError e) { //ha habido algún problema con este código
            return false;
        }
    }

    /**
     * Runs on the UI thread. With a target, the image's left edge sits at the target's x plus half
     * its width minus half the image size, and its top at the target's vertical middle. Example:
     * x=100, width 200 and size 60 give leftMargin 100+100-30=170. With null, the image is
     * removed, which also ends the pulse loop.
     */
    public void showAt(final View target, final float scaleFactor) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (target != null) {
                            int[] location = new int[2];
                            target.getLocationInWindow(location);

                            //crea un layout con el tamaño de la imagen
                            int size = ImageUtils.dpToPx(scaleFactor, getContext());
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                            layoutParams.leftMargin = location[0] + ((target.getWidth() / 2) - (size / 2));
                            layoutParams.topMargin = location[1] + (target.getHeight() / 2);

                            if (touchImage == null) { //first time
                                touchImage = new ImageView(getContext());
                                touchImage.setImageResource(R.drawable.touch);
                                addView(touchImage, layoutParams);
                                touchImage.setAlpha(1f);
                                // The pivot (size, size) is the image's bottom-right corner in its
                                // own coordinates; the pulse starts only when the image is
                                // created, not when it moves.
                                startPulse(size, size);
                            }
                            else {
                                touchImage.setLayoutParams(layoutParams);
                            }

                            // Hides the dim, and hideRunnable shows it again on a later handler
                            // turn. removeCallbacks keeps at most one re-show pending.
                            container.setVisibility(View.INVISIBLE);
                            setContainerPadding(0, true);
                            handler.removeCallbacks(hideRunnable);
                            handler.post(hideRunnable);
                        }
                        else if (touchImage != null) {
                            removeView(touchImage);
                            touchImage = null;
                        }
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // An out-of-range countTag leaves the current image where it is.
            if (countTag >= 0 && countTag < targets.size()) { //valid index
                if (lastIndex != countTag) {
                    showAt(findTargetView(targets.get(countTag)), offset);
                    // Recorded even when no view was found, so a missing target is not searched
                    // for again until refresh is called or a new step is drawn.
                    lastIndex = countTag;
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Only stores the index; it takes effect on the next draw.
     */
    public void setCountTag(int countTag) {
        this.countTag = countTag;
    }

}
