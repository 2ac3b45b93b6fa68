package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void itMeasuresByItsFitFlags() {
        // A 200x100 picture in 300x300.
        assertEquals("300x150", measure(view("width|height", null), 0, 0));
        assertEquals("300x150", measure(view("width", null), 0, 0));
        assertEquals("600x300", measure(view("height", null), 0, 0));
        assertEquals("300x300", measure(view(null, null), 0, 0));
    }

    @Test
    public void theRatiosBoundItByTheParentWithTheGivenId() {
        // Half of the 400x200 parent, less the padding, leaves 180x80 for the picture: 160x80.
        assertEquals("180x100", measure(view("width|height", "@id/recycler"), R.id.recycler, 10));
        // Fitting one side, the view takes that side's bound and the picture's ratio: 180x90, 160x80.
        assertEquals("200x110", measure(view("width", "@id/recycler"), R.id.recycler, 10));
        assertEquals("180x100", measure(view("height", "@id/recycler"), R.id.recycler, 10));
        // No parent has the id: the specs bound it alone, even in a window.
        assertEquals("320x170", measure(view("width|height", "@id/track_title"), R.id.recycler, 10));
    }

    private AspectRatioImageView view(String fit, String parentViewId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5");
        if (fit != null) {
            attrs.addAttribute(R.attr.fit, fit);
        }
        if (parentViewId != null) {
            attrs.addAttribute(R.attr.parentViewId, parentViewId);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        return view;
    }

    /**
     * Measures the view in 300x300 (plus its padding) inside a frame inside a 400x200 parent with
     * the given id, shown in the activity's window.
     */
    private String measure(AspectRatioImageView view, int parentId, int padding) {
        view.setPadding(padding, padding, padding, padding);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(parentId);
        parent.addView(frame);
        activity.setContentView(parent, new ViewGroup.LayoutParams(400, 200));
        int size = 300 + 2 * padding;
        view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
