// Stand-in for AdWhirl's ad layout (not served here): an empty view.
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Never loads or shows an ad, unlike AdWhirl's layout.
 */
public class AdWhirlLayout extends FrameLayout {
    private AdWhirlInterface adWhirlInterface;
    private int maxWidth;
    private int maxHeight;

    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    public AdWhirlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
        this.adWhirlInterface = adWhirlInterface;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
