// Stand-in for the support library's TintTypedArray: wraps the framework TypedArray and resolves
// colour references through AppCompatResources.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;

public class TintTypedArray {

    private final Context context;
    private final TypedArray wrapped;

    private TintTypedArray(final Context context, final TypedArray array) {
        this.context = context;
        wrapped = array;
    }

    public static TintTypedArray obtainStyledAttributes(final Context context, final AttributeSet set,
            final int[] attrs, final int defStyleAttr, final int defStyleRes) {
        return new TintTypedArray(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public int getResourceId(final int index, final int defValue) {
        return wrapped.getResourceId(index, defValue);
    }

    public ColorStateList getColorStateList(final int index) {
        final int resourceId = wrapped.getResourceId(index, 0);
        if (resourceId != 0) {
            // This returns whatever AppCompatResources gives, null included, where the library
            // falls back to the TypedArray's own colour state list.
            return AppCompatResources.getColorStateList(context, resourceId);
        }
        return wrapped.getColorStateList(index);
    }

    public void recycle() {
        wrapped.recycle();
    }
}
