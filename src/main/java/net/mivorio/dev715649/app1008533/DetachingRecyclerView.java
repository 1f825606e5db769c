/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so a list view
 * that leaves the screen no longer holds it.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Called after super so normal detach runs first; true also removes and recycles the
        // current item views.
        swapAdapter(null, true);
    }
}
