package im.weshine.stickers.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 类说明：重写Fragment, 做可见/不可见回调。
 */
public  class LazyFragment extends Fragment {

	/**
	 * Holds the last value passed to e.
	 */
	private boolean visible = false;
	private boolean created = false;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		created = true;
	}

	@Override
	public void e(boolean isVisibleToUser) {

		// Callbacks fire only after a() has run. onInvisible fires only if the fragment was
		// previously visible.
		if (created && (isVisibleToUser || visible)) {
			if (isVisibleToUser) {
				onVisible();
			} else {
				onInvisible();
			}
		}
		visible = isVisibleToUser;
		super.e(isVisibleToUser);
	}

	protected void onVisible() {

	}

	protected void onInvisible() {

	}

	@Override
	public void A() {
		super.A();
		// Fires onVisible again after super.A() when the fragment was last marked visible.
		if(visible){
			onVisible();
		}
	}

	@Override
	public void a_() {
		if(visible){
			onInvisible();
		}
		super.a_();
	}

	public void setPosition(int position) {

	}

	public void onLazyLoad(){

	}
	
}
