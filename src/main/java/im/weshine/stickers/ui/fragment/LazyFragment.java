package im.weshine.stickers.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 类说明：重写Fragment, 做可见/不可见回调。
 */
public  class LazyFragment extends Fragment {

	/**
	 * Holds the last value passed to setUserVisibleHint.
	 */
	private boolean visible = false;
	private boolean created = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		// Callbacks fire only after onCreate() has run. onInvisible fires only if the fragment was
		// previously visible.
		if (created && (isVisibleToUser || visible)) {
			if (isVisibleToUser) {
				onVisible();
			} else {
				onInvisible();
			}
		}
		visible = isVisibleToUser;
		super.setUserVisibleHint(isVisibleToUser);
	}

	protected void onVisible() {

	}

	protected void onInvisible() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Fires onVisible again after super.onResume() when the fragment was last marked visible.
		if(visible){
			onVisible();
		}
	}

	@Override
	public void onPause() {
		if(visible){
			onInvisible();
		}
		super.onPause();
	}

	public void onNetworkChanged(int networkType) {

	}

	public void onLazyLoad(){

	}
	
}
